/*
 * STAND-IN, not part of the product: the far end of the serial line, that is the HF modem in
 * command mode and, once a station connects through it, the remote mail gateway behind it.
 * It opens one end of a pseudo-terminal pair (socat); the client's COMPort is the other end.
 *
 *   java stubs/FarEnd.java <pty> <stateDir> <ng|ce> [gatewayCall]
 *
 * Modem: echoes every character but the 0x19 changeover, answers each command line with
 * "cmd: ", restart/reset with "*** STBY >> ", "c <gatewayCall>" with "*** CONNECTED" (any other
 * call gets "*** NO RESPONSE"), ESC d / ESC dd with "*** DISCONNECTED", and, once "status" is set
 * to a value other than 0, reports its state as 0x1E followed by a status byte.
 * Gateway state lives in stateDir: "stations" (CALL=password), CALL.key (session key made by
 * REGR), CALL/ (mails held for that station, one file each) and outgoing/ (mails for others).
 * ng: REGR, CONN, LIST:ALL, READ, DELT, SEND ... //DONE, each message ending "~".
 * ce: readmail, sendmail (ending /EX) and FL, each session ending in a disconnect.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.GZIPInputStream;
import javax.crypto.*;
import javax.crypto.spec.DESKeySpec;

public class FarEnd {

    static RandomAccessFile tty;
    static Path state;
    static boolean ng;
    static String gwCall = "GW1";
    static String myCall = "NOCALL";
    static boolean connected;
    static boolean statusOn;
    static String user;
    static StringBuilder message = new StringBuilder();
    static Deque<Path> toRead = new ArrayDeque<>();
    static int toReceive;
    static StringBuilder upload;

    public static void main(String[] args) throws Exception {
        tty = new RandomAccessFile(args[0], "rw");
        state = Paths.get(args[1]);
        ng = args[2].equals("ng");
        if (args.length > 3) gwCall = args[3];
        Files.createDirectories(state.resolve("outgoing"));
        System.out.println("far end on " + args[0]);
        StringBuilder line = new StringBuilder();
        for (int c = tty.read(); c >= 0; c = tty.read()) {
            if (c == 0x19 || c == '\n') continue;
            tty.write(c);
            if (c != '\r') {
                line.append((char) c);
                continue;
            }
            String l = line.toString();
            line.setLength(0);
            System.out.println((connected ? "link> " : "cmd> ") + l);
            if (l.startsWith("\u001b")) modem(l.substring(1));
            else if (connected) gateway(l);
            else modem(l);
        }
    }

    /** Writes at about 5 kB/s: the radio link is far slower than the serial line. */
    static void send(String s) throws Exception {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < b.length; i += 256) {
            tty.write(b, i, Math.min(256, b.length - i));
            if (b.length > 256) Thread.sleep(50);
        }
    }

    static void status(int b) throws IOException {
        if (statusOn) tty.write(new byte[] {0x1e, (byte) b});
    }

    static void modem(String cmd) throws Exception {
        String[] w = cmd.trim().split("\\s+", 2);
        switch (w[0]) {
            case "restart":
            case "reset":
                connected = false;
                statusOn = false;
                send("*** STBY >> \r");
                break;
            case "status":
                statusOn = !w[1].equals("0");
                break;
            case "mycall":
                myCall = w[1];
                break;
            case "c":
                if (!w[1].equalsIgnoreCase(gwCall)) {
                    status(0x10);
                    send("*** NO RESPONSE from " + w[1] + "\r");
                    break;
                }
                connected = true;
                user = null;
                send("*** CONNECTED to " + gwCall + "\r");
                status(0x29);
                send("Welcome " + myCall.toLowerCase() + "\r");
                int held = held(myCall).size();
                send("CK: " + myCall + " de " + gwCall + " v 0.1 "
                        + (ng ? "QRV" : held > 0 ? "QTC" + held : "QRU") + "\r");
                return;
            case "d":
            case "dd":
                if (connected) disconnect();
                else send("*** STBY >> \r");
                break;
        }
        send("cmd: ");
    }

    static void disconnect() throws Exception {
        connected = false;
        upload = null;
        status(0x01);
        send("*** DISCONNECTED\r*** STBY >> \r");
    }

    /** Mails held for a station, oldest first; their place in this list is their number. */
    static List<Path> held(String call) throws IOException {
        Path box = state.resolve(call.toUpperCase());
        if (!Files.isDirectory(box)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(box)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void gateway(String line) throws Exception {
        if (line.endsWith("~") || !ng) Thread.sleep(1000); // the link turns around before a reply
        if (!ng) {
            ceGateway(line);
            return;
        }
        message.append(line);
        if (!line.endsWith("~")) return;
        String m = message.substring(0, message.length() - 1);
        message.setLength(0);
        status(0x2b);
        if (toReceive > 0) {
            toReceive--;
            deliver(new String(gunzip(Base64.getMimeDecoder().decode(m)), StandardCharsets.UTF_8));
            reply("OK");
        } else if (m.startsWith("REGR:")) {
            reply("REGR:" + register(m.substring(5)));
        } else if (m.startsWith("CONN:")) {
            reply(login(m.substring(5)));
        } else if (m.equals("LIST:ALL")) {
            List<Path> mails = held(user);
            for (int i = 0; i < mails.size(); i++) {
                Map<String, String> h = headers(Files.readString(mails.get(i)));
                String id = h.getOrDefault("message-id", mails.get(i).getFileName().toString());
                send(b64(String.join("\t", "" + (i + 1), h.getOrDefault("from", ""),
                        h.getOrDefault("subject", ""), h.getOrDefault("date", ""),
                        "" + Files.size(mails.get(i)), id)) + "!");
            }
            send("~\r");
        } else if (m.startsWith("READ:")) {
            List<Path> mails = held(user);
            for (String n : m.substring(5).split("\\s*,\\s*")) toRead.add(mails.get(Integer.parseInt(n) - 1));
            nextRead();
        } else if (m.equals("OK")) {
            nextRead();
        } else if (m.startsWith("DELT:")) {
            List<Path> mails = held(user);
            for (String n : m.substring(5).split("\\s*,\\s*")) Files.delete(mails.get(Integer.parseInt(n) - 1));
            reply("OK");
        } else if (m.startsWith("SEND:")) {
            toReceive = Integer.parseInt(m.substring(5));
            reply("OK");
        } else if (m.equals("//DONE")) {
            reply("OK");
        } else {
            reply("FAIL:4");
        }
        status(0x29);
    }

    static void reply(String s) throws Exception {
        send(s + "~\r");
    }

    static void nextRead() throws Exception {
        Path p = toRead.poll();
        if (p == null) reply("DONE");
        else send(b64(Files.readString(p)) + "~\r");
    }

    /** Keeps the session key agreed with the connected station and returns our public key. */
    static String register(String hisKey) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair mine = kpg.generateKeyPair();
        PublicKey his = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(hisKey)));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(mine.getPrivate());
        ka.doPhase(his, true);
        Files.writeString(state.resolve(myCall.toUpperCase() + ".key"),
                Base64.getEncoder().encodeToString(ka.generateSecret()));
        return Base64.getEncoder().encodeToString(mine.getPublic().getEncoded());
    }

    /** CONN: call:username:password under DES with the station's session key. */
    static String login(String ct) throws Exception {
        Path keyFile = state.resolve(myCall.toUpperCase() + ".key");
        if (!Files.exists(keyFile)) return "FAIL:0";
        String pt;
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(Files.readString(keyFile).getBytes(StandardCharsets.UTF_8))));
            pt = new String(c.doFinal(Base64.getDecoder().decode(ct)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "FAIL:2";
        }
        String[] f = pt.split(":", 3);
        Properties stations = new Properties();
        try (Reader r = Files.newBufferedReader(state.resolve("stations"))) {
            stations.load(r);
        }
        if (f.length < 3 || !f[0].equalsIgnoreCase(myCall) || !f[2].equals(stations.getProperty(f[0].toUpperCase()))) {
            return "FAIL:3";
        }
        if (!Files.isDirectory(state.resolve(f[0].toUpperCase()))) return "FAIL:5";
        user = f[0];
        return "QTC:" + held(user).size();
    }

    static void ceGateway(String line) throws Exception {
        if (upload != null) {
            if (!line.equals("/EX")) {
                upload.append(line).append('\n');
                return;
            }
            deliver(upload.toString());
            upload = null;
            send("SK " + myCall + " de " + gwCall + "\r");
            disconnect();
            send("cmd: ");
            return;
        }
        status(0x2b);
        switch (line.trim()) {
            case "readmail":
                List<Path> mails = held(myCall);
                if (mails.isEmpty()) {
                    send("No messages for " + myCall + "\r");
                    return;
                }
                send("Sending message 1 of " + mails.size() + "\r");
                send(Files.readString(mails.get(0)).replace("\r", "").replace("\n", "\r") + "\r/EX\r");
                Files.delete(mails.get(0));
                break;
            case "sendmail":
                upload = new StringBuilder();
                return;
            case "FL":
                send("Nr  Address  Subject  Size\r");
                int i = 1;
                for (Path p : held(myCall)) {
                    Map<String, String> h = headers(Files.readString(p));
                    send(i++ + "  " + h.getOrDefault("from", "") + "  " + h.getOrDefault("subject", "")
                            + "  " + Files.size(p) + "\r");
                }
                send("/EX\r");
                break;
            default:
                send("Unknown command: " + line + "\r");
                status(0x29);
                return;
        }
        send("SK " + myCall + " de " + gwCall + "\r");
        disconnect();
        send("cmd: ");
    }

    /** Holds a mail for each local station it is addressed to, else in outgoing/. */
    static void deliver(String mail) throws IOException {
        mail = mail.replace("\r\n", "\n").replace('\r', '\n').replaceFirst("^From -[^\n]*\n", "");
        Map<String, String> h = headers(mail);
        String name = System.nanoTime() + ".eml";
        boolean local = false;
        for (String a : (h.getOrDefault("to", "") + "," + h.getOrDefault("cc", "")).split(",")) {
            String call = a.replaceAll(".*<", "").replaceAll("@.*", "").trim().toUpperCase();
            if (!call.isEmpty() && Files.isDirectory(state.resolve(call))) {
                Files.writeString(state.resolve(call).resolve(name), mail);
                local = true;
            }
        }
        if (!local) Files.writeString(state.resolve("outgoing").resolve(name), mail);
        System.out.println("held " + name + " for " + h.get("to"));
    }

    /** The header fields of a mail, names in lower case, folded lines joined. */
    static Map<String, String> headers(String mail) {
        Map<String, String> h = new HashMap<>();
        String last = null;
        for (String l : mail.replace("\r", "").split("\n")) {
            if (l.isEmpty()) break;
            if (Character.isWhitespace(l.charAt(0)) && last != null) {
                h.put(last, h.get(last) + " " + l.trim());
            } else if (l.indexOf(':') > 0) {
                last = l.substring(0, l.indexOf(':')).toLowerCase();
                h.put(last, l.substring(l.indexOf(':') + 1).trim());
            }
        }
        return h;
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] gunzip(byte[] b) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
            return in.readAllBytes();
        }
    }
}

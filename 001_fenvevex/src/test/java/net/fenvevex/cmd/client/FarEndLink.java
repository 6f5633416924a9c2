/*
 * Test fixture for the link tests. The constructor wipes target/<name>, starts socat and the
 * far-end program as child processes, then points user.home at the test folder and writes the
 * client's settings, so it must run before a Brain is built; stop ends both processes. Static
 * helpers store the encrypted password and press a button until the command finishes. hold and
 * held put mail files into, and count, the gateway folders the far end serves.
 */
package net.fenvevex.cmd.client;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.net.crypto.des.DES;

/**
 * Test helper: a socat pseudo-terminal pair with the far-end stand-in (stubs/FarEnd.java) on its
 * modem end, a gateway that knows station N0CALL (password "secret") as GW1, and a user home
 * whose config.ini points COMPort at the client end.
 */
public class FarEndLink {

    public final File dir;
    public final File gateway;
    private final Process socat;
    private final Process farEnd;

    /**
     * mode is handed to the far end as its third argument; NGLinkTest passes "ng".
     */
    public FarEndLink(String name, String mode) throws Exception {
        dir = new File(System.getProperty("user.dir"), "target/" + name);
        FileUtils.deleteDirectory(dir);
        gateway = new File(dir, "gateway");
        new File(gateway, "N0CALL").mkdirs();
        Files.writeString(new File(gateway, "stations").toPath(), "N0CALL=secret\n");
        File client = new File(dir, "ttyC");
        File modem = new File(dir, "ttyM");
        // raw and echo=0 keep bytes unchanged and stop them being echoed back; the link options
        // give both pseudo-terminals fixed paths.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + client, "pty,raw,echo=0,link=" + modem).start();
        // Waits up to 5 s for both links and carries on even if they never appear.
        for (int i = 0; i < 50 && !(client.exists() && modem.exists()); i++) {
            Thread.sleep(100);
        }
        File log = new File(dir, "farend.log");
        farEnd = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File(System.getProperty("user.dir"), "../stubs/FarEnd.java").getPath(),
                modem.getPath(), gateway.getPath(), mode, "GW1").redirectErrorStream(true).redirectOutput(log).start();
        // The java launcher runs the source file directly and compiles it first, so start-up can
        // take seconds; waits up to 30 s for the first output in the log.
        for (int i = 0; i < 300 && log.length() == 0; i++) {
            Thread.sleep(100);
        }
        // Set before ClientConfig is used below, so the directories and settings it makes land
        // under the test folder.
        System.setProperty("user.home", new File(dir, "home").getPath());
        new File(dir, "home").mkdirs();
        ClientConfig.makeDirs();
        ClientConfig.loadSessionData();
        ClientConfig.put("COMPort", client.getPath());
        ClientConfig.put("clientCall", "N0CALL");
        ClientConfig.put("serverCall", "GW1");
        setPassword("secret");
    }

    public static void setPassword(String pw) throws Exception {
        // The client reads the password as DES cipher text in Base64, not as plain text.
        ClientConfig.put("password", DES.encryptPT("YOUR_DES_KEY", pw));
    }

    /** Clicks a button, waits until the window's ready button is enabled again and reads its status line. */
    public static String press(MainGUI gui, AbstractButton b, AbstractButton ready, int seconds) throws Exception {
        SwingUtilities.invokeAndWait(b::doClick);
        // Polls every 100 ms up to seconds × 10 times and returns the status text even when the
        // wait runs out, so a timeout shows as whatever status is current.
        for (int i = 0; i < seconds * 10 && !ready.isEnabled(); i++) {
            Thread.sleep(100);
        }
        String[] status = new String[1];
        SwingUtilities.invokeAndWait(() -> status[0] = gui.msgBox.getText());
        return status[0];
    }

    /** Puts a mail on the gateway for a station. */
    public File hold(String call, String name, String subject) throws Exception {
        File f = new File(gateway, call + "/" + name);
        // The Subject header is left out entirely when subject is null; NGLinkTest relies on this
        // to get a "No Subject" header.
        Files.writeString(f.toPath(), "From: alice@example.org\nTo: " + call.toLowerCase() + "@gateway.example\n"
                + (subject == null ? "" : "Subject: " + subject + "\n")
                + "Date: Thu, 24 Dec 2026 10:00:00 +0000\nMessage-ID: <" + name + "@example.org>\n\nHello " + name + ".\n");
        return f;
    }

    public int held(String box) {
        String[] names = new File(gateway, box).list();
        // list returns null for a missing folder, which counts as 0.
        return names == null ? 0 : names.length;
    }

    public void stop() {
        farEnd.destroy();
        socat.destroy();
    }
}

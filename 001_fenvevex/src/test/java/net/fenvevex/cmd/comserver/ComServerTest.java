package net.fenvevex.cmd.comserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ComServer on one end of a socat pseudo-terminal pair; the test holds the other end, where the
 * modem would be.
 */
public class ComServerTest {

    private Process socat;
    private File ttyA;
    private File ttyB;

    @Before
    public void ptyPair() throws Exception {
        File dir = new File("target");
        ttyA = new File(dir, "ttyCS0").getAbsoluteFile();
        ttyB = new File(dir, "ttyCS1").getAbsoluteFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ttyA, "pty,raw,echo=0,link=" + ttyB).start();
        for (int i = 0; i < 50 && !(ttyA.exists() && ttyB.exists()); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void stop() {
        socat.destroy();
    }

    @Test
    public void relaysBothWaysAndRefusesSecondUser() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ComServer ctl = new ComServer(ttyA.getPath(), 9600, port);
        new Thread(ctl).start();
        try (RandomAccessFile modem = new RandomAccessFile(ttyB, "rw")) {
            ctl.txQueue.add("This is a test string\r");
            StringBuilder line = new StringBuilder();
            for (int c = modem.read(); c != '\r'; c = modem.read()) {
                line.append((char) c);
            }
            assertEquals("This is a test string", line.toString());

            modem.write("cmd:".getBytes());
            StringBuilder back = new StringBuilder();
            while (back.length() < 4) {
                String s = ctl.rxQueue.poll(10, TimeUnit.SECONDS);
                assertTrue("no reply through ComServer", s != null);
                back.append(s);
            }
            assertEquals("cmd:", back.toString());

            try (Socket second = new Socket("localhost", port)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(second.getInputStream()));
                assertEquals("Too many users", in.readLine());
            }
        }
    }
}

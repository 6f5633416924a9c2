/*
 * Drives ComServer over the configured COMPort against a FarEndLink in ng mode, feeding text
 * through its txQueue and collecting what comes back from its rxQueue. It checks the echoed
 * command and prompt, checks that a long reply arrives whole and quickly, and checks that a socket
 * client arriving while ComServer is busy is turned away.
 */
package net.fenvevex.cmd.comserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.FarEndLink;

/** ComServer on the client end of the pty pair, the far-end stand-in's modem on the other. */
public class ComServerTest {

    @Test
    public void relaysToModemAndRefusesSecondUser() throws Exception {
        FarEndLink link = new FarEndLink("comserver", "ng");
        int port;
        // Port 0 asks the system for a free port, and the socket is closed at once so ComServer
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try {
            ComServer ctl = new ComServer(ClientConfig.get("COMPort"), 9600, port);
            new Thread(ctl).start();
            ctl.txQueue.add("This is a test string\r");
            StringBuilder back = new StringBuilder();
            // Replies come in pieces, so they are gathered until the prompt ends them. Each poll
            // waits up to 10 seconds, and a timeout fails the test.
            while (!back.toString().endsWith("cmd: ")) {
                String s = ctl.rxQueue.poll(10, TimeUnit.SECONDS);
                assertTrue("no reply through ComServer: " + back, s != null);
                back.append(s);
            }
            // the modem echoes the line, then prompts for the next command
            assertEquals("This is a test string\rcmd: ", back.toString());

            // a long reply is relayed at the link's pace, not a character per pass
            long start = System.currentTimeMillis();
            ctl.txQueue.add("x".repeat(600) + "\r");
            back.setLength(0);
            while (!back.toString().endsWith("cmd: ")) {
                String s = ctl.rxQueue.poll(10, TimeUnit.SECONDS);
                assertTrue("no reply through ComServer: " + back, s != null);
                back.append(s);
            }
            // The 600 echoed x characters, the carriage return and the five-character "cmd: "
            // prompt make 606.
            assertEquals(606, back.length());
            assertTrue(System.currentTimeMillis() - start < 3000);

            try (Socket second = new Socket("localhost", port)) {
                BufferedReader in = new BufferedReader(new InputStreamReader(second.getInputStream()));
                assertEquals("Too many users", in.readLine());
            }
        } finally {
            link.stop();
        }
    }
}

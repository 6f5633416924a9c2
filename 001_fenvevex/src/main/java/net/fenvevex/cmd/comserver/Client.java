/*
 * Connects a TCP socket to host and port and relays text both ways. Strings placed on txQueue are
 * written to the socket, and characters read by a SocketRX background worker are moved onto
 * rxQueue, each as a one-character string. run is meant to be given its own thread, and the two
 * public queues are how other threads feed and drain it.
 */
package net.fenvevex.cmd.comserver;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Observable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.utils.Print;

public class Client extends Observable implements Runnable {
    /**
     * Both queues are bounded at 1024 entries, and a full rxQueue makes the relay wait.
     */
    public BlockingQueue<String>txQueue;
    public BlockingQueue<String>rxQueue;
    int service_port = 5555;
    String host = "localhost";
    String block = "";
    Client(String host,int port) {
        txQueue = new ArrayBlockingQueue<>(1024);
        rxQueue = new ArrayBlockingQueue<>(1024);
        service_port = port;
        this.host = host;
    }


    private void rxChar(char inChar) throws InterruptedException {
        // Each received character becomes its own string, so the text "OK" arrives as two entries,
        // "O" then "K".
        rxQueue.put(Character.toString(inChar));
        Print.msg("RX:" + inChar);
    }


    @Override
    public void run() {
        boolean loop = true;
        // The socket is closed however the run ends, which also ends its reader.
        try (Socket MyClient = new Socket(host, service_port))
        {
            PrintStream output = new PrintStream(MyClient.getOutputStream());

            // A timeout of zero makes reads wait with no time limit.
            MyClient.setSoTimeout(0);
            SocketRX srx = new SocketRX(MyClient);
            // run only calls execute, so the reader works on a SwingWorker background thread and
            // this call returns at once, letting the send loop below start.
            srx.run();

            while(loop)
            {
                char inChar;

                try {
                    // The 10 ms poll keeps the loop switching between sending and receiving rather
                    // than blocking on either side.
                    String toTX = txQueue.poll(10, TimeUnit.MILLISECONDS);
                    if (toTX != null) {
                        // encodeTX returns its argument unchanged, so strings go out exactly as
                        // queued.
                        toTX = encodeTX(toTX);
                        Print.msg("TX: " + toTX);
                        output.write(toTX.getBytes());
                        // PrintStream keeps write errors to itself: a broken connection ends the
                        // loop.
                        if (output.checkError()) {
                            loop = false;
                        }
                    }
                } catch (InterruptedException ex) {
                }
                // Checking isEmpty first means the take below finds an element instead of blocking
                // the send side; everything received so far is moved in one pass.
                while(!srx.RXQ.isEmpty()) {
                    try {
                        inChar = srx.RXQ.take();
                        rxChar(inChar);
                    } catch (InterruptedException ex) {

                    }
                }
            }

        } catch (IOException ex) {
            Logger.getLogger(Client.class.getName()).log(Level.SEVERE, null, ex);

        }
        done();
    }

    public void done() {
        String res = "done";
        setChanged();
        notifyObservers(res);
    }

    private String encodeTX(String data)
    {
        return data;
    }

    private String decodeRX(String data)
    {
        return data;
    }
}

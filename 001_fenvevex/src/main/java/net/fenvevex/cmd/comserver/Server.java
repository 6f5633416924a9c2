/*
 * Serves one accepted socket for ServerLogic. Strings placed on txQueue are written to the socket,
 * and characters read by a SocketRX background worker are moved onto rxQueue, each as a
 * one-character string. run ends when the far end closes the socket.
 */
package net.fenvevex.cmd.comserver;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.utils.Print;

public class Server implements Runnable {

    public BlockingQueue<String> txQueue;
    public BlockingQueue<String> rxQueue;
    Socket connection;

    Server(Socket s) {
        connection = s;
        txQueue = new ArrayBlockingQueue<>(1024);
        rxQueue = new ArrayBlockingQueue<>(1024);
    }

    @Override
    public void run() {
        try {
            PrintStream output = new PrintStream(connection.getOutputStream());
            SocketRX srx = new SocketRX(connection);
            srx.run();
            boolean loop = true;
            while (loop) {
                try {
                    String toTX = txQueue.poll(10, TimeUnit.MILLISECONDS);
                    if (toTX != null) {
                        output.write(toTX.getBytes());
                    }
                    if (!srx.RXQ.isEmpty()) {
                        char inChar = srx.RXQ.take();
                        // SocketRX queues a zero when the socket closes.
                        if (inChar == 0) {
                            loop = false;
                        } else {
                            rxQueue.put(Character.toString(inChar));
                        }
                    }
                } catch (InterruptedException ex) {
                    loop = false;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
        Print.msg("Server done");
    }
}

/*
 * Handles one accepted socket. It starts a Server on its own thread for that connection and waits
 * one second. It then loops, passing strings from the server's rxQueue to the modem's txQueue and
 * from the modem's rxQueue to the server's txQueue. The loop ends once the Server thread has
 * terminated and the socket has been closed.
 */
package net.fenvevex.cmd.comserver;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.utils.Print;

public class ServerLogic implements Runnable {
    Socket connection;
    private Server server;
    private Thread s; 
    Modem modem;

    ServerLogic(Socket mySocket, Modem myModem) {
        this.connection = mySocket;
        modem = myModem;
    }

    @Override
    public void run() {
        server = new Server(connection);
        s = new Thread(server);
        s.setName("Server");
        s.start();

        try {
            // The relay loop starts only after a fixed one-second pause.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Logger.getLogger(ServerLogic.class.getName()).log(Level.SEVERE, null, ex);
        }

        boolean loop = true;
        while (loop) {
            try {
                // process data from Server
                String rx = server.rxQueue.poll(10, TimeUnit.MILLISECONDS);
                if (rx != null) {
                    rxPacket(modem, rx);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(ServerLogic.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Process data from Modem, all that has come in
            while (!modem.rxQueue.isEmpty()) {
                // The isEmpty check lets the take in txPacket find an element instead of blocking,
                // as long as this loop is the only consumer.
                try {
                    txPacket(modem, server);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ServerLogic.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Check for end of connection
            if (s.getState()==Thread.State.TERMINATED) {
                // Ending the loop also ends this thread, which lets ServerController accept a new
                // session on its next accept.
                try {
                    Print.msg("Connection closed");
                    connection.close();
                    loop = false;
                } catch (IOException ex) {
                    Logger.getLogger(ServerLogic.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }

    // Buffer from Internet to modem
    private static void rxPacket(Modem modem, String internetIN) throws InterruptedException {
        // put waits when the modem's 1024-slot queue is full rather than throwing as add would.
        modem.txQueue.put(internetIN);
    }

    // From Modem back to Internet.
    private static void txPacket(Modem modem, Server server) throws InterruptedException {
        // Moves exactly one character-string per call; run calls it until the queue is empty.
        String modemIN = modem.rxQueue.take();
        server.txQueue.put(modemIN);
    }


}

/*
 * Binds a ServerSocket on service_port with a backlog of 1, starts a Modem thread and observes it,
 * then accepts connections forever. Only one ServerLogic session runs at a time. The allow flag is
 * cleared when a session starts and set again only when a later accept finds that session's thread
 * terminated. Any other connection is sent "Too many users" and closed. update records the modem's
 * "Ready" notice in open.
 */
package net.fenvevex.cmd.comserver;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.utils.Print;

public class ServerController implements Runnable, Observer {
    Socket connection;
    ServerSocket service;
    Thread s = null;
    boolean allow = true;
    int service_port = 5555;
    String com_port = "/dev/ttyUSB0";
    int baud_rate = 9600;
    volatile boolean open = false;

    ServerController (int port, String comPort, int baud) {
        service_port = port;
        baud_rate = baud;
        com_port = comPort;
    }

    /**
     * Stays false until the modem has notified "Ready".
     */
    public boolean getOpen () {
        return open;
    }
    private void setOpen (boolean open) {
        this.open = open;
    }

    @Override
    public void run() {

        try {
            // A backlog of 1 lets at most one pending connection wait in the queue.
            service = new ServerSocket(service_port, 1);

            // Start up modem
            Modem modem = new Modem(com_port, baud_rate);
            modem.openPort(com_port, baud_rate);
            // The observer is added before the thread starts, so the modem's "Ready" reaches it.
            modem.addObserver(this);
            Thread m = new Thread(modem);
            m.setName("Modem");
            m.start();

            Print.msg("Ready for connections");
            while (true) {
                // accept blocks, so the state of the previous session is checked only when the
                // next client arrives.
                connection = service.accept();
                // Reset allow flag after connection closes
                if (s != null)
                    if (s.getState()==Thread.State.TERMINATED) {
                        // The session slot is freed here, when a new connection comes in, rather
                        // than at the moment the old session ends.
                        allow = true;
                    }
                if (allow) {
                    ServerLogic sh = new ServerLogic(connection, modem);
                    s = new Thread(sh);
                    s.setName("Server Logic");
                    s.start();
                    allow = false;              // No new clients while one is active.
                } else {
                    // Say no.
                    PrintStream pout = new PrintStream(connection.getOutputStream());
                    pout.println("Too many users");
                    connection.close();
                }
            }
        } catch (IOException ex) {
            // Any IOException here, including a failed accept or write, ends run with this
            // message.
            Print.msg("Unable to bind to port. Perhaps another instance running?");
            Logger.getLogger(ServerController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    @Override
    public void update(Observable o, Object arg) {
        // Notices other than "Ready" leave open unchanged.
        if (arg.toString().equals("Ready")) {
            setOpen(true);
        }

    }

}

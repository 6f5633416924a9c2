/*
 * Starts a ServerController on its own thread, which listens on service_port and bridges to the
 * serial port, then, once the controller reports its modem ready, starts a Client that connects
 * to localhost on that same port. The run loop
 * moves strings from this object's txQueue to the client's txQueue, and from the client's rxQueue
 * to this object's rxQueue. Callers put text on txQueue and read the replies from rxQueue.
 */
package net.fenvevex.cmd.comserver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComServer implements Runnable {
    int service_port = 5555;
    String com_port = "/dev/ttyUSB0";
    int baud_rate = 9600;
    String host = "localhost";
    public final BlockingQueue<String>txQueue;
    public final BlockingQueue<String>rxQueue;

    /**
     * host is not a parameter, so the client always connects to localhost.
     */
    public	ComServer(String comPort, int baud, int service_port) {
        com_port = comPort;
        baud_rate = baud;
        this.service_port = service_port;
        txQueue = new ArrayBlockingQueue<>(1024);
        rxQueue = new ArrayBlockingQueue<>(1024);
    }

    @Override
    public void run() {
        ServerController ctl = new ServerController(service_port, com_port, baud_rate);
        Thread cont = new Thread (ctl);
        cont.setName("Controller");
        cont.start();
        // The client connects only once the controller listens and its modem is ready.
        while (!ctl.getOpen()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(ComServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Add Client
        Client client = new Client(host, service_port);
        Thread c = new Thread(client);
        c.setName("Client");
        c.start();

        boolean loop = true;
        while(loop) {
            try {
                // Each 10 ms poll bounds how long one direction can hold up the other.
                String txBuffer = txQueue.poll(10, TimeUnit.MILLISECONDS);
                if (txBuffer != null)
                    client.txQueue.put(txBuffer);
            } catch (InterruptedException ex) {
                Logger.getLogger(ComServer.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                // Strings arrive here one character each, as split by Client, and all that has
                // come in moves in one pass.
                String rxBuffer = client.rxQueue.poll(10, TimeUnit.MILLISECONDS);
                for (; rxBuffer != null; rxBuffer = client.rxQueue.poll())
                    rxQueue.put(rxBuffer);
            } catch (InterruptedException ex) {
                Logger.getLogger(ComServer.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }


}

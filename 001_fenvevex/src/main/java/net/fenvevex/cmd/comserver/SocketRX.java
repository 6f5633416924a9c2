/*
 * Reads a socket's input one byte at a time on a SwingWorker background thread and queues each
 * character on RXQ. A zero character, which GetByte also returns for end of stream, errors and
 * non-ASCII bytes, is queued and then stops the reader.
 */
package net.fenvevex.cmd.comserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.SwingWorker;

public class SocketRX {
    Socket sock;
    DataInputStream in;
    proc task;
    public BlockingQueue <Character> RXQ;
    SocketRX (Socket s) {
        sock = s;
        RXQ = new ArrayBlockingQueue<> (1024);
    }

    public void run() {
        task = new proc();
        task.execute();
    }

    class proc extends SwingWorker<String, String> {
        @Override
        protected String doInBackground() throws Exception {
            boolean loop = true;
            in = new DataInputStream(sock.getInputStream());
            while (loop) {
                char c = GetByte();
                // The zero is queued before the reader stops, so consumers receive it too.
                RXQ.put(c);
                if (c == 0)
                    loop = false;
            }
            return "TIMEOUT";
        }

    }

    /**
     * At end of stream, read returns -1, which becomes byte -1 and then char 0xFFFF. That is at
     * least 128, so the method returns 0 and the reader stops.
     */
    private char GetByte()
    {
        try {
                byte back = (byte) in.read();
                char myChar = (char) back;
                int c = myChar;
                if(c <= 0 || c >= 128) { return (char)0; }
                return myChar;
        } catch (IOException e) {
        }
        return (char) 0;
    }

}

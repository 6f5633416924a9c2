/*
 * Reads the serial port one byte at a time on a SwingWorker background thread and queues each
 * accepted character on a static queue that Modem drains. Because modemRXQ is static, each new
 * ModemRX replaces the queue that every user of ModemRX.modemRXQ sees.
 */
package net.fenvevex.cmd.comserver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import jssc.SerialPort;
import jssc.SerialPortException;

public class ModemRX {
    SerialPort port;
    byte[] in;
    proc task;
    public static BlockingQueue <Character> modemRXQ;

    ModemRX(SerialPort port) {
        this.port = port;
        modemRXQ = new ArrayBlockingQueue<>(1024);
    } 

    public void run() {	
        task = new proc();
        task.execute();		
    }

    class proc extends SwingWorker<String, String> {
        @Override
        protected String doInBackground() throws Exception {
                // put waits when the 1024-slot queue is full, which pauses reading until Modem
                // drains it.
                while (true) {
                    char c = GetByte();
                    if (c != 0) {
                            modemRXQ.put(c);
                    }
                }
        }

    }

    /**
     * Returns 0 for a line feed and for any byte outside 1 to 127. For example, 0x41 gives 'A',
     * but 0xC3 becomes char 0xFFC3 after sign extension and so returns 0. A failed read, as on a
     * closed or unplugged port, stops the reader.
     */
    private char GetByte()
    {
            int c = 0;
            char myChar = (char) 0;
            byte[] back;
            try {	
                    back = port.readBytes(1);
                    myChar = (char) back[0];
                    c = myChar;
            } catch (SerialPortException ex) {
                Logger.getLogger(ModemRX.class.getName()).log(Level.SEVERE, null, ex);
                throw new IllegalStateException(ex);
            }
            if(c == 10) {
                c = 0;
            }
            if(c <= 0 || c >= 256) { return (char)0; }
            return myChar;
    }

}

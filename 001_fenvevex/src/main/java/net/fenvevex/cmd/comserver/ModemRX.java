/*
 * Reads the serial port one byte at a time on a SwingWorker background thread and puts each
 * nonzero result into the static modemRXQ that Modem drains. Each new ModemRX replaces that shared
 * queue.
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
    public static BlockingQueue<Character> modemRXQ;

    ModemRX(SerialPort port)
    {
        this.port=port;
        modemRXQ=new ArrayBlockingQueue(1024);
        
    }

    public void run() {
        task = new proc();
        task.execute();
    }

    
    class proc extends SwingWorker<String, String> {

        @Override
        protected String doInBackground() throws Exception {
            // put blocks while the 1024-slot queue is full, which pauses reading until Modem takes
            // characters out.
            while (true) {
                char c = GetByte();
                if(c!='\0')
                {
                    modemRXQ.put(c);
                }
                
            }
        }
    }

    private char GetByte()
    {
        int c = 0;
        char myChar='\0';
        
        try {
            byte [] back=port.readBytes(1);
            myChar=(char)(back[0] & 0xff);
            // Masked, so byte 0x80 gives char 0x80 and c holds 128. Since c is always 0 to 255,
            // the range test below only rejects 0, so zero bytes and line feeds come back as '\0'
            // and are dropped.
            c=myChar & 0xff;
        } catch (SerialPortException ex) {
            Logger.getLogger(ModemRX.class.getName()).log(Level.SEVERE, null, ex);
            // A closed or unplugged port fails every read, so the reader stops here.
            throw new IllegalStateException(ex);
        }
        
          if (c == 10) {
          myChar='\0';
         }
    if (c > 0 && c < 256) {
          return myChar;
      }
    return '\0';

    }

  }

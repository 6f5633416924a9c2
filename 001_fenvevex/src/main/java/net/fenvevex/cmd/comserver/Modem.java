/*
 * Connects a serial modem to three queues. openPort opens the port and starts ModemRX, whose
 * background worker fills the static ModemRX.modemRXQ. run then loops without end: each pass sends
 * every waiting txQueue string and sorts every received character into rxQueue or, after a 0x1E
 * marker, into ctlQueue. openPort must be called before run, because run reads the queue that
 * ModemRX's constructor creates and txBlock writes through serialPort.
 */
package net.fenvevex.cmd.comserver;

import java.util.Observable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;

import net.fenvevex.cmd.utils.Print;

public final class Modem extends Observable implements Runnable {

	private SerialPort serialPort;
        private final String portName;
        private int baudRate=38400;
        /**
         * Each queue holds at most 1024 entries. run waits on a full rxQueue until it is drained,
         * and getNext drops a control character when ctlQueue is full.
         */
        public final ArrayBlockingQueue<String> txQueue=new ArrayBlockingQueue(1024);
        public final ArrayBlockingQueue<String> rxQueue=new ArrayBlockingQueue(1024);
        public final ArrayBlockingQueue<Character> ctlQueue = new ArrayBlockingQueue(1024);
        ModemRX mrx;




        /**
         * Only stores settings. openPort uses its own name and rate arguments, not these fields.
         */
        public Modem(String portName, int BaudRate)  {
                this.portName=portName;
                
                this.baudRate=BaudRate;
                
            }
        
		
        public String openPort(String portName,int baudrate)
        {
		Print.msg("Opening port: "+portName);
                serialPort = new SerialPort(portName);
		try {
			serialPort.openPort();
			serialPort.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        
                        mrx=new ModemRX(serialPort);
                        // ModemRX.run hands reading to a SwingWorker and returns at once, so
                        // openPort does not block on incoming data.
                        mrx.run();

			Print.msg("Port opened");
                        return "OK";
		}

		catch (SerialPortException ex) {
                    System.out.println(ex);
			Print.msg("Port not opened");
                        return "FAILED";
		}

		}

	
        private void txBlock(String tx)
        {
            Print.msg("TX:"+tx);
            try {
                serialPort.writeString(tx);
            } catch (SerialPortException ex) {
                Print.msg("Serial Port Error, while transmitting data to modem.");
            }
        }

        @Override
        public void run() {
        boolean runFlag=true;

        // Drain anything already waiting in the receive queue
        while (!ModemRX.modemRXQ.isEmpty())
                    {
                        try {
                            ModemRX.modemRXQ.take();
                        } catch (InterruptedException ex) {
                            Print.msg("Open modemRXQ failed. Port not open.");
                            return;
                        }
                    }
        // Observable sends nothing unless setChanged comes first. Observers hear "Ready" only
        // after stale input has been discarded.
        setChanged();
        notifyObservers("Ready");
        while (runFlag)
        {
            // Every string waiting goes out in one pass, so ComServer's one-character strings
            // are not held to one per 100 ms sleep.
            while(!txQueue.isEmpty())
            {
                try {
                    String toTX=txQueue.take();
                    txBlock(toTX);
                } catch (InterruptedException ex) {
                    
                }
            }

// Check for any characters that came in
                    while (!ModemRX.modemRXQ.isEmpty())
                    {

                        try {
                            char inChar=ModemRX.modemRXQ.take();
                            String rx=Character.toString(inChar);
                            net.fenvevex.cmd.client.Client.logger.debug("RX:"+rx);
                            
                            // 0x1e marks a control character that follows
                            if(Integer.toHexString(inChar).equals("1e"))
                            {
                                // getNext takes the character after the marker straight from
                                // modemRXQ and may wait up to 20 seconds, holding up transmission
                                // meanwhile. The continue keeps the marker itself out of rxQueue.
                                this.getNext();
                                continue;
                            }
                            
                            // Each received character becomes its own one-character string.
                            rxQueue.put(rx);

                        }
                        catch (InterruptedException ex) {
                             Print.msg("Exception.");
                         }



                    }


// Something to do while we are waiting for data
            
            try {
                Thread.sleep(100);
           
            } catch (InterruptedException ex) {
                Print.msg("Sleep exploded.");
            }

        }

    }
        /**
         * A timeout, a second 0x1E or a NUL is dropped; anything else goes to ctlQueue. For
         * example, input 0x1E then 'A' leaves 'A' in ctlQueue and nothing in rxQueue.
         */
        public void getNext()
        {
            try {
                Character next= ModemRX.modemRXQ.poll(20000,TimeUnit.MILLISECONDS);
                if(next==null){return;}
                char myChar=next;
                if(Integer.toHexString(myChar).equals("1e")){return;}
                
                if(myChar=='\0'){return;}
                ctlQueue.offer(myChar);
            } catch (InterruptedException ex) {
                Logger.getLogger(Modem.class.getName()).log(Level.SEVERE, null, ex);
            }
           
            
            
        }



}

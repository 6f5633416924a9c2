/*
 * Owns a jssc serial port and moves data between it and public queues. Strings on txQueue are
 * written to the port, and characters gathered by ModemRX are copied onto rxQueue, each as a
 * one-character string. run reads the static ModemRX.modemRXQ, which exists only after a ModemRX
 * has been built, as openPort does, so openPort has to be called first. Before its main loop, run
 * throws away whatever is already queued and then tells observers "Ready".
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
    private int baudRate = 38400;
    public final ArrayBlockingQueue<String> txQueue = new ArrayBlockingQueue<>(1024);
    public final ArrayBlockingQueue<String> rxQueue = new ArrayBlockingQueue<>(1024);
    public final ArrayBlockingQueue<String> ctlQueue = new ArrayBlockingQueue<>(1024);
    ModemRX mrx;

    public Modem(String portName, int BaudRate) {
        this.portName = portName;
        baudRate = BaudRate;
    }

    /**
     * Reports the result as "OK" or "FAILED" instead of throwing, and uses its own arguments
     * rather than the fields.
     */
    public String openPort(String portName, int baudrate) {
        Print.msg("Opening port: " + portName);
        serialPort = new SerialPort(portName);
        try {
            serialPort.openPort();//Open port
            // Sets 8 data bits, 1 stop bit and no parity at the given baud rate.
            serialPort.setParams(baudrate, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);//Set params
            mrx = new ModemRX(serialPort);
            // Starts the background reader and returns at once.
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

    /**
     * If a write fails, the error is logged and the string is not retried.
     */
    private void txBlock(String tx) {
        Print.msg("TX:" + tx);
        try {
            serialPort.writeString(tx);
        } catch (SerialPortException ex) {
            Logger.getLogger(Modem.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void run() {
        boolean runFlag = true;
        // Discards characters that arrived before the loop, so rxQueue starts empty.
        while(!ModemRX.modemRXQ.isEmpty()) {
            try {
                ModemRX.modemRXQ.take();
            } catch (InterruptedException ex) {
                Print.msg("Open modemRXQ failed. Port not open.");
                return;
            }
        }
        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers("Ready");
        // Good to go.
        while (runFlag) {
            // Process tx buffer and send it
            // No blocking here. Lets us run async
            if (!txQueue.isEmpty()) {
                try {
                    // At most one queued string is sent per pass of the loop.
                    String toTX = txQueue.take();
                    txBlock(toTX);
                } catch (InterruptedException ex) {
                }

            }
            // Process RX buffer
            while(!ModemRX.modemRXQ.isEmpty()) {
                // The inner loop empties every waiting character in a single pass.
                try {
                    char inChar = ModemRX.modemRXQ.take();
                    // put waits while rxQueue is full instead of throwing as add would.
                    rxQueue.put(Character.toString(inChar));
                } catch (InterruptedException ex) {
                    Print.msg("Exception.");
                }
            }
            // Check for control messages.
            try {
                // The 10 ms poll is the only wait in the loop, so it sets the pace of each pass.
                String msg = ctlQueue.poll(10, TimeUnit.MILLISECONDS);

            } catch (InterruptedException ex) {
                Logger.getLogger(Modem.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

    }
  
}

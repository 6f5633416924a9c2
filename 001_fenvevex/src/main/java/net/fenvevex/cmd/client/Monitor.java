/*
 * Watches the controller link in the background: each control character taken from the modem's
 * ctlQueue is decoded bit by bit into status words. Those words are published to process, which
 * runs on the Swing event thread, colours the GUI status indicators and prints most of them.
 * Connection state is kept across loop passes, so CONNECTED and NOT CONNECTED are sent only on a
 * change. The static helpers convert strings, bytes and chars to byte arrays or hex text.
 */
package net.fenvevex.cmd.client;

import java.awt.Color;
import java.math.BigInteger;
import java.util.List;

import javax.swing.SwingWorker;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.utils.Print;

/**
 * Monitors the control info coming from the Controller through its
 * control queue and shows the resulting status on the GUI.
 */
public class Monitor  extends SwingWorker<String, String> {
    
    Modem comServer;
    MainGUI gui;
    
    /**
     * Last control character taken from the queue; only the worker thread writes it.
     */
    char ctlBuffer;
    public Monitor(Modem comserver, MainGUI gui)
    {
        comServer = comserver;
        this.gui = gui;
    }
    
    
    
    @Override
    protected String doInBackground() throws Exception {
        // Starts false, so the first status with a link publishes CONNECTED.
        boolean connected = false;
        // Published first so process resets every indicator before any controller data arrives.
        publish("INIT");
        while(!isCancelled())
        {
                // Waits on the modem's control queue; the loop stops only once the worker is
                // cancelled.
                ctlBuffer = comServer.ctlQueue.take();
                char status = ctlBuffer;
                // testBit(n) is true when bit n of the char value is set. For example, 0x22 has
                // bits 1 and 5 set: connected, SERVER since bit 3 is clear, TRAFFIC, and NO ERROR.
                boolean bit0 = BigInteger.valueOf(status).testBit(0);
                boolean bit1 = BigInteger.valueOf(status).testBit(1);
                boolean bit2 = BigInteger.valueOf(status).testBit(2);
                boolean bit3 = BigInteger.valueOf(status).testBit(3);
                boolean bit4 = BigInteger.valueOf(status).testBit(4);
                boolean bit5 = BigInteger.valueOf(status).testBit(5);
                boolean bit6 = BigInteger.valueOf(status).testBit(6);
                
                //connected when bit 4 is low and exactly one of bits 5 and 6 is set
                if (!bit4 && bit5 && !bit6 || !bit4 && !bit5 && bit6){
                    // Reached when bit 4 is clear and exactly one of bits 5 and 6 is set, e.g.
                    // 0x20 or 0x40.
                    if(!connected) publish("CONNECTED");
                
                    connected = true;
                }
                else
                {
                    if(connected) publish("NOT CONNECTED");
                    connected = false;
                }
            
                //if connected, bit 3 tells CLIENT or SERVER
                if (bit3 && connected)
                {
                    publish("CLIENT");
                }
                else
                {
                    // Also taken whenever the link is down, so a disconnected link always shows
                    // SERVER.
                    publish("SERVER");
                }
            
                //traffic when bit 2 is low and bit 1 is high
                if ( !bit2 && bit1 && bit0 || !bit2 && bit1 && !bit0 )
                {
                    publish("TRAFFIC");
                }
                else
                {
                    publish("NO TRAFFIC");
                }
                
                // OVER needs the low three bits to equal 100 (value 4), and it changes no
                // indicator.
                if(bit2 && !bit1 && !bit0)
                {
                    publish("OVER");
                }
                
                // All three low bits clear means error, e.g. 0x20 gives CONNECTED together with
                // ERROR.
                if(!bit2 && !bit1 && !bit0)
                {
                    publish("ERROR");
                }
                else
                {
                    publish("NO ERROR");
                }
        }
        // Reached only after cancellation ends the loop.
        return "OK";
    }

    
    /**
     * Receives published words in batches on the event thread; NO TRAFFIC and NO ERROR update
     * colours without printing, and INIT resets the indicators silently.
     */
    @Override
    protected void process(List<String> status) {

        for (String st : status)
        {
            boolean print = false;
            switch (st) 
            {
                case "CONNECTED":
                    gui.statusBit6.setBackground(Color.green);
                    print = true;
                    break;
                case "NOT CONNECTED":
                    gui.statusBit6.setBackground(Color.GRAY);
                    print = true;
                    break;
                case "CLIENT":
                    gui.statusBit3.setBackground(Color.green);
                    print = true;
                    break;
                case "SERVER":
                    gui.statusBit3.setBackground(Color.gray);
                    print = true;
                    break;
                case "TRAFFIC":
                    gui.statusTraffic.setBackground(Color.green);
                    print = true;
                    break;
                case "NO TRAFFIC":
                    gui.statusTraffic.setBackground(Color.GRAY);
                    print = false;// too verbose on this one
                    break;
                case "OVER":
                    print = true;
                    break;
                case "ERROR":
                    gui.statusError.setBackground(Color.red);
                    print = true;
                    Client.logger.info("Modem Error");
                    break;
                case "NO ERROR":
                    gui.statusError.setBackground(Color.GRAY);
                    print = false;// too verbose on this one
                    break;
                case "INIT":
                    gui.statusBit3.setBackground(Color.GRAY);
                    gui.statusBit6.setBackground(Color.GRAY);
                    gui.statusTraffic.setBackground(Color.GRAY);
                    gui.statusError.setBackground(Color.GRAY);
                    break;
                
                default: break;
            }
            if (print) 
                Print.msg("Status: "+st);
        }
        
    }
    
    boolean isSet(byte value, int bit)
    {
        // Masks a single bit, e.g. value 0x10 with bit 4 gives true.
        return (value & (1 << bit)) != 0;
    }
    public static byte[] stringToBytesASCII(String str) 
    {
        byte[] b = new byte[str.length()];
        for (int i = 0; i < b.length; i++) {
            // The cast keeps only the low 8 bits, so 'A' becomes 65 and any char above 0xFF loses
            // its high byte.
            b[i] = (byte) str.charAt(i);
        }
        return b;
    }
    
    public static String byteToHex(byte b) 
    {
        // Returns hex String representation of byte b
        char hexDigit[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        // Masking after the shift keeps sign bits out, so (byte)0xAF gives "af".
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
        return new String(array);
    }

    public static String charToHex(char c) 
    {
        // Returns hex String representation of char c
        byte hi = (byte) (c >>> 8);
        byte lo = (byte) (c & 0xff);
        // Always four hex digits, high byte first; 'A' gives "0041".
        return byteToHex(hi) + byteToHex(lo);
    }
    
}

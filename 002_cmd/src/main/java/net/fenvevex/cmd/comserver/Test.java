/*
 * Prints each serial port name that jssc reports, then exits with status 0. The steps that follow
 * start a ComServer with fixed port settings, queue one line ending in a carriage return, and poll
 * rxQueue once a second until a string arrives. That string is printed before the program exits.
 */
package net.fenvevex.cmd.comserver;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPortList;

import net.fenvevex.cmd.utils.Print;

public class Test {
    public static void main(String[] args) {
        int service_port = 5555;
        String com_port = "/dev/ttyUSB0";
        int baud_rate = 9600;
        String[] portNames = SerialPortList.getPortNames();
        for(String port : portNames){
            Print.msg("Port: " + port);
        }
        System.exit(0);
        ComServer ctl = new ComServer(com_port, baud_rate, service_port);
        Thread cont = new Thread (ctl);
        cont.setName("Controller");
        cont.start();

        String test = "This is a test string\r";
        Print.msg("Adding Test String");
        ctl.txQueue.add(test);

        boolean loop = true;
        while (loop) {
            try {
                // ComServer delivers one character per string, so only the first character
                // received is printed before the loop ends.
                String buffer = ctl.rxQueue.poll(1000, TimeUnit.MILLISECONDS);
                if (buffer != null) {
                    Print.msg(buffer);
                    loop = false;
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.exit(0);
    }
}

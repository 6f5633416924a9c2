/*
 * Manual check of the serial path. It lists the ports jssc reports and starts a ComServer on its
 * own thread for a fixed device, rate and service port. It then queues one
 * carriage-return-terminated line and polls ctl.rxQueue until anything arrives, prints it and
 * exits.
 */
package net.fenvevex.cmd.comserver;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPortList;

import net.fenvevex.cmd.utils.Print;

public class Test {

        public static void main(String [] args)
        {
            int service_port=5555;
            String com_port="/dev/ttyUSB0";
            int baud_rate=9600;

            String[] portNames = SerialPortList.getPortNames();
            for(String port: portNames)
            {
                Print.msg("Port: "+port);
            }
            
            ComServer ctl=new ComServer(com_port,baud_rate,service_port);
            Thread cont=new Thread(ctl);
            cont.setName("Controller");
            cont.start();

            String test="This is a test string"+'\r';
            Print.msg("Adding Test String");

            ctl.txQueue.add(test);

            boolean loop=true;

            while(loop)
                {


                try {
                    // poll gives null after waiting one second, so the loop keeps polling until a
                    // string comes back and never ends without a reply.
                    String buffer=ctl.rxQueue.poll(1000,TimeUnit.MILLISECONDS);
                    if(buffer!=null)
                    {
                        Print.msg(buffer);
                        loop=false;
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
                }

                }
        System.exit(0);
        }


}

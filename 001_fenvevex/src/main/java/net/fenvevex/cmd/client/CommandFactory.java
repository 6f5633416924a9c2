/*
 * Builds the Command that Brain drives; the type "NG" gives an NGGUI_Commands tied to the passed
 * version, GUI and modem.
 */
package net.fenvevex.cmd.client;

import net.fenvevex.cmd.client.NG.NGGUI_Commands;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;

/**
 * This is the class we use to decide what implementation of command
 * to build. Only the NG type is supported; any other type gives null.
 */
public class CommandFactory {
 
   public Command getCommand(String cmdType, Version ver, MainGUI gui, Modem m)
   {
      // A null type is rejected before equals is called, so callers must expect null both here and
      // for unknown types.
      if(cmdType == null){
         return null;
      }		
      if(cmdType.equals("NG")){
         return new NGGUI_Commands(ver,gui, m);
      }
      return null;
   }
}

/*
 * Turns a status string from the command engine into feedback on the main window: the message box
 * text, the server indicator colour and which action buttons are enabled. The constructor only
 * stores the window and the status object, and update() does all the work. update() splits the
 * status on colons into a command, a status label and, for QTC, a message count. Each command
 * prefix (READ, SEND, CONNECT, ABORT, INITIALIZE) has its own block that picks text and button
 * state from the parsed Code. READ and SEND then rebuild the mail tables through MailTableUpdate,
 * and the two private helpers hold the shared button layouts.
 */
package net.fenvevex.cmd.client.CE;

import java.awt.Color;
import java.util.ArrayList;

import net.fenvevex.cmd.client.GUIHandlers.MailTableUpdate;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;

/**
 * Updates the GUI based on the received results from the Command Engine.
 */
public class GUI_Update {

    /**
     * Window whose message box, server indicator and buttons update() changes; set once by the
     * constructor.
     */
    MainGUI gui;
    /**
     * Its toString() text is what update() parses, both through the split tokens and directly in
     * the ABORT and INITIALIZE prefix checks.
     */
    Object arg;

    /**
     * This class keys off the object obj to update the GUI.
     *
     * @param gui Main GUI Object.
     * @param obj Object arg
     */
    GUI_Update(MainGUI gui, Object obj) {
        this.gui = gui;
        this.arg = obj;

    }

    /**
     * The update method does the actual GUI updates.
     */
    public void update() {
        String command;

        //The observer object arg holds "COMMAND:STATUS[:COUNT]".
        ArrayList<String> token = net.fenvevex.cmd.utils.Utils.SplitUsingTokenizer(arg.toString(), ":");
        // The first token picks the block below. Matching is by prefix, so any command starting
        // with READ, SEND or CONNECT is handled, and because the blocks are separate ifs rather
        // than else-ifs, every matching block runs.
        command = token.get(0);
        // Index 1 is read without a size check, so the status text is expected to carry at least
        // two colon-separated tokens.
        String parm = token.get(1);
        Print.msg("Command: " + command);
        Print.msg("Parm: " + parm);

        Code status;
        // A null second token becomes Code.NULL, which no case below lists, so each switch falls
        // to its default branch.
        if (parm == null) {
            status = Code.NULL;
        } else {
            status = Code.getCodeFromLabel(parm);
        }

        //=======================READ==============================
        if (command.startsWith("READ")) {
            // Failure results call iconSet(false), which leaves the connect and abort buttons
            // usable. OK turns the indicator green and gives the mail buttons back, and the
            // default branch changes no buttons.
            switch (status) {
                case OK:
                    gui.msgBox.setText("Messages retrieved.");
                    gui.serverBox.setBackground(Color.GREEN);
                    iconSet(true);
                    break;
                case FAILED:
                    gui.msgBox.setText("Server Connect Failed. Timed out waiting for server.");
                    iconSet(false);
                    break;
                case ABORT:
                    gui.msgBox.setText("Aborting Session.");
                    iconSet(false);
                    break;
                case RETRIES:
                    gui.msgBox.setText("Server failed to connect. Exceeded number of retries.");
                    iconSet(false);
                    break;
                case INVALID:
                    gui.msgBox.setText("Did not recognize the server version. Unable to get mail.");
                    iconSet(false);
                    break;

                case QRU:
                    gui.msgBox.setText("Successful connection, no mail waiting.");
                    gui.serverBox.setBackground(Color.RED);
                    iconSet(false);
                    break;

                case QTC:   //Mail waiting, the third token holds the message count.
                    // Example: READ:QTC:3 splits into READ, QTC and 3, so the box reads "You have
                    // 3 messages."; a count of exactly 1 takes the singular text instead.
                    String numMsgs = token.get(2);
                    Print.msg("Num: " + numMsgs);
                    //If there is only one message, provide a readable message.
                    if (numMsgs.equals("1")) {
                        gui.msgBox.setText("Successful connection. You have " + "1 message.");
                    } else {
                        gui.msgBox.setText("Successful connection. You have " + numMsgs + " messages.");
                    }
                    gui.serverBox.setBackground(Color.RED);
                    // Unlike the failure cases, iconSet(true) also enables the get-message and
                    // send buttons.
                    iconSet(true);
                    break;

                default:
                    gui.msgBox.setText("Unknown response from server while connecting.");
                    break;
            }
            //Update the mail tables with any new messages.
            MailTableUpdate mt = new MailTableUpdate(gui);
            mt.updateTable();
        }
        //========SEND==============================================
        if (command.startsWith("SEND")) {
            // Every SEND outcome, the default included, ends in the "connected" layout, so the
            // session buttons are enabled after any send attempt.
            switch (status) {
                case OK:
                    gui.msgBox.setText("Messages Sent");
                    iconSetOps("connected");
                    break;
                case FAILED:
                    gui.msgBox.setText("Messages not sent. Check outbox.");
                    iconSetOps("connected");
                    break;
                case NOOUTBOUND:
                    gui.msgBox.setText("No Outbound mail messages. Check outbox.");
                    iconSetOps("connected");
                    break;
                case TIMEOUT:
                    gui.msgBox.setText("Send command failed: TIMEOUT");
                    iconSetOps("connected");
                    break;
                default:
                    gui.msgBox.setText("Unknown response from server while sending.");
                    iconSetOps("connected");
                    break;
            }
            //Update the outbox table displayed to the user.
            MailTableUpdate mt = new MailTableUpdate(gui);
            mt.updateTable();
        }

        //======Connect==============
        if (command.startsWith("CONNECT")) {

            Print.msg("Connect: parm = " + parm);
            // Maps outcomes the same way as READ except for the ABORT text, and no table refresh
            // follows.
            switch (status) {
                case OK:
                    gui.msgBox.setText("Connected to the Server");
                    gui.serverBox.setBackground(Color.GREEN);
                    break;
                case FAILED:
                    gui.msgBox.setText("Server Connect Failed. Timed out waiting for server.");
                    iconSet(false);
                    break;
                case ABORT:
                    gui.msgBox.setText("Received unknown command. Aborting Session.");
                    iconSet(false);
                    break;
                case RETRIES:
                    gui.msgBox.setText("Server failed to connect. Exceeded number of retries.");
                    iconSet(false);
                    break;
                case INVALID:
                    gui.msgBox.setText("Did not recognize the server version. Unable to get mail.");
                    iconSet(false);
                    break;
                case QRU:
                    gui.msgBox.setText("Successful connection, no mail waiting.");
                    gui.serverBox.setBackground(Color.RED);
                    iconSet(false);

                    break;
                case QTC:   //Mail waiting, the third token holds the message count.
                    String numMsgs = token.get(2);
                    Print.msg("Num: " + numMsgs);
                    //If there is only one message, provide a readable message.
                    if (numMsgs.equals("1")) {
                        gui.msgBox.setText("Successful connection. You have " + "1 message.");
                    } else {
                        gui.msgBox.setText("Successful connection. You have " + numMsgs + " messages.");
                    }
                    gui.serverBox.setBackground(Color.RED);
                    iconSet(true);
                    break;

                default:
                    gui.msgBox.setText("Unknown response from server while connecting.");
                    break;
            }
        }

        // Tests the whole status text rather than the command token. Both begin with the same
        // characters, so the result is the same as a prefix test on the command.
        if (arg.toString().startsWith("ABORT")) {
            switch (status) {
                case OK:
                    gui.msgBox.setText("Session Aborted.");
                    break;
                default:
                    gui.msgBox.setText("Unknown response from server while aborting.");
                    break;
            }
            // Whatever the abort status, the indicator goes red and the buttons take the layout
            // with get-message and send disabled.
            gui.serverBox.setBackground(Color.RED);
            iconSet(false);
        }

        //=================Initialize===========================
        if (arg.toString().startsWith("INITIALIZE")) {
            // Only OK enables get-message and send; any other status, Code.NULL included, is
            // reported as a modem or port problem.
            switch (status) {
                case OK:
                    gui.msgBox.setText("Modem Initialized");
                    iconSet(true);
                    break;
                default:
                    gui.msgBox.setText("Modem not initialized, check serial connection or COM Port (File/Config).");
                    iconSet(false);
                    break;
            }
            gui.serverBox.setBackground(Color.RED);
        }

    }

    /**
     * Applies a named button layout. "working" enables all eight buttons, "connected" enables all
     * but connect, and any other string changes nothing.
     */
    private void iconSetOps(String val) {
        //Set state depending on string val.
        //Used during sending and receiving from the server.
        if (val.equals("working")) {
            boolean state = true;
            gui.disconnectButton.setEnabled(state);
            gui.abortButton.setEnabled(state);
            gui.deleteButton.setEnabled(state);
            gui.listMailButton.setEnabled(state);
            gui.getMessageButton.setEnabled(state);
            gui.updateButton.setEnabled(state);
            gui.sendMailButton.setEnabled(state);
            gui.connectButton.setEnabled(state);
        }
        if (val.equals("connected")) {
            boolean state = true;
            gui.disconnectButton.setEnabled(state);
            gui.abortButton.setEnabled(state);
            gui.deleteButton.setEnabled(state);
            gui.listMailButton.setEnabled(state);
            gui.getMessageButton.setEnabled(state);
            gui.updateButton.setEnabled(state);
            gui.sendMailButton.setEnabled(state);
            gui.connectButton.setEnabled(state == false);

        }

    }

    /**
     * Abort and connect are always enabled here; disconnect, delete, list and update are always
     * disabled; get-message, send, send/receive and NTM follow state.
     */
    private void iconSet(boolean state) {
        gui.disconnectButton.setEnabled(false);
        gui.abortButton.setEnabled(true);
        gui.deleteButton.setEnabled(false);
        gui.listMailButton.setEnabled(false);
        gui.getMessageButton.setEnabled(state);
        gui.updateButton.setEnabled(false);
        gui.sendMailButton.setEnabled(state);
        gui.SendReceiveButton.setEnabled(state);
        gui.ntmButton.setEnabled(state);
        gui.connectButton.setEnabled(true);

    }

}

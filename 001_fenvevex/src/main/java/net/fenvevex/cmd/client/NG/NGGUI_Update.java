/*
 * Turns a colon-separated notification from a worker into status text, button states and the
 * server indicator colour. update splits the text of arg on ':' into a command word, a result
 * label and, for QTC, a message count. The label is mapped to a Code, and prefix tests on the text
 * choose which blocks react. READ and SEND also refresh the mail table afterwards. CONNECT handles
 * the same statuses as READ but without the refresh. ABORT and INITIALIZE always leave the
 * indicator red.
 */
package net.fenvevex.cmd.client.NG;

import java.awt.Color;
import java.util.ArrayList;

import net.fenvevex.cmd.client.GUIHandlers.MailTableUpdate;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;
import net.fenvevex.cmd.utils.Utils;

public class NGGUI_Update {

    MainGUI gui;
    Object arg;

    /**
     * arg's toString must give text such as "READ:QTC:3", with at least a command and a label.
     */
    NGGUI_Update(MainGUI gui, Object arg) {
        this.gui = gui;
        this.arg = arg;
    }

    public void update() {
        String command;
        String parm;

        // index 1 is read without a size check, so text that yields fewer than two tokens throws
        // IndexOutOfBoundsException here.
        ArrayList<String> token = Utils.SplitUsingTokenizer(arg.toString(), ":");
        command = token.get(0);
        parm = token.get(1);

        Code status;

        Print.msg("Command: " + command);
        Print.msg("Parm: " + parm);

        // Code.NULL is named in none of the switches below, so a null label falls to each block's
        // default branch.
        if (parm == null) {
            status = Code.NULL;
        } else {
            status = Code.getCodeFromLabel(parm);
        }

        // This is a prefix match, so any command word that starts with READ takes this branch.
        if (command.startsWith("READ")) {
            switch (status) {
                case OK:
                    gui.setStatus("Messages retrieved.");
                    gui.serverBox.setBackground(Color.green);
                    break;
                case FAILED:
                    gui.setStatus("Server Connect Failed. Timed out waiting for server.");
                    iconSet(false);
                    break;
                case ABORT:
                    gui.setStatus("Aborting Session.");
                    iconSet(false);
                    break;
                case RETRIES:
                    gui.setStatus("Server failed to connect. Exceeded number of retries.");
                    iconSet(false);
                    break;
                case INVALID:
                    gui.setStatus("Did not recognize the server version. Unable to get mail.");
                    iconSet(false);
                    break;
                case QRU:
                    gui.setStatus("Successful connection, no mail waiting.");
                    // With no mail waiting, iconSet(false) leaves only abort and connect enabled.
                    gui.serverBox.setBackground(Color.red);
                    iconSet(false);
                    break;
                case QTC:
                    // QTC carries the message count as a third token. "READ:QTC:1" gives the
                    // singular wording, and "READ:QTC:3" gives "You have 3 messages.". A QTC
                    // without a third token throws here.
                    String numMsgs = token.get(2);
                    Print.msg("Num: " + numMsgs);

                    if (numMsgs.equals("1")) {
                        gui.setStatus("Successful connection. You have 1 message.");
                    } else {
                        gui.setStatus("Successful connection. You have " + numMsgs + " messages.");
                    }
                    gui.serverBox.setBackground(Color.red);
                    iconSet(true);
                    break;
                // An unrecognized status changes only the text, and the buttons and indicator stay
                // as they were.
                default:
                    gui.setStatus("Unknown response from server while connecting.");
                    break;
            }

            // The table is refreshed after every READ notification, whatever its status.
            MailTableUpdate mt = new MailTableUpdate(gui);
            mt.updateTable();
        }

        if (command.startsWith("SEND")) {
            switch (status) {
                case OK:
                    gui.setStatus("Messages Sent");
                    // Every SEND outcome, including failures and the default case, leaves the
                    // buttons in the connected layout.
                    iconSetOps("connected");
                    break;
                case FAILED:
                    gui.setStatus("Messages not sent. Check outbox.");
                    iconSetOps("connected");
                    break;
                case NOOUTBOUND:
                    gui.setStatus("No Outbound mail messages. Check outbox.");
                    iconSetOps("connected");
                    break;
                case TIMEOUT:
                    gui.setStatus("Send command failed: TIMEOUT");
                    iconSetOps("connected");
                    break;
                default:
                    gui.setStatus("Unknown response from server while sending.");
                    iconSetOps("connected");
                    break;
            }
            MailTableUpdate mt = new MailTableUpdate(gui);
            mt.updateTable();
        }

        if (command.startsWith("CONNECT")) {
            Print.msg("Connect: parm = " + parm);
            switch (status) {
                case OK:
                    gui.setStatus("Connected to the Server");
                    gui.serverBox.setBackground(Color.green);
                    break;
                case FAILED:
                    gui.setStatus("Server Connect Failed. Timed out waiting for server.");
                    iconSet(false);
                    break;
                case ABORT:
                    gui.setStatus("Received unknown command. Aborting Session.");
                    iconSet(false);
                    break;
                case RETRIES:
                    gui.setStatus("Server failed to connect. Exceeded number of retries.");
                    iconSet(false);
                    break;
                case INVALID:
                    gui.setStatus("Did not recognize the server version. Unable to get mail.");
                    iconSet(false);
                    break;
                case QRU:
                    gui.setStatus("Successful connection, no mail waiting.");
                    gui.serverBox.setBackground(Color.red);
                    iconSet(false);
                    break;
                case QTC:
                    String numMsgs = token.get(2);
                    Print.msg("Num: " + numMsgs);

                    if (numMsgs.equals("1")) {
                        gui.setStatus("Successful connection. You have 1 message.");
                    } else {
                        gui.setStatus("Successful connection. You have " + numMsgs + " messages.");
                    }
                    gui.serverBox.setBackground(Color.red);
                    iconSet(true);
                    break;
                default:
                    gui.setStatus("Unknown response from server while connecting.");
                    break;
            }
        }

        // This tests the whole text rather than the command token. Every abort result then turns
        // the indicator red and applies iconSet(false).
        if (arg.toString().startsWith("ABORT")) {
            switch (status) {
                case OK:
                    gui.setStatus("Session Aborted.");
                    break;
                default:
                    gui.setStatus("Unknown response from server while aborting.");
                    break;
            }
            gui.serverBox.setBackground(Color.red);
            iconSet(false);
        }

        if (arg.toString().startsWith("INITIALIZE")) {
            switch (status) {
                case OK:
                    gui.setStatus("Modem Initialized");
                    // A successful init enables get-message and send through iconSet(true). Any
                    // other result disables them.
                    iconSet(true);
                    break;
                default:
                    gui.setStatus("Modem not initialized, check serial connection or COM Port (File/Config).");
                    iconSet(false);
                    break;
            }
            gui.serverBox.setBackground(Color.red);
        }
    }

    /**
     * "working" enables every listed button, including connect. "connected" does the same but
     * disables connect. Any other value changes nothing. Only "connected" is passed within this
     * class.
     */
    private void iconSetOps(String val) {
        if (val.equals("working")) {
            boolean state = true;
            gui.disconnectButton.setEnabled(true);
            gui.abortButton.setEnabled(true);
            gui.deleteButton.setEnabled(state);
            gui.listMailButton.setEnabled(state);
            gui.getMessageButton.setEnabled(state);
            gui.updateButton.setEnabled(state);
            gui.sendMailButton.setEnabled(state);
            gui.connectButton.setEnabled(state);
        }

        if (val.equals("connected")) {
            boolean state = true;
            gui.disconnectButton.setEnabled(true);
            gui.abortButton.setEnabled(true);
            gui.deleteButton.setEnabled(state);
            gui.listMailButton.setEnabled(state);
            gui.getMessageButton.setEnabled(state);
            gui.updateButton.setEnabled(state);
            gui.sendMailButton.setEnabled(state);
            gui.connectButton.setEnabled(!state);
        }
    }

    /**
     * Abort and connect are always enabled. Disconnect, delete, list and update are always
     * disabled. Only get-message and send follow state.
     */
    private void iconSet(boolean state) {
        gui.disconnectButton.setEnabled(false);
        gui.abortButton.setEnabled(true);

        gui.deleteButton.setEnabled(false);
        gui.listMailButton.setEnabled(false);
        gui.getMessageButton.setEnabled(state);
        gui.updateButton.setEnabled(false);
        gui.sendMailButton.setEnabled(state);
        gui.connectButton.setEnabled(true);
    }
}

/*
 * Refreshes the session key with the gateway as a background task. doInBackground loads the call
 * data, connects, and makes sure the gateway station has an entry in the account file, adding it
 * when absent. It then calls register() and stores the key it returns with updateSessionKey. done
 * turns the returned label into a status message and closes the link with dd() or disconnect().
 */
package net.fenvevex.cmd.client.NG;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.database.AccountManager;
import net.fenvevex.cmd.database.Station;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;

public class NGRegister extends NGCommon {

    public NGRegister(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }

    @Override
    protected String doInBackground() throws Exception {
        Thread.currentThread().setName("Register");
        Client.logger.info("Register");

        loadCalls();

        publish("Connecting to gateway and updating session keys.");

        //*************************************************************************
        // connect to bbs
        //*************************************************************************
        results = connect();
        // A true result from checkCM means connect() produced a result to report, so registration
        // is skipped.
        if (checkCM(results)) {
            return results;
        }

        //*************************************************************************
        // UPDATE BBS SESSION KEY
        //*************************************************************************
        String skey = "";
        // The server field names the gateway station. If the station is missing and cannot be
        // added, the task returns FAILED before any registration is tried.
        Print.msg("Looking for account: " + server + " in " + ClientConfig.getAccountFile());
        AccountManager am = new AccountManager(ClientConfig.getAccountFile());
        Station s = am.getStation(server);
        if (s == null) {
            if (!am.addStation(server)) {
                return Code.FAILED.getLabel();
            } else {
                Print.msg("Gateway station added to DB: " + server);
            }
        } else {
            Print.msg("Gateway station found: " + server);
        }

        // register() returns either a key or one of the labels FAILED, CANCEL or NONE. The first
        // two pass through unchanged, NONE becomes NOTOK, and any other value is stored as the new
        // session key.
        skey = register();

        if (skey.equals(Code.FAILED.getLabel())) {
            return skey;
        }
        if (skey.equals(Code.CANCEL.getLabel())) {
            return skey;
        }
        if (skey.equals("NONE")) {
            Print.msg("Unable to register.");
            return "NOTOK";
        }

        // update the session key in database
        am.updateSessionKey(server, skey);

        return "OK";
    }

    @Override
    public void done() {
        gui.progressBar.setValue(0);
        if (!this.isCancelled()) {
            try {
                String myResults = get();
                Print.msg(myResults);
                if (!checkStandardResponse(myResults)) {
                    switch (myResults) {
                        case "NOTOK":
                            gui.setStatus("Unable to create new session key.");
                            // The status line is shown for three seconds before the link is torn
                            // down: NOTOK ends with dd(), OK with disconnect().
                            later(this::dd);
                            return;
                        case "OK":
                            gui.setStatus("New session key created.");
                            later(this::disconnect);
                            return;
                    }
                }
                gui.updateTable();
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            gui.setStatus("Register cancelled by user.");
            dd();
        }
        // Runs on every other path, including cancellation and an exception from get().
        iconSetOps(true);
    }

    /**
     * Waits the three seconds on a timer, so the event thread keeps painting the status, then tears
     * the link down, refreshes the table and gives the buttons back.
     */
    private void later(Runnable teardown) {
        Timer t = new Timer(3000, e -> {
            teardown.run();
            gui.updateTable();
            iconSetOps(true);
        });
        t.setRepeats(false);
        t.start();
    }
}

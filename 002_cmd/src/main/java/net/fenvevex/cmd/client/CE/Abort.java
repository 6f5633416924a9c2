/*
 * Runs dd() on a background thread, then back on the event thread shows the result in the message
 * box, refreshes the table and resets the toolbar buttons.
 */
package net.fenvevex.cmd.client.CE;

import java.awt.Color;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.utils.Print;

public class Abort extends Common {

	public Abort(Modem comserver, MainGUI gui) {
		super(comserver, gui);
	}

	@Override
	protected String doInBackground() throws Exception {
		// Naming the worker thread makes it easy to spot in thread dumps while dd() runs.
		Thread.currentThread().setName("Abort");
		dd();
		return "OK";
	}

	@Override
	public void done() {
		if (!isCancelled()) {
			try {
				final String myResults = get();
				Print.msg(myResults);
				switch (myResults) {
				case "OK":
					gui.msgBox.setText("Disconnected.");
					break;

				case "CANCEL":
					gui.msgBox.setText("Command Cancelled.");
					break;
				}
				gui.updateTable();
			} catch (InterruptedException | ExecutionException ex) {
				Logger.getLogger(CommandWorker.class.getName()).log(Level.SEVERE, null, ex);
			}
		} else { // cancelled
			gui.msgBox.setText("Read cancelled by user.");
			// A cancelled worker yields no result from get(), so dd() is called here as well, on
			// the event thread.
			dd();
		}
		iconSetOps(true);
	} // end of done

	/**
	 * The flag only toggles the four command buttons; the abort button stays enabled and the
	 * server box turns red on every call.
	 */
	private void iconSetOps(boolean state) {
		gui.abortButton.setEnabled(true);
		gui.getMessageButton.setEnabled(state);
		gui.sendMailButton.setEnabled(state);
		gui.SendReceiveButton.setEnabled(state);
		gui.ntmButton.setEnabled(state);
		gui.serverBox.setBackground(Color.red);
	}
}

/*
 * Receives mail and, unless that reports FAILED or RETRIES, sends mail in the same background run,
 * then maps the final status label to a message-box text on the event thread. Cancellation shows
 * its own text and calls dd(); either way the buttons are reset at the end.
 */
package net.fenvevex.cmd.client.CE;

import java.awt.Color;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;

public class Both extends Common {

	public Both(Modem comserver, MainGUI gui) {
		super(comserver, gui);
	}

	@Override
	protected String doInBackground() throws Exception {
		status = read();
		// Stopping here skips send() after a bad read; any other status, such as OK, goes on to
		// send, and then only the send status is returned.
		if (status == Code.FAILED || status == Code.RETRIES) {
			return status.getLabel();
		} else {
			publish("Done receiving mail. Attempting to send");
			status = send();
			return status.getLabel();
		}
	}

	@Override
	public void done() {
		if (!isCancelled()) {
			try {
				final String myResults = get();
				Print.msg(myResults);
				switch (myResults) {
				case "FAILED":
					gui.msgBox.setText("Command Failed.");
					break;

				case "RETRIES":
					gui.msgBox.setText("Too many retries.");
					break;

				case "NOOUTBOUND":
					gui.msgBox.setText("No mail to send. Finished.");
					break;

				case "OK":
					gui.msgBox.setText("OK");
					break;

				case "CANCEL":
					gui.msgBox.setText("Command Cancelled.");
					break;

				// Any label not matched above falls back to Finished.
				default:
					gui.msgBox.setText("Finished.");
					break;
				}
				gui.updateTable();
			} catch (InterruptedException | ExecutionException ex) {
				Logger.getLogger(CommandWorker.class.getName()).log(Level.SEVERE, null, ex);
			}
		} else { // cancelled
			gui.msgBox.setText("Command cancelled by user.");
			dd();
		}
		iconSetOps(true);
	} // end of done

	private void iconSetOps(boolean state) {
		gui.abortButton.setEnabled(true);
		gui.getMessageButton.setEnabled(state);
		gui.sendMailButton.setEnabled(state);
		gui.SendReceiveButton.setEnabled(state);
		gui.ntmButton.setEnabled(state);
		gui.serverBox.setBackground(Color.red);
	}
}

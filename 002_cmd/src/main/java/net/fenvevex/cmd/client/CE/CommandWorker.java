/*
 * Base Swing background task holding the connection settings and the GUI reference. Published
 * progress strings are printed and shown in the message box. done() writes the string result of
 * doInBackground() to the status text, or Cancelled when the task was cancelled.
 */
package net.fenvevex.cmd.client.CE;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;

public class CommandWorker extends SwingWorker<String, String> {

	String payload;
	MainGUI gui;
	String commandName;
	Modem comServer;
	boolean runflag;
	String rxBuffer;
	String results;
	Code status;
	String server;
	String client;
	String pw;
	public long timeout = 5000;
	public char ESC = 27;
	public char LF = 10;
	public String prompt = "cmd:";

	public CommandWorker(Modem comserver, MainGUI gui) {
		this.comServer = comserver;
		this.gui = gui;
	}

	/**
	 * Must run before payload is read, because payload is null until then. It joins the configured
	 * server call, client call and password with colons; server S1, client C1 and password x give
	 * S1:C1:x.
	 */
	public void setPayload() {
		server = ClientConfig.get("serverCall");
		client = ClientConfig.get("clientCall");
		pw = ClientConfig.get("password");
		payload = server + ":" + client + ":" + pw;
	}

	@Override
	protected void process(List<String> chunks) {
		// Each chunk overwrites the message box, so after a batch only the last one stays visible.
		for (String st : chunks) {
			Print.msg(st);
			gui.msgBox.setText(st);
		}
	}

	@Override
	public void done() {
		if (!isCancelled()) {
			System.out.println("Back on EDT - Done - default");
			try {
				final String myResults = get();
				gui.setStatusText(myResults);
				System.out.println(myResults);
			} catch (InterruptedException | ExecutionException ex) {
				Logger.getLogger(CommandWorker.class.getName()).log(Level.SEVERE, null, ex);
			}
		} else {
			gui.setStatusText("Cancelled");
		}
	}

	@Override
	protected String doInBackground() throws Exception {
		return ("Hi there");
	}

}

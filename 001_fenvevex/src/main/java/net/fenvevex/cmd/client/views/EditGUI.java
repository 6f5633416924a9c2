/*
 * Edit window for a mail in Outbox or Drafts: it loads message msgNum of the box, keeps its
 * attachments as files in the tmp folder, and EditMailHandler saves it back into the same box.
 */
package net.fenvevex.cmd.client.views;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import net.fenvevex.cmd.client.GUIHandlers.EditMailHandler;
import net.fenvevex.cmd.utils.Mbox;

import org.apache.commons.mail.util.MimeMessageParser;

/**
 * The controls are public so EditMailHandler, which gets this dialog, can read them. msgNum and
 * mbox tell it which stored message the edit replaces.
 */
public class EditGUI extends JDialog {

    public JButton saveButton = new JButton("Save");
    public JButton attachButton = new JButton("Attach");
    public JButton cancelButton = new JButton("Cancel");
    public JMenuItem saveMenuItem = new JMenuItem("Save");
    public JMenuItem attachMenuItem = new JMenuItem("Attach");
    public JMenuItem cancelMenuItem = new JMenuItem("Cancel");

    public JTextField txtFrom = new JTextField();
    public JTextField txtTo = new JTextField();
    public JTextField txtCC = new JTextField();
    public JTextField txtSubject = new JTextField();
    public JTextArea txtBody = new JTextArea(20, 70);
    public ArrayList<File> files = new ArrayList<>();
    /**
     * Kept as the string given; it is parsed to an int only to load the message, and getMailNumber
     * returns the text unchanged.
     */
    private final String msgNum;
    private final String mbox;
    private final Color defaultColor = attachButton.getBackground();

    public EditGUI(String msgNum, String mbox, MainGUI parent) {
        super(parent, "Edit Mail", false);
        this.msgNum = msgNum;
        this.mbox = mbox;
        try {
            // The whole load is one try. A non-numeric msgNum, a missing message or a parse
            // failure is logged, and the dialog opens with the fields filled up to that point.
            MimeMessage msg = Mbox.getMsg(Integer.parseInt(msgNum), mbox);
            MimeMessageParser parsed = new MimeMessageParser(msg).parse();
            txtFrom.setText(parsed.getFrom());
            txtTo.setText(InternetAddress.toString(msg.getRecipients(MimeMessage.RecipientType.TO)));
            txtCC.setText(InternetAddress.toString(msg.getRecipients(MimeMessage.RecipientType.CC)));
            txtSubject.setText(parsed.getSubject());
            // Only the plain-text part is loaded into the editor; an HTML part of the message is
            // not shown here.
            txtBody.setText(parsed.getPlainContent());
            // Attachments are written to the tmp folder at open time. A file of the same name
            // already there is replaced.
            files.addAll(ReadMailGUI.saveAttachments(parsed));
        } catch (Exception ex) {
            Logger.getLogger(EditGUI.class.getName()).log(Level.SEVERE, null, ex);
        }
        // A red label marks that the message already carries attachments. If loading failed before
        // this, files is empty and the colour stays.
        if (!files.isEmpty()) {
            attachButton.setForeground(Color.red);
        }

        EditMailHandler handler = new EditMailHandler(this);
        JToolBar tools = new JToolBar();
        for (AbstractButton b : new AbstractButton[]{saveButton, attachButton, cancelButton}) {
            tools.add(b);
            b.addActionListener(handler);
        }
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        for (JMenuItem m : new JMenuItem[]{saveMenuItem, attachMenuItem, cancelMenuItem}) {
            file.add(m);
            m.addActionListener(handler);
        }
        bar.add(file);
        setJMenuBar(bar);

        JPanel top = new JPanel(new BorderLayout());
        top.add(tools, BorderLayout.NORTH);
        // The shared field helper is reused; txtCC appears under the label "Copy:" to match the
        // compose window.
        top.add(CreateMailGUI.fields(new String[]{"From:", "To:", "Copy:", "Subject:"},
                new JTextField[]{txtFrom, txtTo, txtCC, txtSubject}), BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(txtBody), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * The folder the message was loaded from.
     */
    public String getMailBox() {
        return mbox;
    }

    public String getMailNumber() {
        return msgNum;
    }

    public ArrayList<File> getAttachments() {
        return files;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }
}

/*
 * Reading window for one mail: its headers, its text, its attachments (viewed and saved through
 * CreateAttachGUI in read mode), and Reply and Forward, which open a filled-in compose window.
 */
package net.fenvevex.cmd.client.views;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.utils.Mbox;

import org.apache.commons.mail.util.MimeMessageParser;

/**
 * Builds a read-only view of one MimeMessage. The parsed message fills the fields, and its
 * attachments are copied to disk as soon as the window is built.
 */
public class ReadMailGUI extends JDialog {

    public JButton replyButton = new JButton("Reply");
    public JButton forwardButton = new JButton("Forward");
    public JButton attachButton = new JButton("Attachments");
    public JButton closeButton = new JButton("Close");
    /**
     * Filled once, by the constructor, and then passed to CreateAttachGUI.
     */
    private final ArrayList<File> files = new ArrayList<>();

    /**
     * Opens message msgNum, counting from 1, of the folder the main window shows.
     */
    public ReadMailGUI(MainGUI parent, String msgNum) throws MessagingException {
        // The parent's mailbox must already be set. A getMsg failure propagates to the caller
        // before any window is built, and a non-numeric msgNum throws NumberFormatException.
        this(parent, Mbox.getMsg(Integer.parseInt(msgNum), parent.getMailbox()));
    }

    public ReadMailGUI(MainGUI parent, MimeMessage msg) {
        super(parent, "Read Mail", false);
        JEditorPane body = new JEditorPane();
        body.setEditable(false);
        JTextField from = new JTextField();
        JTextField to = new JTextField();
        JTextField subject = new JTextField();
        JTextField date = new JTextField();
        // A parse failure is only logged; the window still opens with the fields set so far. files
        // stays empty then, so the attachment button is disabled.
        try {
            MimeMessageParser parsed = new MimeMessageParser(msg).parse();
            from.setText(parsed.getFrom());
            // getAllRecipients joins the To, Cc and Bcc headers into one comma-separated line.
            to.setText(InternetAddress.toString(msg.getAllRecipients()));
            subject.setText(parsed.getSubject());
            date.setText(String.valueOf(msg.getSentDate()));
            // The HTML part wins over the plain one. IgnoreCharsetDirective stops a charset meta
            // tag in the mail from making the editor kit reject the already decoded text.
            if (parsed.hasHtmlContent()) {
                body.setContentType("text/html");
                body.getDocument().putProperty("IgnoreCharsetDirective", true);
                body.setText(parsed.getHtmlContent());
            } else {
                body.setContentType("text/plain");
                body.setText(parsed.getPlainContent());
            }
            files.addAll(saveAttachments(parsed));
        } catch (Exception ex) {
            Logger.getLogger(ReadMailGUI.class.getName()).log(Level.SEVERE, null, ex);
        }
        for (JTextField t : new JTextField[]{from, to, subject, date}) {
            t.setEditable(false);
        }
        attachButton.setEnabled(!files.isEmpty());

        // Both actions hand the same message object to a new compose window, which quotes its
        // text.
        replyButton.addActionListener(e -> new CreateMailGUI(parent, msg, "Reply").setVisible(true));
        forwardButton.addActionListener(e -> new CreateMailGUI(parent, msg, "Forward").setVisible(true));
        attachButton.addActionListener(e -> {
            // Read mode is set before the window is shown.
            CreateAttachGUI a = new CreateAttachGUI(this, true, files);
            a.setReadMode();
            a.setVisible(true);
        });
        // Closing releases the dialog; the saved attachment files stay in the tmp folder.
        closeButton.addActionListener(e -> dispose());

        JToolBar tools = new JToolBar();
        tools.add(replyButton);
        tools.add(forwardButton);
        tools.add(attachButton);
        tools.add(closeButton);
        JPanel top = new JPanel(new BorderLayout());
        top.add(tools, BorderLayout.NORTH);
        top.add(CreateMailGUI.fields(new String[]{"From:", "To:", "Subject:", "Date:"},
                new JTextField[]{from, to, subject, date}), BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(body);
        // 700 by 400 is the size pack() gives the body, as JEditorPane has no row or column size.
        sp.setPreferredSize(new java.awt.Dimension(700, 400));
        add(sp, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Writes each attachment of a parsed mail to the tmp folder and gives the files.
     */
    static ArrayList<File> saveAttachments(MimeMessageParser parsed) throws IOException {
        // Each file is named by the attachment's own name in the tmp folder. Two attachments with
        // one name leave a single file that both list entries point to. Each stream is closed
        // after its copy. An IOException stops the loop, but files already written stay on disk.
        ArrayList<File> saved = new ArrayList<>();
        for (DataSource ds : parsed.getAttachmentList()) {
            File f = new File(ClientConfig.getTmpDir(), ds.getName());
            try (InputStream in = ds.getInputStream()) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            saved.add(f);
        }
        return saved;
    }
}

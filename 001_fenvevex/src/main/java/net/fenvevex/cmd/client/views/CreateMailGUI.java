/*
 * Compose window for a new mail, a reply or a forward. Every button and menu item goes to one
 * CreateMailHandler; the address book fills the To or Copy field that last had the focus.
 */
package net.fenvevex.cmd.client.views;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.GUIHandlers.CreateMailHandler;
import net.fenvevex.cmd.utils.Mbox;

/**
 * Every control is a public field, and CreateMailHandler is given this dialog, so it reads the
 * text fields and the file list and tells from the event source which control fired. The dialog is
 * not modal, so the main window stays usable while mail is being written.
 */
public class CreateMailGUI extends JDialog {

    /**
     * Each action exists twice, as a toolbar button and as a File menu item with the same label.
     * All thirteen controls, the Edit items included, go to the same handler.
     */
    public JButton postButton = new JButton("Post");
    public JButton saveDraftButton = new JButton("Save Draft");
    public JButton abButton = new JButton("Address Book");
    public JButton attachButton = new JButton("Attach");
    public JButton cancelButton = new JButton("Cancel");
    public JMenuItem postMenuItem = new JMenuItem("Post");
    public JMenuItem saveMenuItem = new JMenuItem("Save Draft");
    public JMenuItem abMenuItem = new JMenuItem("Address Book");
    public JMenuItem attachMenuItem = new JMenuItem("Attach");
    public JMenuItem cancelMenuItem = new JMenuItem("Cancel");
    public JMenuItem copyMenuItem = new JMenuItem("Copy");
    public JMenuItem pasteMenuItem = new JMenuItem("Paste");
    public JMenuItem deleteMenuItem = new JMenuItem("Delete");

    /**
     * Set from ClientConfig.getUserName() in the constructor and made read-only there, so the
     * sender cannot be typed over.
     */
    public JTextField txtFrom = new JTextField();
    public JTextField txtTo = new JTextField();
    public JTextField txtCopy = new JTextField();
    public JTextField txtSubject = new JTextField();
    /**
     * Twenty rows by seventy columns is the preferred size that pack() uses to size the dialog.
     */
    public JTextArea txtBody = new JTextArea(20, 70);
    /**
     * To or Copy, whichever had the focus last; the address book writes into it.
     */
    public JTextField previouslyFocusedTextBox = txtTo;
    /**
     * getAttachments hands out this same list, not a copy, so files added to it elsewhere are the
     * ones this dialog holds.
     */
    public ArrayList<File> files = new ArrayList<>();
    /**
     * Read once, when the field is set up, before anything recolours the Attach button.
     * getDefaultColor gives it back, so a caller can return the button to its first look.
     */
    private final Color defaultColor = attachButton.getBackground();

    /**
     * @param mode "Reply" or "Forward" fill the fields from msg; any other mode starts empty.
     */
    public CreateMailGUI(MainGUI parent, MimeMessage msg, String mode) {
        // The title "New Mail" stays unless a Reply or Forward branch below replaces it.
        super(parent, "New Mail", false);
        txtFrom.setText(ClientConfig.getUserName());
        txtFrom.setEditable(false);
        // A null msg means a blank new mail, as MainGUI's compose actions pass. The quoted block
        // is built before the mode test, and a null text becomes empty, so the "Original Message"
        // line is still written. The mode must be non-null here.
        if (msg != null) {
            try {
                String text = Mbox.getEmailText(msg);
                String quoted = "\n\n----- Original Message -----\n" + (text == null ? "" : text);
                if (mode.equals("Reply")) {
                    setTitle("Reply");
                    // Reply addresses the first From address of the original. Forward leaves To
                    // empty for the user to fill.
                    txtTo.setText(msg.getFrom()[0].toString());
                    txtSubject.setText("Re: " + msg.getSubject());
                    txtBody.setText(quoted);
                } else if (mode.equals("Forward")) {
                    setTitle("Forward");
                    txtSubject.setText("Fwd: " + msg.getSubject());
                    txtBody.setText(quoted);
                }
            } catch (Exception ex) {
                Logger.getLogger(CreateMailGUI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // One listener is shared by To and Copy. The cast holds because it is only added to those
        // two text fields, and the Subject field never changes the target.
        FocusAdapter focus = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                previouslyFocusedTextBox = (JTextField) e.getSource();
            }
        };
        txtTo.addFocusListener(focus);
        txtCopy.addFocusListener(focus);

        CreateMailHandler handler = new CreateMailHandler(this);
        JToolBar tools = new JToolBar();
        for (AbstractButton b : new AbstractButton[]{postButton, saveDraftButton, abButton, attachButton, cancelButton}) {
            tools.add(b);
            b.addActionListener(handler);
        }
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenu edit = new JMenu("Edit");
        for (JMenuItem m : new JMenuItem[]{postMenuItem, saveMenuItem, abMenuItem, attachMenuItem, cancelMenuItem}) {
            file.add(m);
            m.addActionListener(handler);
        }
        for (JMenuItem m : new JMenuItem[]{copyMenuItem, pasteMenuItem, deleteMenuItem}) {
            edit.add(m);
            m.addActionListener(handler);
        }
        bar.add(file);
        bar.add(edit);
        setJMenuBar(bar);

        JPanel top = new JPanel(new BorderLayout());
        top.add(tools, BorderLayout.NORTH);
        top.add(fields(new String[]{"From:", "To:", "Copy:", "Subject:"},
                new JTextField[]{txtFrom, txtTo, txtCopy, txtSubject}), BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(txtBody), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Builds a label column and a field column as two grids with the same row count, so label i
     * lines up with box i. boxes needs at least as many entries as labels. EditGUI and ReadMailGUI
     * reuse it.
     */
    static JPanel fields(String[] labels, JTextField[] boxes) {
        JPanel p = new JPanel(new BorderLayout());
        JPanel l = new JPanel(new GridLayout(labels.length, 1));
        JPanel f = new JPanel(new GridLayout(labels.length, 1));
        for (int i = 0; i < labels.length; i++) {
            l.add(new JLabel(labels[i]));
            f.add(boxes[i]);
        }
        p.add(l, BorderLayout.WEST);
        p.add(f, BorderLayout.CENTER);
        return p;
    }

    public ArrayList<File> getAttachments() {
        return files;
    }

    /**
     * The Attach button's background as it was before any change.
     */
    public Color getDefaultColor() {
        return defaultColor;
    }
}

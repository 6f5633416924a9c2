/*
 * Main window of both clients: command buttons, the mail folder tree, the header table with its
 * preview pane, and a status bar with the message box, progress bar and status lamps. The command
 * buttons are wired by Brain; the tree, table, compose and exit are wired here.
 */
package net.fenvevex.cmd.client.views;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import net.fenvevex.cmd.client.Version;
import net.fenvevex.cmd.client.GUIHandlers.MailTable;
import net.fenvevex.cmd.client.GUIHandlers.MailTree;

/**
 * The fields are public because Brain and the handler classes read and set the buttons, lamps,
 * table and mailbox directly. The window closes the whole program, through EXIT_ON_CLOSE or the
 * two Exit controls.
 */
public class MainGUI extends JFrame {

    /**
     * Of these twelve toolbar buttons only Compose and Exit get a listener in this class; the
     * other ten get none here.
     */
    public JButton connectButton = new JButton("Connect");
    public JButton disconnectButton = new JButton("Disconnect");
    public JButton getMessageButton = new JButton("Receive");
    public JButton sendMailButton = new JButton("Send");
    public JButton SendReceiveButton = new JButton("Send/Receive");
    public JButton listMailButton = new JButton("List");
    public JButton deleteButton = new JButton("Delete");
    public JButton updateButton = new JButton("Update");
    public JButton ntmButton = new JButton("NTM");
    public JButton abortButton = new JButton("Abort");
    public JButton composeButton = new JButton("Compose");
    public JButton exitButton = new JButton("Exit");
    public JMenuItem composeMenuItem = new JMenuItem("New Mail");
    public JMenuItem newRegMenuItem = new JMenuItem("New Registration");
    public JMenuItem exitMenuItem = new JMenuItem("Exit");

    /**
     * Read-only status line; setStatus and setStatusText both overwrite it.
     */
    public JTextField msgBox = new JTextField(40);
    public JTextField versionBox = new JTextField(4);
    /**
     * Range 0 to 100, so callers give progress as a percentage.
     */
    public JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * The lamps start grey. They are opaque because a JLabel paints no background otherwise, so a
     * colour change would not show.
     */
    public JLabel serverBox = lamp("Server");
    public JLabel statusBit3 = lamp("Client");
    public JLabel statusBit6 = lamp("Link");
    public JLabel statusTraffic = lamp("Traffic");
    public JLabel statusError = lamp("Error");

    public JTree mailTree;
    public JTable headerTable;
    public JEditorPane previewText = new JEditorPane();
    /**
     * Model rows picked in the header table, filled by MailTable before the popup menu opens.
     */
    public ArrayList<Integer> selectionList = new ArrayList<>();
    /**
     * Folder shown in the header table, set by MailTree.
     */
    public String mailbox;

    public MainGUI() {
        setTitle("Commander");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(composeMenuItem);
        file.add(newRegMenuItem);
        file.add(exitMenuItem);
        bar.add(file);
        setJMenuBar(bar);

        JToolBar tools = new JToolBar();
        for (JButton b : new JButton[]{composeButton, connectButton, disconnectButton, getMessageButton,
            sendMailButton, SendReceiveButton, listMailButton, deleteButton, updateButton, ntmButton,
            abortButton, exitButton}) {
            tools.add(b);
        }
        add(tools, BorderLayout.NORTH);

        // 002's Version has no NG constant, so the CE client gets its own group names.
        boolean ce = Version.getVersionFromLabel("NG") == Version.CE;
        // Mail is the root, with three groups under it. Local or Client holds the four local
        // folders, Remote or Gateway holds Headers, and Special holds Saved and Trash.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Mail");
        DefaultMutableTreeNode local = new DefaultMutableTreeNode(ce ? "Local" : "Client");
        DefaultMutableTreeNode remote = new DefaultMutableTreeNode(ce ? "Remote" : "Gateway");
        DefaultMutableTreeNode special = new DefaultMutableTreeNode("Special");
        for (String box : new String[]{"Inbox", "Outbox", "Drafts", "Sent"}) {
            local.add(new DefaultMutableTreeNode(box));
        }
        remote.add(new DefaultMutableTreeNode("Headers"));
        special.add(new DefaultMutableTreeNode("Saved"));
        special.add(new DefaultMutableTreeNode("Trash"));
        root.add(local);
        root.add(remote);
        root.add(special);
        mailTree = new JTree(root);

        // Eight columns and no rows at first. Every cell is read-only, so clicks go to the table's
        // listeners and never open a cell editor.
        headerTable = new JTable(new DefaultTableModel(new Object[]{"*", "Subject", "To", "From", "Date",
            "Size", "Message ID", "Mark"}, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        });
        // Once the user sorts by a column, a view row index no longer matches its model row, so
        // code reading the model must convert the index first.
        headerTable.setAutoCreateRowSorter(true);
        previewText.setEditable(false);

        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(headerTable),
                new JScrollPane(previewText));
        // A weight of 0.5 shares any extra height equally between the header table and the
        // preview.
        right.setResizeWeight(0.5);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mailTree), right);
        add(main, BorderLayout.CENTER);

        JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT));
        msgBox.setEditable(false);
        versionBox.setEditable(false);
        status.add(msgBox);
        status.add(progressBar);
        status.add(serverBox);
        status.add(statusBit3);
        status.add(statusBit6);
        status.add(statusTraffic);
        status.add(statusError);
        status.add(versionBox);
        add(status, BorderLayout.SOUTH);

        // MailTree must listen before MailTable selects the first leaf, so the mailbox is set.
        mailTree.addTreeSelectionListener(new MailTree(this));
        // One MailTable instance takes both mouse clicks and selection changes on the header
        // table.
        MailTable table = new MailTable(this);
        headerTable.addMouseListener(table);
        headerTable.getSelectionModel().addListSelectionListener(table);

        // Each click opens a separate, empty compose window; any number can be open at once.
        composeButton.addActionListener(e -> new CreateMailGUI(this, null, "New").setVisible(true));
        composeMenuItem.addActionListener(e -> new CreateMailGUI(this, null, "New").setVisible(true));
        // Ends the JVM at once; open compose or edit windows are closed without saving.
        exitButton.addActionListener(e -> System.exit(0));
        exitMenuItem.addActionListener(e -> System.exit(0));

        // 1000 by 650 pixels, centred on the screen because no relative component is given.
        setSize(new Dimension(1000, 650));
        setLocationRelativeTo(null);
    }

    private static JLabel lamp(String text) {
        JLabel l = new JLabel(text);
        l.setOpaque(true);
        l.setBackground(Color.GRAY);
        return l;
    }

    public void setStatus(String s) {
        msgBox.setText(s);
    }

    /**
     * Writes the same field as setStatus.
     */
    public void setStatusText(String s) {
        msgBox.setText(s);
    }

    public String getMailbox() {
        return mailbox;
    }

    public void setMailbox(String box) {
        mailbox = box;
    }

    /**
     * Reloads the header table for the folder now shown.
     */
    public void updateTable() {
        // A fresh MailTableUpdate bound to this window is made on each call; none is kept between
        // reloads.
        new net.fenvevex.cmd.client.GUIHandlers.MailTableUpdate(this).updateTable();
    }
}

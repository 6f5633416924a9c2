/*
 * A mail being composed or edited, as the GUI handlers fill it in and Mbox writes it out. To and
 * CC hold comma-separated address lists, parsed when Mbox reads them.
 */
package net.fenvevex.cmd.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Every field starts non-null, with empty strings, an empty attachment list, and the date set when
 * the object is built.
 */
public class Email {

    private String subject = "";
    private String from = "";
    private String to = "";
    private String cc = "";
    private String body = "";
    private Date date = new Date();
    private ArrayList<File> attachments = new ArrayList<>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * The address text is parsed on each call. An empty string gives an empty array, and malformed
     * text throws AddressException to the caller.
     */
    public InternetAddress[] getTo() throws AddressException {
        return InternetAddress.parse(to);
    }

    public void setTo(String to) {
        this.to = to;
    }

    public InternetAddress[] getCC() throws AddressException {
        return InternetAddress.parse(cc);
    }

    public void setCC(String cc) {
        this.cc = cc;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ArrayList<File> getAttachments() {
        return attachments;
    }

    /**
     * Stores the caller's list itself, so getAttachments returns that same list.
     */
    public void setAttachment(ArrayList<File> attachments) {
        this.attachments = attachments;
    }
}

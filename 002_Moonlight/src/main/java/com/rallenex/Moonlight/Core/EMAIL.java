/*
 * Carries one queued e-mail from where it is read to where it is sent. The five text values are
 * fixed at construction; only the connectionFailure flag can change afterwards, and it is false
 * until setConnectionFailure is called.
 */
package com.rallenex.Moonlight.Core;

/**
 * One queued e-mail: its messageQueue id, body, recipients (comma separated), subject and
 * attachment paths (comma separated, "" for none).
 */
public class EMAIL {

    private final String id;
    private final String text;
    private final String address;
    private final String subject;
    private final String attachments;
    private boolean connectionFailure;

    public EMAIL(String id, String text, String address, String subject, String attachments) {
        this.id = id;
        this.text = text;
        this.address = address;
        this.subject = subject;
        // A null attachment list is stored as "", so getAttachments never returns null and callers
        // can test for no attachments without a null check.
        this.attachments = attachments == null ? "" : attachments;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getAddress() {
        return address;
    }

    public String getSubject() {
        return subject;
    }

    public String getAttachments() {
        return attachments;
    }

    public boolean isConnectionFailure() {
        return connectionFailure;
    }

    public void setConnectionFailure(boolean connectionFailure) {
        this.connectionFailure = connectionFailure;
    }
}

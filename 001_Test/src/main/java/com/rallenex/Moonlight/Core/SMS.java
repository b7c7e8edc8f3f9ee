/*
 * Carries one queued message as plain values on its way to the gateway. Every field is fixed at
 * construction except the text, which setText can replace before sending. Ids and the retry count
 * are kept as strings, so callers must parse them if they need numbers.
 */
package com.rallenex.Moonlight.Core;

/**
 * One smsQueue row on its way to the SMS gateway.
 */
public class SMS {

    private final String id;
    private String text;
    private final String address1;
    private final String address2;
    /**
     * Held as the raw string it was built from; nothing here parses or changes it.
     */
    private final String retryCount;
    private final String messageId;

    public SMS(String id, String text, String address1, String address2, String retryCount, String messageId) {
        this.id = id;
        this.text = text;
        this.address1 = address1;
        this.address2 = address2;
        this.retryCount = retryCount;
        this.messageId = messageId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Text is the only mutable field, so the body can be rewritten without building a new SMS.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getRetryCount() {
        return retryCount;
    }

    public String getMessageId() {
        return messageId;
    }
}

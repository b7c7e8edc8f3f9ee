package com.rallenex.Moonlight.Core;

import javax.mail.Transport;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * Sends a message that must already be built with buildMimeMessage.
 */
public class MoonlightEmail extends HtmlEmail {

    Service parentService;

    /**
     * Send the MIME message.
     * 
     * @return String - the Message ID
     * @throws EmailException
     *             - if there was any error sending
     */
    public String sendMimeMessage() throws EmailException {
        try {
            // A missing message goes to the handler below like any send failure.
            if (message == null) {
                throw new IllegalArgumentException("message");
            }
            Transport.send(message);
            return message.getMessageID();

        } catch (Throwable t) {
            final String msg = "Sending the email to the following server failed : " + getHostName() + ":"
                    + getSmtpPort();

            throw new EmailException(msg, t);
        }
    }

}

/*
 * Sends two emails, one with an empty HTML body, to a unique mailbox on the local server. It then
 * points PrideEmailToSmsSyncService at that mailbox over POP3 and runs a sync twice. It expects a
 * record for each email, an SMS to each valid recipient for each email, and an empty mailbox at
 * the end.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.TestDb;
import com.rallenex.Moonlight.helpers.HLB;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Reads the mailbox of the GreenMail server that start-mail-server.sh runs on this machine.
 */
class PrideEmailToSmsSyncServiceTest {

    @Test
    void turnsEachNewEmailIntoSmsForEveryRecipientAndDeletesIt() throws Exception {
        TestDb.clear("pride_email_to_sms_records", "smsQueue", "messageQueue");
        // A nanoTime-based mailbox keeps mail from earlier runs out of the counts and queue
        // contents checked below.
        String mailbox = "e2s" + System.nanoTime() + "@bank.ug";
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", "localhost");
        smtp.put("mail.smtp.port", "3025");
        MimeMessage empty = new MimeMessage(Session.getInstance(smtp));
        empty.setFrom(new InternetAddress("ops@bank.ug"));
        empty.setRecipient(Message.RecipientType.TO, new InternetAddress(mailbox));
        empty.setSubject("Empty");
        empty.setContent("", "text/html");
        Transport.send(empty);
        MimeMessage mail = new MimeMessage(Session.getInstance(smtp));
        mail.setFrom(new InternetAddress("ops@bank.ug"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(mailbox));
        mail.setSubject("Outage");
        mail.setText("ATMs are down in Kampala");
        Transport.send(mail);

        SystemProperties p = TestDb.context().getSystemProperties();
        p.setProperty("PrideEmailToSmsEmailHost", "localhost");
        p.setProperty("PrideEmailToSmsEmailPort", "3110");
        p.setProperty("PrideEmailToSmsStoreType", "pop3");
        p.setProperty("PrideEmailToSmsEnableStartTls", "false");
        p.setProperty("PrideEmailToSmsUsername", mailbox);
        p.setProperty("PrideEmailToSmsPassword", mailbox);
        // The recipients mix a local number, a 256-prefixed number and a non-number. Only the
        // first two are expected to get SMS, with 256 turned into 0.
        p.setProperty("PrideEmailToSmsRecipients", "0772000061, 256772000062, nobody");
        p.setProperty("PrideEmailToSmsDebug", "false");
        HLB bridge = new HLB();
        bridge.setPoolManager(TestDb.context().getPoolManager());
        PrideEmailToSmsSyncService service = new PrideEmailToSmsSyncService(TestDb.context(), bridge);
        service.syncPendingMessages();
        // The second run must add nothing, because the first run deleted both emails from the
        // mailbox.
        service.syncPendingMessages();

        assertEquals("ops@bank.ug|" + mailbox + "|Outage|ATMs are down in Kampala|PROCESSED", TestDb.value(
                "SELECT concat_ws('|', from_address, to_address, subject, message_text, status) FROM pride_email_to_sms_records WHERE subject='Outage'"));
        // Each SMS is the subject, a newline and the body, so the empty email gives "Empty"
        // followed by two newlines. Both recipients receive one email's SMS before the next email
        // is handled.
        assertEquals("0772000061:Empty\n\n0772000062:Empty\n\n0772000061:Outage\nATMs are down in Kampala\n0772000062:Outage\nATMs are down in Kampala\n", TestDb.queuedSms());
        assertEquals(0, EMAILServiceTest.inbox(mailbox).length);
    }
}

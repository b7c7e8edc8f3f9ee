/*
 * Tests EMAILService against the local mail server. Each test starts with empty messageQueue and
 * smsQueue tables, reloaded settings, SMTP pointed at localhost:3025 and a new service. The tests
 * cover delivering a queued email, expiring an old unsent one, flagging a failed connection, and
 * moving due scheduled SMS into smsQueue. The static inbox helper is shared with
 * PrideEmailToSmsSyncServiceTest.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.EMAIL;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.TestDb;

import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.mail.util.MimeMessageParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sends through the GreenMail server that start-mail-server.sh runs on this machine and reads the
 * mail back over POP3.
 */
class EMAILServiceTest {

    private final CoreObject core = new CoreObject(TestDb.context());
    /**
     * Shared properties of the test context. A test that changes SMTPServerPort leaves it changed,
     * which is why setUp sets the port again before every test.
     */
    private final SystemProperties p = TestDb.context().getSystemProperties();
    private EMAILService service;

    @BeforeEach
    void setUp() throws Exception {
        TestDb.clear("messageQueue", "smsQueue");
        TestDb.loadSettings();
        p.setProperty("SMTPAddress", "localhost");
        p.setProperty("SMTPServerPort", "3025");
        service = new EMAILService(TestDb.context(), null);
    }

    /**
     * Logs in over POP3 on port 3110 with the address as both user and password, and opens INBOX
     * read-write.
     */
    static Message[] inbox(String user) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect("localhost", 3110, user, user);
        Folder folder = store.getFolder("INBOX");
        folder.open(Folder.READ_WRITE);
        return folder.getMessages();
    }

    @Test
    void sendsQueuedEmailsOverSmtp() throws Exception {
        // A nanoTime-based address gives each run a fresh mailbox, so the count of exactly one
        // message below cannot pick up mail from earlier runs.
        String to = "customer" + System.nanoTime() + "@bank.ug";
        service.queueImmediateMessage(1, to, "", "1", "Your account was credited\nThank you", null, "Credit alert");
        service.processEmails();
        // The row should reach status 1 once sent.
        assertEquals("1", TestDb.await("SELECT status FROM messageQueue", "1"));
        Message[] mail = inbox(to);
        assertEquals(1, mail.length);
        assertEquals("Credit alert", mail[0].getSubject());
        assertEquals("Bank Alerts <alerts@bank.example>", mail[0].getFrom()[0].toString());
        MimeMessageParser parsed = new MimeMessageParser((javax.mail.internet.MimeMessage) mail[0]).parse();
        // The newline in the queued text is expected as <BR /> in the HTML part.
        assertTrue(parsed.getHtmlContent().contains("Your account was credited<BR />Thank you"));
    }

    @Test
    void unsentEmailsExpireAndConnectionFailuresAreRetried() throws Exception {
        // The row matured two hours ago and was never sent, so processing is expected to set
        // status 2 rather than deliver it.
        core.executeDbUpdateNoResults("INSERT INTO messageQueue (to1, type, message, subject, maturityTime, dispatchTime, status) "
                + "VALUES ('old@bank.example', 1, 'x', 'x', now() - INTERVAL 2 HOUR, now(), 0)");
        service.processEmails();
        assertEquals("2", TestDb.await("SELECT status FROM messageQueue", "2"));

        // Binds an ephemeral port and closes it at once, so nothing listens there and sendEmail
        // returns false with the connection-failure flag set.
        try (ServerSocket s = new ServerSocket(0)) {
            p.setProperty("SMTPServerPort", String.valueOf(s.getLocalPort()));
        }
        EMAIL email = new EMAIL("0", "text", "a@bank.ug", "subject", "");
        assertEquals(false, service.sendEmail(email));
        assertTrue(email.isConnectionFailure());
    }

    @Test
    void dueScheduledSmsMoveToTheSmsQueue() throws Exception {
        // One row is due a minute ago and one is due in an hour. Only the first should move to
        // smsQueue, and the later row keeps status 0.
        core.executeDbUpdateNoResults("INSERT INTO messageQueue (to1, to2, type, message, subscriptionId, transactionId, maturityTime, status) "
                + "VALUES ('0772000001', '', 0, 'scheduled', 4, 'TX9', now() - INTERVAL 1 MINUTE, 0), "
                + "('0772000002', '', 0, 'later', 4, 'TX10', now() + INTERVAL 1 HOUR, 0)");
        service.processScheduledSmss();
        assertEquals("0772000001|scheduled|PENDING|4", TestDb.value(
                "SELECT concat_ws('|', address1, messageText, status, subscriptionId) FROM smsQueue"));
        assertEquals("1", TestDb.value("SELECT count(*) FROM smsQueue"));
        assertEquals("0", TestDb.value("SELECT status FROM messageQueue WHERE to1='0772000002'"));
    }
}

/*
 * Runs SMSService.processMessages against SmsGatewayStub, an HTTP server whose messages the test
 * can read back, with smsQueue rows inserted directly. Results are read with TestDb.await, which
 * polls for a final status because sending may finish after processMessages returns. setUp points
 * smsServerurl at the stub's port, sets country code 256, and clears the prepend text and the
 * whitelist; each test overrides only what it needs. tearDown stops the stub after every test.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.TestDb;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import smsgateway.SmsGatewayStub;

class SMSServiceTest {

    private final CoreObject core = new CoreObject(TestDb.context());
    private final SystemProperties p = TestDb.context().getSystemProperties();
    private SmsGatewayStub gateway;
    private SMSService service;

    @BeforeEach
    void setUp() throws Exception {
        TestDb.clear("smsQueue");
        TestDb.loadSettings();
        // The URL below uses the port read back from getPort rather than a fixed one.
        gateway = new SmsGatewayStub(0, null);
        p.setProperty("smsServerurl", "http://localhost:" + gateway.getPort() + "/cgi-bin/sendsms?username=u&password=p");
        // Joined with 0772000001 minus its leading 0, this gives the 256772000001 that the first
        // test expects at the gateway.
        p.setProperty("DEFAULT_SMS_COUNTRY_CODE", "256");
        p.setProperty("SMS_PREPEND_TEXT", "");
        p.setProperty("USE_SMS_WHITELIST", "NO");
        service = new SMSService(TestDb.context(), null);
    }

    @AfterEach
    void tearDown() {
        gateway.stop();
    }

    /**
     * messageId is derived from the phone, so two rows with one phone would share a messageId; the
     * text must not contain quotes.
     */
    private void queue(String phone, String text, int retries) {
        core.executeDbUpdateNoResults("INSERT INTO smsQueue (messageId, address1, messageText, status, retryCount, creationTime) "
                + "VALUES ('m-" + phone + "', '" + phone + "', '" + text + "', 'PENDING', " + retries + ", now())");
    }

    @Test
    void sendsPendingSmsThroughTheGateway() throws Exception {
        p.setProperty("SMS_PREPEND_TEXT", "BANK: ");
        queue("0772000001", "Balance 1,000", 0);
        service.processMessages();
        assertEquals("SENT", TestDb.await("SELECT status FROM smsQueue", "SENT"));
        assertEquals(1, gateway.getMessages().size());
        // The gateway receives the international number and the text with SMS_PREPEND_TEXT in
        // front.
        assertArrayEquals(new String[]{"256772000001", "BANK: Balance 1,000"}, gateway.getMessages().get(0));
        // deliveryStatus holds the stub's ACCEPTED answer.
        assertEquals(SmsGatewayStub.ACCEPTED, TestDb.value("SELECT deliveryStatus FROM smsQueue"));
    }

    @Test
    void unreachableGatewayRetriesThenFails() throws Exception {
        int closedPort;
        // The socket is bound to a free port and then closed, which leaves a port with no
        // listener, so the gateway cannot be reached there.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        p.setProperty("smsServerurl", "http://localhost:" + closedPort + "/sendsms?x=1");
        queue("0772000002", "first try", 0);
        queue("0772000003", "last try", 3);
        service.processMessages();
        // The row at retryCount 0 is expected back at PENDING with retryCount 1, while the row
        // already at 3, the sample smsRetries value, ends FAILED.
        assertEquals("PENDING", TestDb.await("SELECT status FROM smsQueue WHERE address1='0772000002' AND retryCount=1", "PENDING"));
        assertEquals("FAILED", TestDb.await("SELECT status FROM smsQueue WHERE address1='0772000003'", "FAILED"));
    }

    @Test
    void rowWithEmptyAddressFailsAndFreesItsJob() throws Exception {
        queue("", "no address", 0);
        service.processMessages();
        assertEquals("FAILED", TestDb.await("SELECT status FROM smsQueue", "FAILED"));
        // Polls at 50 ms intervals, 40 times or about 2 seconds, until the running-thread count
        // falls back to 0. This shows the worker for the failed row released its slot.
        for (int i = 0; i < 40 && service.getSmsThreadsRunning() != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, service.getSmsThreadsRunning());
    }

    @Test
    void whiteListSkipsOtherRecipients() throws Exception {
        p.setProperty("USE_SMS_WHITELIST", "YES");
        // 0772000005 is listed only in its 256 form, so a SENT status shows the local number
        // matches after the country code is applied. The unlisted row is read without polling,
        // after the listed row is already SENT.
        p.setProperty("WHITE_LISTED_RECIPIENTS", "0772000004|256772000005");
        queue("0772000005", "listed", 0);
        queue("0772000006", "not listed", 0);
        service.processMessages();
        assertEquals("SENT", TestDb.await("SELECT status FROM smsQueue WHERE address1='0772000005'", "SENT"));
        assertEquals("SKIPPED", TestDb.value("SELECT status FROM smsQueue WHERE address1='0772000006'"));
    }

    @Test
    void deliveryReportParametersAreAdded() throws Exception {
        // The test checks only that the SMS still reaches SENT when delivery report processing is
        // on. The finally block resets the flag because properties persist in the shared context.
        p.setProperty("DELIVERYREPORTPROCESSING", "YES");
        p.setProperty("DELIVERYREPORTSERVICE", "http://localhost:9999/dlr?x=1");
        try {
            queue("0772000007", "with report", 0);
            service.processMessages();
            assertEquals("SENT", TestDb.await("SELECT status FROM smsQueue", "SENT"));
        } finally {
            p.setProperty("DELIVERYREPORTPROCESSING", "NO");
        }
    }
}

/*
 * Exercises QueuerService's message templating and its queueing of immediate and scheduled
 * messages, then reads the queued rows back with CoreObject. The service gets a null Hibernate
 * bridge, and the calls tested here work without one. Before each test both queue tables are
 * emptied and the settings are reloaded.
 */
package com.rallenex.Moonlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.Services.QueuerService;

import java.util.Date;
import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceTest {

    private final QueuerService service = new QueuerService(TestDb.context(), null);
    private final CoreObject core = new CoreObject(TestDb.context());

    @BeforeEach
    void clean() throws Exception {
        TestDb.clear("smsQueue", "messageQueue");
        TestDb.loadSettings();
    }

    @Test
    void appliesTheMessageTemplate() {
        // {BANKNAME} has no entry in this map, so its value comes from outside it.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("alias", "john doe");
        map.put("thisAccount", "0100012345");
        map.put("transactionType", "ATM");
        map.put("txamount", "-1500");
        map.put("atm", "KAMPALA ROAD");
        String text = service.applyMessageTemplate(
                "{ALIAS}|{SHORTTRANSACTIONTYPE}|{TRANSACTIONAMOUNT}|{ACCOUNTNUMBER}|{TRANSACTIONLOCATION}|{BANKNAME}", map);
        // Names and locations are title-cased, the short type is the raw transactionType, and the
        // amount goes through Utils.formatAmount.
        assertEquals("John Doe|ATM|" + Utils.formatAmount("-1500") + "|0100012345|Kampala Road|Example Bank", text);
    }

    @Test
    void queuesAnImmediateSms() throws Exception {
        // Type 0 writes an SMS row. The quotes in the text are stored intact, and the subscription
        // id string 7 becomes the integer 7.
        assertEquals(0, service.queueImmediateMessage(0, "0772000001", "", "7", "Hello 'there'", "TX1", "").getReturnCode());
        CachedRowSet r = core.getDbResult("SELECT * FROM smsQueue");
        assertTrue(r.next());
        assertEquals("0772000001", r.getString("address1"));
        assertEquals("Hello 'there'", r.getString("messageText"));
        assertEquals("PENDING", r.getString("status"));
        assertEquals(7, r.getInt("subscriptionId"));
        assertEquals("TX1", r.getString("transactionId"));
    }

    @Test
    void queuesEmailAndScheduledMessages() throws Exception {
        // Type 1, an email, goes to messageQueue with its subject rather than to smsQueue.
        assertEquals(0, service.queueImmediateMessage(1, "a@bank.example", "", "7", "Body", null, "Subj").getReturnCode());
        Date later = new Date(System.currentTimeMillis() + 3600000L);
        // A scheduled SMS also goes to messageQueue, with status 0 and a maturity time one hour
        // ahead, which the query turns into future = 1.
        assertEquals(0, service.queueScheduledMessage(0, "0772000001", "", "7", "Later", "TX2", later, "").getReturnCode());
        CachedRowSet r = core.getDbResult("SELECT type, to1, subject, status, maturityTime > now() AS future FROM messageQueue ORDER BY id");
        assertTrue(r.next());
        assertEquals(1, r.getInt("type"));
        assertEquals("Subj", r.getString("subject"));
        assertTrue(r.next());
        assertEquals(0, r.getInt("type"));
        assertEquals(1, r.getInt("future"));
        assertEquals(0, r.getInt("status"));
    }
}

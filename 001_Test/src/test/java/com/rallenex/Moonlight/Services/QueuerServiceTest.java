/*
 * Runs QueuerService.ProcessTransactions against the test database: each test inserts rows into
 * currentTransactions, runs the service, then reads smsQueue, messageQueue, subscriptions and
 * equinoxChargeUpdate to see which alerts were queued and how each row was marked. setUp clears
 * those tables and reloads the settings. It sets BlackListedInstructionList to LEDGER FEE and
 * subscribes account 0100001 with email on, a monthly SMS quota of 5 and minimums of 100, so every
 * test starts from one known subscriber. The context is the one shared TestDb context, so any
 * property a test sets stays set for later tests.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.TestDb;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QueuerServiceTest {

    /**
     * Used only for setup SQL; the service under test opens its own access through the same shared
     * context.
     */
    private final CoreObject core = new CoreObject(TestDb.context());
    private QueuerService service;

    @BeforeEach
    void setUp() throws Exception {
        // Counts such as count(*) from smsQueue are asserted exactly, so rows left by an earlier
        // test would break them.
        TestDb.clear("currentTransactions", "subscriptions", "smsQueue", "messageQueue", "equinoxChargeUpdate");
        TestDb.loadSettings();
        // The second test depends on this: its MONTHLY LEDGER FEE transaction must produce no SMS.
        TestDb.context().getSystemProperties().setProperty("BlackListedInstructionList", "LEDGER FEE");
        service = new QueuerService(TestDb.context(), null);
        // The UPDATE after this call has no WHERE clause, so it changes every subscriptions row,
        // and after the clear those are only the rows this procedure call made.
        core.executeDbUpdateNoResults("CALL AccountAutoSub('0100001', 'JOHN DOE', 'john', '0772000001')");
        core.executeDbUpdateNoResults("UPDATE subscriptions SET email1='john@bank.ug', sendemail=1, monthlySmsQuota=5, "
                + "atmminimum=100, othersdrminimum=100, otherscrminimum=100");
    }

    /**
     * The SQL is built by concatenation, so no argument may contain a quote. The reference is R
     * followed by System.nanoTime(), which makes the references of one test differ; balance,
     * branch and txtime are fixed, and the first test expects that txtime back in day-month-year
     * form.
     */
    private void transaction(String account, String amount, String type, String instruction) {
        core.executeDbUpdateNoResults("INSERT INTO currentTransactions (account, reference, instruction, balance, txamount, atm, "
                + "txtime, transactionType) VALUES ('" + account + "', 'R" + System.nanoTime() + "', '" + instruction + "', 5000, "
                + amount + ", 'MAIN BRANCH', '2026-01-02 10:30:00.0', '" + type + "')");
    }

    @Test
    void alertsASubscribedAccountBySmsAndEmail() throws Exception {
        // With email and SMS both on and -2500 well past the minimums of 100, the test expects
        // both an SMS and an email.
        transaction("0100001", "-2500", "ATM", "CASH WITHDRAWAL");
        service.ProcessTransactions();
        assertEquals("0772000001|PENDING", TestDb.value("SELECT concat_ws('|', address1, status) FROM smsQueue"));
        String sms = TestDb.value("SELECT messageText FROM smsQueue");
        // The amount keeps its sign and gains a thousands separator, and the subscriber appears as
        // John.
        assertTrue(sms.startsWith("Dear John, ATM transaction of -2,500"), sms);
        assertTrue(sms.contains("A/C 0100001 at 02-01-2026 10:30"), sms);
        assertEquals("john@bank.ug|1|ATM Transaction against your account", TestDb.value(
                "SELECT concat_ws('|', to1, type, subject) FROM messageQueue"));
        // A fully handled row is flagged processed, SMS-qualified and email-qualified, and
        // receives a 32-character transactionId.
        assertEquals("1|1|1", TestDb.value("SELECT concat_ws('|', processed, smsQualified, emailQualified) FROM currentTransactions"));
        assertTrue(TestDb.value("SELECT transactionId FROM currentTransactions").length() == 32);
        assertEquals("1", TestDb.value("SELECT monthlySmsCount FROM subscriptions"));
        assertEquals("1", TestDb.value("SELECT chargePoints FROM equinoxChargeUpdate WHERE account='0100001'"));
    }

    @Test
    void skipsUnsubscribedBlacklistedAndSmallTransactions() throws Exception {
        // Email is off, so only SMS matters. Account 0999999 has no subscription, the second row's
        // instruction contains LEDGER FEE, and the third row's amount of 50 is under the minimum
        // of 100. No SMS is expected, yet a sum of 3 shows that all three rows are still marked
        // processed.
        core.executeDbUpdateNoResults("UPDATE subscriptions SET sendemail=0");
        transaction("0999999", "-2500", "Teller", "CASH");
        transaction("0100001", "-2500", "Teller", "MONTHLY LEDGER FEE");
        transaction("0100001", "50", "Teller", "SMALL DEPOSIT");
        service.ProcessTransactions();
        assertEquals("0", TestDb.value("SELECT count(*) FROM smsQueue"));
        assertEquals("3", TestDb.value("SELECT sum(processed) FROM currentTransactions"));
    }

    @Test
    void schedulesOutsideTheSendWindowAndWarnsWhenTheQuotaIsUsedUp() throws Exception {
        // A quota of 1 and a window opening an hour from now mean the first SMS is expected in
        // messageQueue as type 0, held back by maturityTime, rather than in smsQueue. The
        // 50-minute bound leaves slack under that hour. The second transaction finds the quota
        // used up, so a warning is queued in its place, which gives two messageQueue rows in
        // total.
        core.executeDbUpdateNoResults("UPDATE subscriptions SET sendemail=0, monthlySmsQuota=1, sendSmsFrom=TIME(NOW() + INTERVAL 1 HOUR), "
                + "sendSmsTo=TIME(NOW() + INTERVAL 2 HOUR)");
        transaction("0100001", "-2500", "Teller", "CASH");
        transaction("0100001", "-3500", "Teller", "CASH");
        service.ProcessTransactions();
        assertEquals("0", TestDb.value("SELECT count(*) FROM smsQueue"));
        assertEquals("1", TestDb.value("SELECT count(*) FROM messageQueue WHERE type=0 AND maturityTime > now() + INTERVAL 50 MINUTE"));
        assertEquals("1", TestDb.value("SELECT count(*) FROM messageQueue WHERE message LIKE '%used up all your 1 SMS%'"));
        assertEquals("2", TestDb.value("SELECT count(*) FROM messageQueue"));
        assertEquals("2", TestDb.value("SELECT sum(processed) FROM currentTransactions"));
    }

    @Test
    void sendsAtOnceInsideAWindowThatRunsPastMidnight() throws Exception {
        // From two hours ahead round to one hour ahead the next day: now lies in the part that
        // began the day before.
        core.executeDbUpdateNoResults("UPDATE subscriptions SET sendemail=0, sendSmsFrom=TIME(NOW() + INTERVAL 2 HOUR), "
                + "sendSmsTo=TIME(NOW() + INTERVAL 1 HOUR)");
        transaction("0100001", "-2500", "Teller", "CASH");
        service.ProcessTransactions();
        // One row already in smsQueue shows the SMS went out at once rather than being scheduled
        // in messageQueue.
        assertEquals("1", TestDb.value("SELECT count(*) FROM smsQueue"));
    }

    @Test
    void aFailedSmsStepLeavesTheRowButQueuesItsEmailOnce() throws Exception {
        // In this test, language 99 is what makes the SMS step fail.
        core.executeDbUpdateNoResults("UPDATE subscriptions SET `language`=99");
        transaction("0100001", "-2500", "ATM", "CASH WITHDRAWAL");
        service.ProcessTransactions();
        // The second run retries the unprocessed row. It must not queue the email again: one type
        // 1 message remains, and the row ends with processed 0 and emailQualified 1.
        service.ProcessTransactions();
        assertEquals("1", TestDb.value("SELECT count(*) FROM messageQueue WHERE type=1"));
        assertEquals("0|1", TestDb.value("SELECT concat_ws('|', processed, emailQualified) FROM currentTransactions"));
    }
}

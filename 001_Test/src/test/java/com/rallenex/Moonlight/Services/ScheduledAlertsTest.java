/*
 * Runs three scheduled-alert services against the test database. MaturedMessagesService handles
 * one-off and repeating customMessages, LoanRepaymentService handles loanTransactions reminders,
 * and BirthdayAlertsService handles customer_birthdays plus a row passed in directly. Each test
 * inserts source rows, runs a service, and reads results through TestDb.queuedSms. That helper
 * merges smsQueue with the type 0 rows of messageQueue, so an SMS counts whether it was sent at
 * once or scheduled. Where a service runs twice, the unchanged output shows that handled rows are
 * not sent again.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.TestDb;

import java.util.Calendar;

import javax.sql.rowset.CachedRowSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Matured custom messages, loan reminders and birthday greetings.
 */
class ScheduledAlertsTest {

    private final CoreObject core = new CoreObject(TestDb.context());

    @BeforeEach
    void setUp() throws Exception {
        // Emptying every source and output table keeps the exact string comparisons of queuedSms
        // valid.
        TestDb.clear("customMessages", "loanTransactions", "customer_birthdays", "smsQueue", "messageQueue");
        TestDb.loadSettings();
    }

    @Test
    void maturedOneOffMessageGoesToEveryRecipientOnce() throws Exception {
        // The Java \\n reaches MySQL as \n, which it reads as a newline, so receipientAccounts
        // holds three lines. The test expects the not a phone line to be dropped. Indicator O with
        // a scheduleDate a minute in the past makes the message due.
        core.executeDbUpdateNoResults("INSERT INTO customMessages (smsText, receipientAccounts, scheduleIndicator, scheduleDate) "
                + "VALUES ('Branch closed Monday', '0772000001\\n0772000002\\nnot a phone', 'O', now() - INTERVAL 1 MINUTE)");
        MaturedMessagesService service = new MaturedMessagesService(TestDb.context(), null);
        service.processMaturedMessages();
        // The second call must queue nothing new; the message ends with active 0 and processed 1.
        service.processMaturedMessages();
        assertEquals("0772000001:Branch closed Monday\n0772000002:Branch closed Monday\n", TestDb.queuedSms());
        assertEquals("PENDING", TestDb.value("SELECT DISTINCT status FROM smsQueue"));
        assertEquals("0|1", TestDb.value("SELECT concat_ws('|', active, processed) FROM customMessages"));
    }

    @Test
    void repeatingMessageIsSentOnItsDayAndMovesToTheNextSendTime() throws Exception {
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1 and turning
        // 0 into 7 gives Monday 1 through Sunday 7; for example Wednesday is 4, which becomes 3.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 == 0 ? 7
                : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        // Both messages are due now, with send times that span the whole day; the second lists a
        // day other than today in okDays (1 when today is 7, otherwise 7).
        core.executeDbUpdateNoResults("INSERT INTO customMessages (smsText, receipientAccounts, scheduleIndicator, sendTimes, okDays, "
                + "nextRepeatProcessTime) VALUES ('Daily tip', '0772000003', 'R', '00:00:00,23:59:59', '" + today + "', now()), "
                + "('Not today', '0772000004', 'R', '00:00:00,23:59:59', '" + ("7".equals(today) ? "1" : "7") + "', now())");
        new MaturedMessagesService(TestDb.context(), null).processRepeatedMessages();
        assertEquals("0772000003:Daily tip\n", TestDb.queuedSms());
        String next = TestDb.value("SELECT nextRepeatProcessTime FROM customMessages WHERE smsText='Daily tip'");
        // After sending, nextRepeatProcessTime moves to today at 23:59:59, the later of the two
        // send times, while the message not due today is pushed past now.
        assertTrue(next.startsWith(Utils.currentDate("yyyy-MM-dd") + " 23:59:59"), next);
        assertTrue(TestDb.value("SELECT nextRepeatProcessTime > now() FROM customMessages WHERE smsText='Not today'").equals("1"));
    }

    @Test
    void loanRemindersUseTheirTemplateAndStaleOnesExpire() throws Exception {
        // L1 is due in 3 days and L2 is 3 days overdue, so each should produce an SMS. L3 and L4
        // have a due date of yesterday under types TODAY and PRIOR, so no SMS is expected for
        // them, yet all four rows end processed for a sum of 4.
        core.executeDbUpdateNoResults("INSERT INTO loanTransactions (account, alertType, amount, phone, name, alias, entryDate, dueDate) VALUES "
                + "('L1', 'PRIOR', '150000', '0772000005', 'JANE DOE', 'jane', now(), CURDATE() + INTERVAL 3 DAY), "
                + "('L2', 'ARREAR', '90000', '0772000006', 'JOHN DOE', 'john', now(), CURDATE() - INTERVAL 3 DAY), "
                + "('L3', 'TODAY', '1000', '0772000007', 'OLD ROW', 'old', now(), CURDATE() - INTERVAL 1 DAY), "
                + "('L4', 'PRIOR', '1000', '0772000008', 'OLD ROW', 'old', now(), CURDATE() - INTERVAL 1 DAY)");
        new LoanRepaymentService(TestDb.context(), null).processLoanReminders();
        String sms = TestDb.queuedSms();
        // Each alert type has its own wording, and the alias appears capitalised.
        assertTrue(sms.contains("0772000005:Dear Jane, your loan repayment of 150000 is due on "), sms);
        assertTrue(sms.contains("0772000006:Dear John, your loan repayment of 90000 due on "), sms);
        assertTrue(sms.contains("is in arrears"), sms);
        assertEquals(2, sms.split("\n").length);
        assertEquals("4", TestDb.value("SELECT sum(processed) FROM loanTransactions"));
    }

    @Test
    void birthdayGreetingIsSentOnceAYear() throws Exception {
        // B1 was born exactly 30 years ago today and B2 a day earlier, so only B1 has a birthday
        // today.
        core.executeDbUpdateNoResults("INSERT INTO customer_birthdays (account, customer_name, phone1, date_of_birth) VALUES "
                + "('B1', 'MARY JANE', '0772000009', CURDATE() - INTERVAL 30 YEAR), "
                + "('B2', 'NOT TODAY', '0772000010', CURDATE() - INTERVAL 30 YEAR - INTERVAL 1 DAY)");
        BirthdayAlertsService service = new BirthdayAlertsService(TestDb.context(), null);
        service.processBirthdays();
        // The second run must not send the greeting again.
        service.processBirthdays();
        String sms = TestDb.queuedSms();
        assertTrue(sms.startsWith("0772000009:HAPPY BIRTHDAY!\nDear Mary Jane,"), sms);
        assertTrue(sms.contains("Example Bank"), sms);
        // Splitting on 0772 gives one more piece than there are matches, so 1 here means exactly
        // one SMS across both runs.
        assertEquals(1, sms.split("0772").length - 1);
    }

    @Test
    void birthdayFromEquinoxIsQueued() throws Exception {
        // {ALIAS} and {BANKNAME} are placeholders in the template. The finally block removes the
        // template so the shared properties return to their loaded state.
        TestDb.context().getSystemProperties().setProperty("BIRTHDAYSMSTEMPLATE", "Happy birthday {ALIAS} from {BANKNAME}");
        try {
            // A SELECT of literals yields a one-row CachedRowSet with the CouponNo, CustomerName
            // and PhoneNo columns; next() puts the cursor on that row before it is passed in.
            CachedRowSet row = core.getDbResult("SELECT 3333333 CouponNo, 'PETER PAN' CustomerName, '256772000011' PhoneNo");
            row.next();
            new BirthdayAlertsService(TestDb.context(), null).processBirthdayFromEquinoxData(row);
            // The 256-prefixed PhoneNo is expected to be queued as 0772000011.
            assertEquals("0772000011:Happy birthday Peter from Example Bank\n", TestDb.queuedSms());
        } finally {
            TestDb.context().getSystemProperties().remove("BIRTHDAYSMSTEMPLATE");
        }
    }
}

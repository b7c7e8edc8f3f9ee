/*
 * Runs VisionFundIntegration, which reads from the consolidated H2 database in SQL Server mode at
 * StandInDb.SQLSERVER and writes into the main test database. setUp clears both sides, turns
 * SyncHistoricalTransactions off, and seeds branch 101, whose name has a trailing space, plus
 * customers C100 and C200. Each test calls the sync methods that import into currentTransactions,
 * subscriptions or loanTransactions. It then calls the matching process method and checks the SMS
 * it queues.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.StandInDb;
import com.rallenex.Moonlight.TestDb;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * VisionFund's core system on the SQL Server stand-in.
 */
class VisionFundIntegrationTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.clear("currentTransactions", "subscriptions", "smsQueue", "messageQueue", "loanTransactions");
        TestDb.loadSettings();
        TestDb.context().getSystemProperties().setProperty("SyncHistoricalTransactions", "NO");
        StandInDb.execute(StandInDb.SQLSERVER, "DELETE FROM company", "DELETE FROM customer", "DELETE FROM memtrans",
                "DELETE FROM loanhist", "DELETE FROM loans",
                "INSERT INTO company VALUES ('101', 'KAMPALA ROAD ')",
                "INSERT INTO customer VALUES ('101', 'C100', 'JANE DOE', '0772000101'), ('101', 'C200', 'JOHN DOE', '0772000102')");
    }

    @Test
    void importsTodaysMemberTransactionsAndAlertsThem() throws Exception {
        StandInDb.execute(StandInDb.SQLSERVER, "INSERT INTO memtrans VALUES "
                + "('101', '200', 'C100', 'T0001A', 50000, CURRENT_DATE, CURRENT_DATE), "
                + "('101', '200', 'C100', 'T0002J', 9000, CURRENT_DATE, CURRENT_DATE), "
                + "('101', '200', 'C100', 'T0003A', 7000, CURRENT_DATE - 1, CURRENT_DATE - 1)");
        VisionFundIntegration vf = new VisionFundIntegration(TestDb.context(), null);
        vf.syncBranches();
        // syncBranches stores the branch name with its trailing space trimmed.
        assertEquals("KAMPALA ROAD", TestDb.context().getSystemProperties().getBranches().get("101"));
        assertTrue(vf.syncTransactions());
        // Of the three memtrans rows only T0001A is imported, because T0003A is dated yesterday
        // and T0002J is left out too. The account joins branch, GL and customer number as
        // 101200C100, and atm holds the branch name.
        assertEquals("101200C100|50000|T0001A|Savings Deposit|KAMPALA ROAD", TestDb.value(
                "SELECT group_concat(concat_ws('|', account, txamount, reference, transactionType, atm)) FROM currentTransactions"));
        // Importing the transaction also creates a subscription that carries the customer's name
        // and phone.
        assertEquals("JANE DOE|0772000101", TestDb.value("SELECT concat_ws('|', name, phone1) FROM subscriptions"));

        vf.processTransactions();
        String sms = TestDb.queuedSms();
        assertTrue(sms.startsWith("0772000101:Dear Jane, "), sms);
        assertEquals("1", TestDb.value("SELECT processed FROM currentTransactions"));
    }

    @Test
    void importsAndSendsLoanRepaymentAndDueReminders() throws Exception {
        // C100 has a repayment row with negative amounts; C200 has a due row two days ahead, and
        // the loans row marks L2 as not fully paid.
        StandInDb.execute(StandInDb.SQLSERVER, "INSERT INTO loanhist VALUES "
                + "('101', '300', 'C100', 1, 'L1', 'LP', CURRENT_DATE, -20000, -5000, 0), "
                + "('101', '300', 'C200', 1, 'L2', 'LD', CURRENT_DATE + 2, 30000, 6000, 0)",
                "INSERT INTO loans (branch, gl_no, ac_no, cycle, trx_no, full_paid) VALUES ('101', '300', 'C200', 1, 'L2', 0)");
        VisionFundIntegration vf = new VisionFundIntegration(TestDb.context(), null);
        assertTrue(vf.syncLoanRepayments());
        assertTrue(vf.syncLoanTransactions());
        // C200's reminder is PRIOR for 36000.00, the sum of 30000 and 6000.
        assertEquals("PRIOR|36000.00|0772000102", TestDb.value("SELECT concat_ws('|', alertType, amount, phone) FROM loanTransactions"));
        vf.processLoanReminders();
        String sms = TestDb.queuedSms();
        assertTrue(sms.contains("0772000102:Dear John, your loan repayment of "), sms);
        // A minimum of 1 means every imported loan row was marked processed.
        assertEquals("1", TestDb.value("SELECT min(processed) FROM loanTransactions"));
    }

    @Test
    void remindsLoansInArrearsOnTheirDayAndExpiringLoansAfterAMissedDay() throws Exception {
        String today = java.time.LocalDate.now().toString();
        // The run-date files sit in the working directory. The monthly arrears date is set to
        // today so that job runs now, and the daily expiring date is set two days back.
        java.nio.file.Files.writeString(java.nio.file.Paths.get("vf.monthly.arrears.nextrundate"), today);
        // a day the service missed
        java.nio.file.Files.writeString(java.nio.file.Paths.get("vf.daily.expiring.nextrundate"), java.time.LocalDate.now().minusDays(2).toString());
        // C100 has an installment due today and a loan age of 40 days; C200 has loan L9 ending in
        // 30 days.
        StandInDb.execute(StandInDb.SQLSERVER, "DELETE FROM my_installment", "DELETE FROM my_installment_1", "DELETE FROM loan_age",
                "DELETE FROM woff_loans",
                "INSERT INTO my_installment VALUES ('101', '300', 'C100', 1, CURRENT_DATE, 1000)",
                "INSERT INTO my_installment_1 VALUES ('101', '300', 'C100', 1, CURRENT_DATE - 90, 0, 'O1', 5000, CURRENT_DATE)",
                "INSERT INTO loan_age VALUES ('101', '300', 'C100', 1, 40)",
                "INSERT INTO loans VALUES ('101', '300', 'C200', 2, 'L9', 'IND', 100000, CURRENT_DATE - 300, CURRENT_DATE + 30, 'O1', 0)",
                "INSERT INTO loanhist VALUES ('101', '300', 'C200', 2, 'L9', 'LD', CURRENT_DATE, 3000, 500, 0)");
        VisionFundIntegration service = new VisionFundIntegration(TestDb.context(), null);
        assertTrue(service.syncMonthlyLoanArrearsTransactions());
        assertEquals("MON_ARREAR|0772000101", TestDb.value("SELECT concat_ws('|', alertType, phone) FROM loanTransactions"));
        assertTrue(service.syncExpiringLoans());
        // The expiring-loan SMS is already queued by syncExpiringLoans. The arrears reminder for
        // C100 only appears once processLoanReminders runs.
        assertTrue(TestDb.queuedSms().startsWith("0772000102:"), TestDb.queuedSms());
        service.processLoanReminders();
        assertTrue(TestDb.queuedSms().contains("0772000101:"), TestDb.queuedSms());
    }
}

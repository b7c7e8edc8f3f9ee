/*
 * Tests PrideAMLService and the PrideUpdateAmlAggregates utility. setUp clears the AML and queue
 * tables, reloads settings, builds the HLB bridge on the context's pool manager, and inserts six
 * rules that share the same recipient lists. Each test seeds transaction history for one account,
 * runs the processing, and checks the account summary, the recorded violations, and the email and
 * SMS notifications.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.TestDb;
import com.rallenex.Moonlight.helpers.HLB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PrideAMLServiceTest {

    private final CoreObject core = new CoreObject(TestDb.context());
    private HLB bridge;

    @BeforeEach
    void setUp() throws Exception {
        TestDb.clear("pride_aml_tx_history", "pride_aml_account_info", "pride_aml_rules", "pride_aml_rule_violations",
                "messageQueue", "smsQueue");
        TestDb.loadSettings();
        bridge = new HLB();
        bridge.setPoolManager(TestDb.context().getPoolManager());
        // The suffix closes each rule tuple. The email list contains one invalid address, and the
        // phones are separated by a space.
        String recipients = ", 'aml@bank.ug, not-an-email', '0772000051 0772000052')";
        core.executeDbUpdateNoResults("INSERT INTO pride_aml_rules (rule_key, rule_description, amount_setting, "
                + "transaction_count_setting, violation_recipient_emails, violation_recipient_phones) VALUES "
                + "('RULE_1', 'N times the 3 month average', 0, 3" + recipients + ", "
                + "('RULE_2', 'Biggest first deposit', 1000000, 0" + recipients + ", "
                + "('RULE_3', 'Above expected income', 50, 0" + recipients + ", "
                + "('RULE_4', 'New account deposit', 5000000, 0" + recipients + ", "
                + "('RULE_5', 'Dormant account deposit', 5000000, 0" + recipients + ", "
                + "('RULE_7', 'Split deposits in a day', 1500000, 0" + recipients);
    }

    /**
     * Inserts one history row for JANE DOE with an annual income of 120000000, timed the given
     * number of minutes after today's midnight, with the id 'T' plus that minute.
     */
    private void history(String account, double amount, double balance, int minute) {
        core.executeDbUpdateNoResults("INSERT INTO pride_aml_tx_history (account, customer_name, amount, balance_after, annual_income, "
                + "account_date_open_date, last_activation_date, transaction_time, branch_txn_date, date_added, location, "
                + "transaction_type, transaction_id) VALUES ('" + account + "', 'JANE DOE', " + amount + ", " + balance + ", 120000000, "
                + "'2020-01-01', '2020-01-01', CURDATE() + INTERVAL " + minute + " MINUTE, CURDATE(), now(), 'KAMPALA', 'CASH', 'T" + minute + "')");
    }

    @Test
    void checksTransactionsAgainstTheRulesAndReportsViolations() throws Exception {
        // Two deposits of 2,000,000 and 500,000 followed by a withdrawal of 100,000.
        history("0550001", 2000000, 2000000, 1);
        history("0550001", 500000, 2500000, 2);
        history("0550001", -100000, 2400000, 3);
        // With RULE_7's emails removed, only the RULE_2 violation should send an email, while both
        // violations send SMS.
        core.executeDbUpdateNoResults("UPDATE pride_aml_rules SET violation_recipient_emails=NULL WHERE rule_key='RULE_7'");
        new PrideAMLService(TestDb.context(), bridge).processPendingAmlTransactions();

        assertEquals("3", TestDb.value("SELECT sum(aml_processed) FROM pride_aml_tx_history"));
        // Income of 120000000 over 12 months gives 10000000, and the name is expected in title
        // case.
        assertEquals("Jane Doe|3|2000000|10000000", TestDb.value("SELECT concat_ws('|', account_name, transaction_count_to_date, "
                + "round(biggest_deposit_to_date), round(expected_monthly_income)) FROM pride_aml_account_info"));
        // T1's 2,000,000 is above RULE_2's 1,000,000 setting, and by T2 the day's deposits reach
        // 2,500,000, above RULE_7's 1,500,000.
        assertEquals("RULE_2:T1,RULE_7:T2", TestDb.value("SELECT group_concat(concat(r.rule_key, ':', h.transaction_id) ORDER BY v.id) "
                + "FROM pride_aml_rule_violations v JOIN pride_aml_rules r ON r.id=v.rule_id JOIN pride_aml_tx_history h ON h.id=v.trans_id"));
        assertEquals("1", TestDb.value("SELECT count(*) FROM messageQueue WHERE type=1 AND to1='aml@bank.ug'"));
        // Two violations times two phones gives four SMS.
        assertEquals("4", TestDb.value("SELECT count(*) FROM smsQueue WHERE address1 IN ('0772000051', '0772000052')"));
        String sms = TestDb.value("SELECT messageText FROM smsQueue ORDER BY id LIMIT 1");
        assertTrue(sms.startsWith("RULE_2 Violated for A/C 0550001"), sms);
    }

    @Test
    void aggregatesAreRecomputedForEveryPeriod() throws Exception {
        history("0550002", 1000, 3000, 1);
        history("0550002", 1000, 5000, 2);
        new PrideAMLService(TestDb.context(), bridge).processPendingAmlTransactions();
        // Zeroes the counts so that the values asserted below must come from the aggregates
        // utility recomputing them.
        core.executeDbUpdateNoResults("UPDATE pride_aml_account_info SET transaction_count_to_date=0, transaction_count_current_month=0, "
                + "transaction_count_last_three_months=0, transaction_count_last_six_months=0");
        TestDb.runMain(TestDb.installationFolder(), "", "com.rallenex.Moonlight.utilities.PrideUpdateAmlAggregates");
        // Two transactions fall in every period, and the balances 3000 and 5000 average to 4000.
        assertEquals("2|2|2|2|4000", TestDb.value("SELECT concat_ws('|', transaction_count_to_date, transaction_count_current_month, "
                + "transaction_count_last_three_months, transaction_count_last_six_months, round(average_balance_todate)) "
                + "FROM pride_aml_account_info"));
    }
}

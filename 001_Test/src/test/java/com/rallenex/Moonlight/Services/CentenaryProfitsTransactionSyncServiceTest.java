/*
 * Fills a separate H2 core-system database with one customer, one account and two of today's
 * transactions, then points the Profits connection settings at it. It runs
 * CentenaryProfitsTransactionSyncService's sync with both flag values. It then checks the imported
 * transactions, the subscription and account rows built from the customer, a single audit entry,
 * and the cursor file holding the last credit's time.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.StandInDb;
import com.rallenex.Moonlight.TestDb;
import com.rallenex.Moonlight.helpers.HLB;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The Profits core system on the Oracle-mode stand-in.
 */
class CentenaryProfitsTransactionSyncServiceTest {

    @Test
    void recordsCreditsAndDebitsWithSubscriptionsAndAudit() throws Exception {
        TestDb.clear("currentTransactions", "subscriptions", "all_accounts", "audit_log");
        // Cursor files left in the working directory by earlier runs would make the sync skip
        // rows, so they are deleted first.
        Files.deleteIfExists(Paths.get(".profits.crebits.ptid.last"));
        Files.deleteIfExists(Paths.get(".profits.debits.ptid.last"));
        // Every core table is emptied before the inserts, so only the rows below exist.
        StandInDb.execute(StandInDb.ORACLE, "DELETE FROM DEP_TRX_RECORDING", "DELETE FROM CUSTOMER", "DELETE FROM PROFITS_ACCOUNT",
                "DELETE FROM DEPOSIT_ACCOUNT", "DELETE FROM JUSTIFIC", "DELETE FROM UNIT", "DELETE FROM CURRENCY",
                "DELETE FROM PRODUCT", "DELETE FROM DISTR_CHANNEL", "DELETE FROM BANK_PARAMETERS",
                "INSERT INTO BANK_PARAMETERS VALUES (CURRENT_DATE)",
                "INSERT INTO CUSTOMER VALUES (1, 'MR', 'PETER', 'OKELLO', 'E1', 'I', '256772000121', 'peter@bank.ug')",
                "INSERT INTO PROFITS_ACCOUNT VALUES ('3100012345', 'D1', 3, 1, 7, '0')",
                "INSERT INTO DEPOSIT_ACCOUNT VALUES ('D1', 150000000000)",
                "INSERT INTO JUSTIFIC VALUES (16003, 'CASH WITHDRAWAL'), (20000, 'CASH DEPOSIT')",
                "INSERT INTO UNIT VALUES (10, 'KAMPALA')", "INSERT INTO CURRENCY VALUES (1, 'UGX')",
                "INSERT INTO PRODUCT VALUES (7, 'SAVINGS')", "INSERT INTO DISTR_CHANNEL VALUES (2, 'TELLER')",
                "INSERT INTO DEP_TRX_RECORDING VALUES (1, 'D1', 10, 3161, CURRENT_DATE, TIMESTAMP '" + java.time.LocalDate.now() + " 01:00:00', 20000, 2, "
                        + "50000, ' ', 'U1', 1), (1, 'D1', 10, 3171, CURRENT_DATE, TIMESTAMP '" + java.time.LocalDate.now() + " 02:00:00', 16003, 2, 20000, "
                        + "'ATM CASH', 'U1', 2)");
        SystemProperties p = TestDb.context().getSystemProperties();
        p.setProperty("ProfitsDbDriver", "org.h2.Driver");
        p.setProperty("ProfitsDbUrl", StandInDb.ORACLE);
        p.setProperty("ProfitsDbUser", "sa");
        p.setProperty("ProfitsDbPassword", "");
        HLB bridge = new HLB();
        bridge.setPoolManager(TestDb.context().getPoolManager());
        CentenaryProfitsTransactionSyncService profits = new CentenaryProfitsTransactionSyncService(TestDb.context(), bridge);
        // Between them, the two flag values import both transactions, and the repeat run with
        // false must add nothing.
        profits.syncTransactions(false);
        profits.syncTransactions(true);
        profits.syncTransactions(false);

        // The credit, whose comment is blank, shows the justification text, and the debit shows
        // its comment with a negative amount. Both rows carry the deposit account's balance and
        // the channel name.
        assertEquals("3100012345|50000|150000000000|CASH DEPOSIT|TELLER,3100012345|-20000|150000000000|ATM CASH|TELLER", TestDb.value(
                "SELECT group_concat(concat_ws('|', account, txamount, balance, instruction, transactionType) ORDER BY id) "
                        + "FROM currentTransactions"));
        // The alias is the first name, and the stored phone replaces the leading 256 of
        // 256772000121 with 0.
        assertEquals("PETER|0772000121|peter@bank.ug", TestDb.value("SELECT concat_ws('|', alias, phone1, email1) FROM subscriptions"));
        assertEquals("1|1", TestDb.value("SELECT concat((SELECT count(*) FROM all_accounts), '|', (SELECT count(*) FROM audit_log))"));
        // The credit cursor holds the deposit's timestamp.
        assertEquals(java.time.LocalDate.now() + " 01:00:00", Files.readString(Paths.get(".profits.crebits.ptid.last")));
    }
}

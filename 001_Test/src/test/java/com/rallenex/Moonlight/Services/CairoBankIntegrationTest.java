/*
 * Checks CairoBankIntegration's account number builder and its import of pipe-separated
 * transaction files. The files come from the folder named by CAIRO_INCOMING_FOLDER_PATH; each file
 * is read once and renamed with a .done suffix, and its rows go to currentTransactions.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.TestDb;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CairoBankIntegrationTest {

    @Test
    void buildsTheStoredAccountForm() throws Exception {
        // The expected value matches zero padding of the dash-separated parts to widths 2, 6, 3, 2
        // and 2: 1, 16580, 101, 1 and 1 become 01, 016580, 101, 01 and 01.
        assertEquals("010165801010101", CairoBankIntegration.buildAccountFromComponents("1-16580-101-1-1"));
        assertTrue(TestDb.runMain(Files.createTempDirectory("tt"), "", "Test.tt").contains("010165801010101"));
    }

    @Test
    void importsEachIncomingFileOnceForTheQueuer() throws Exception {
        TestDb.clear("currentTransactions", "subscriptions");
        Path incoming = Files.createTempDirectory("incoming");
        Files.writeString(incoming.resolve("tx1.txt"),
                "1-16580-101-1-1|-25000|175000|FT001|ATM WITHDRAWAL|2026-01-02 10:30:00|ATM|JANE DOE|0772000041\\n"
                + "2-100-1-2-1|50000|90000|FT002|SALARY|2026-01-02 11:00:00|Teller|JOHN DOE|bad phone+");
        TestDb.context().getSystemProperties().setProperty("CAIRO_INCOMING_FOLDER_PATH", incoming.toString());
        CairoBankIntegration cairo = new CairoBankIntegration(TestDb.context(), null);
        cairo.processIncomingFiles();
        // The second call finds only the renamed file, so nothing is imported twice.
        cairo.processIncomingFiles();
        assertEquals("010165801010101|-25000|175000|FT001|ATM|0772000041,020001000010201|50000|90000|FT002|Teller|bad phone",
                TestDb.value("SELECT group_concat(concat_ws('|', account, txamount, balance, reference, transactionType, "
                        + "customerPhone) ORDER BY id) FROM currentTransactions"));
        // Only the first account gets a subscription.
        assertEquals("010165801010101", TestDb.value("SELECT group_concat(account) FROM subscriptions"));
        assertTrue(Files.exists(incoming.resolve("tx1.txt.done")));
    }
}

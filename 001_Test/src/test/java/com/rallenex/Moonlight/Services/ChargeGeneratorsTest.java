/*
 * Tests two charge-file generators, each run through TestDb.runMain on
 * TestDb.installationFolder(), by checking the one charge file the generator writes. setUp empties
 * subscriptions and both SMS queue tables before each test, so every expected line and total comes
 * only from rows the test seeds. The subscriber helper must run before the generator, because the
 * generator reads those rows when it starts. The output helper finds the file by either
 * generator's name pattern and returns its lines.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.TestDb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChargeGeneratorsTest {

    private final CoreObject core = new CoreObject(TestDb.context());

    @BeforeEach
    void setUp() {
        TestDb.clear("subscriptions", "smsQueue", "cummulativeSmsQueue");
    }

    /**
     * Creates the subscription through AccountAutoSub, then adds smsInQueue rows to smsQueue
     * followed by smsInCummulative rows to cummulativeSmsQueue. Each row gets its subscription id
     * by looking up the account. For example, (3, 4) sends indexes 0–2 to smsQueue and 3–6 to the
     * cumulative table. The account is pasted into the SQL as it is, so it must not contain a
     * quote.
     */
    private void subscriber(String account, int smsInQueue, int smsInCummulative) {
        core.executeDbUpdateNoResults("CALL AccountAutoSub('" + account + "', 'NAME', 'n', '0772000001')");
        for (int i = 0; i < smsInQueue + smsInCummulative; i++) {
            core.executeDbUpdateNoResults("INSERT INTO " + (i < smsInQueue ? "smsQueue" : "cummulativeSmsQueue")
                    + " (messageId, address1, messageText, creationTime, subscriptionId) SELECT 'm', '0772000001', 'x', now(), id "
                    + "FROM subscriptions WHERE account='" + account + "'");
        }
    }

    private static List<String> output(Path dir) throws Exception {
        try (var files = Files.list(dir)) {
            // Takes the first match for either generator's naming pattern. orElseThrow fails the
            // test with NoSuchElementException when no such file was written, and the
            // try-with-resources closes the directory stream.
            Path file = files.filter(f -> f.getFileName().toString().matches("(alertscharge.*\\.chg|SMSCHARGES\\.DAT\\..*)"))
                    .findFirst().orElseThrow();
            return Files.readAllLines(file);
        }
    }

    @Test
    void cairoFileChargesEachSubscriptionByItsTariff() throws Exception {
        subscriber("010165801010101", 3, 0);
        subscriber("0200001", 3, 4);
        Path dir = TestDb.installationFolder();
        String today = java.time.LocalDate.now().toString();
        TestDb.runMain(dir, "", "com.rallenex.Moonlight.Services.CairoBankChargeGenerator", today, today);
        String period = Utils.currentDate("MM|yyyy");
        List<String> lines = output(dir);
        // The 15-digit account is expected split as 01|016580|101|01|01, while the short account
        // on the next line is written whole.
        assertTrue(lines.contains("01|016580|101|01|01|880|Trans Alert Charge|" + period), lines.toString());
        assertTrue(lines.contains("0200001|1100|Trans Alert Charge|" + period), lines.toString());
        // Two lines means one record per subscription, with no header or trailer in this format.
        assertEquals(2, lines.size());
    }

    @Test
    void centenaryFileBillsEveryAccountInFixedWidthRecords() throws Exception {
        // Seeds accounts 03100 to 03124. Only 03100 gets six queued messages, and the rest get one
        // each.
        for (int i = 0; i < 25; i++) {
            subscriber("03" + (100 + i), i == 0 ? 6 : 1, 0);
        }
        Path dir = TestDb.installationFolder();
        TestDb.runMain(dir, "", "com.rallenex.Moonlight.Services.CentenaryProfitsChargeGenerator");
        List<String> lines = output(dir);
        // 25 account records plus a first and a last line, each padded to exactly 200 characters.
        assertEquals(27, lines.size());
        for (String line : lines) {
            assertEquals(200, line.length());
        }
        String today = Utils.currentDate("yyyyMMdd");
        assertEquals("100000" + today + Utils.currentDate("yyMM") + "01" + Utils.currentDate("yyMMdd"), lines.get(0).trim());
        // The last line carries the record count 25 and the total 1000 + 24 * 500 = 13000, framed
        // by the fixed zero fields.
        assertEquals("5000000000025" + "00000" + (1000 + 24 * 500) + "00", lines.get(26).trim());
        // The six-message account's record left-justifies the account in a 40-character field and
        // names the alert count in its narrative.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("301000000" + String.format("%-40s", "03100")
                + "000000100000" + "SMS ALERT CHARGE-6 Alerts")), lines.toString());
    }
}

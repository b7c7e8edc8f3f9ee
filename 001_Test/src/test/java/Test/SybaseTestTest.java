/*
 * Checks Test.SybaseTest in both of its modes against a seeded sms_notification_sc table. In
 * console mode, queries are printed as pipe-separated rows. With the argument E, the program reads
 * a file name first and then exports a tab-separated file.
 */
package Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.TestDb;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The Sybase console and export, through the Sybase stand-in.
 */
class SybaseTestTest {

    @Test
    void queriesAndExportsSybaseRows() throws Exception {
        Path dir = TestDb.installationFolder();
        SystemProperties p = new SystemProperties(dir.resolve("MC.conf").toString());
        // The credentials are encrypted with MC.conf's key, salt and iteration count, so the
        // program can decrypt them using the same settings.
        Utils.encryptFileFromString("equinox/equinox", dir.resolve("sybase.cred").toString(), p.getEncKey(), p.getSalt(),
                p.getIterationCount());
        com.rallenex.Moonlight.Services.MoonlightEquinoxTest.sybase("DELETE FROM sms_notification_sc");
        com.rallenex.Moonlight.Services.MoonlightEquinoxTest.sybase(
                "INSERT INTO sms_notification_sc (account, txamount, CouponNo) VALUES ('0440000001', '123', 9999999)");

        // The console input is one query and then exit, and the header line comes before the data
        // rows.
        String console = TestDb.runMain(15, dir, "select account, txamount from sms_notification_sc\nexit\n", "Test.SybaseTest");
        assertTrue(console.contains("account | txamount | "), console);
        assertTrue(console.contains("0440000001 | 123 | "), console);

        // In export mode the first input line is the output file and the second is the query.
        TestDb.runMain(15, dir, "rows.tsv\nselect account, CouponNo from sms_notification_sc\n", "Test.SybaseTest", "E");
        String exported = Files.readString(dir.resolve("rows.tsv"));
        assertTrue(exported.startsWith("account\tCouponNo\t"), exported);
        assertTrue(exported.contains("0440000001\t9999999\t"), exported);
    }
}

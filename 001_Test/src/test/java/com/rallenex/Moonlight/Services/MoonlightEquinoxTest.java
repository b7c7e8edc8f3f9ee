package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.TestDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Equinox importer against the Sybase stand-in (stubs/sql/equinox.sql on MariaDB).
 */
public class MoonlightEquinoxTest {

    private final CoreObject core = new CoreObject(TestDb.context());
    private final SystemProperties p = TestDb.context().getSystemProperties();
    private MoonlightEquinox equinox;

    /**
     * Opens a new connection with fixed credentials for each statement and closes it afterwards.
     */
    public static void sybase(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/equinox", "equinox", "equinox");
             Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    static String sybaseValue(String sql) throws Exception {
        // Returns the first column of the first row, or null when the query returns no rows.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/equinox", "equinox", "equinox")) {
            ResultSet r = c.createStatement().executeQuery(sql);
            return r.next() ? r.getString(1) : null;
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        TestDb.clear("currentTransactions", "subscriptions", "loanTransactions", "drawTransactions", "smsQueue",
                "messageQueue", "equinoxChargeUpdate");
        sybase("DELETE FROM sms_notification_sc");
        sybase("DELETE FROM sms_charge_updates");
        sybase("UPDATE ov_control SET read_only='N'");
        TestDb.loadSettings();
        // The credential text is encrypted with the context's key, salt and iteration count, the
        // same values used by the round-trip test below.
        File cred = File.createTempFile("sybase", ".cred");
        p.setProperty("SybaseCredFile", cred.getPath());
        p.setProperty("SyncHistoricalTransactions", "YES");
        Utils.encryptFileFromString("equinox/equinox", cred.getPath(), p.getEncKey(), p.getSalt(), p.getIterationCount());
        // Removes the file so that the last.ptid compared at the end of the routing test is the
        // one written by this run.
        Files.deleteIfExists(Paths.get("last.ptid"));
        equinox = new MoonlightEquinox(TestDb.context(), null);
        equinox.setBirthdayAlertsService(new BirthdayAlertsService(TestDb.context(), null));
        equinox.initializeSybaseConnectionPool();
    }

    /**
     * Inserts one notification row with a fixed balance, reference REF plus the coupon, two
     * coupons and the current time. The values are pasted into the SQL as they are.
     */
    private static void row(String account, String amount, String atm, int coupon, String phone, String name) throws Exception {
        sybase("INSERT INTO sms_notification_sc (account, txamount, balance, reference, instruction, atm, branch, transactionType, "
                + "txtime, CouponNo, numberofcoupons, PhoneNo, CustomerName) VALUES ('" + account + "', '" + amount + "', '9000', "
                + "'REF" + coupon + "', 'DEPOSIT', '" + atm + "', 'MAIN', 'Teller', now(), " + coupon + ", 2, '" + phone + "', '" + name + "')");
    }

    @Test
    void routesEachRowByCouponNumberAndKeepsTheLastPtid() throws Exception {
        p.setProperty("ENABLESYBASEBIRTHDAYS", "YES");
        // A due date three days ahead, in English "MMMM d yyyy" form, is placed in the atm column
        // of the loan row.
        String due = new SimpleDateFormat("MMMM d yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L * 3));
        // The coupon numbers choose the route. 9999999 is expected in currentTransactions, 9999991
        // in loanTransactions as PRIOR, 3333333 as a birthday SMS and 1234567 in drawTransactions.
        row("0110000001", "5000", "KAMPALA", 9999999, "0772000031", "JANE DOE");
        row("0110000002", "70000", due, 9999991, "0772000032", "JOHN LOAN");
        row("0110000003", "0", "", 3333333, "0772000033", "BIRTH DAY");
        row("0110000004", "100", "", 1234567, "0772000034", "DRAW WINNER");
        assertEquals("N", equinox.checkReadOnlyFlag());
        assertTrue(equinox.syncTransactions());

        assertEquals("0110000001|5000|KAMPALA|0772000031", TestDb.value(
                "SELECT concat_ws('|', account, txamount, atm, customerPhone) FROM currentTransactions"));
        assertEquals("JANE DOE|0772000031", TestDb.value("SELECT concat_ws('|', name, phone1) FROM subscriptions"));
        assertEquals("PRIOR|70000|0772000032", TestDb.value("SELECT concat_ws('|', alertType, amount, phone) FROM loanTransactions"));
        assertEquals("0110000004|2", TestDb.value("SELECT concat_ws('|', account, numberofcoupons) FROM drawTransactions"));
        assertTrue(TestDb.queuedSms().startsWith("0772000033:HAPPY BIRTHDAY!"), TestDb.queuedSms());
        String lastPtid = sybaseValue("SELECT max(ptid) FROM sms_notification_sc");
        assertEquals(lastPtid, new String(Files.readAllBytes(Paths.get("last.ptid"))));
    }

    @Test
    void pushesChargePointsToSybaseAndZeroesThem() throws Exception {
        // Points of 3, 1 and 0 are seeded. Only the two non-zero accounts are expected in
        // sms_charge_updates, typed CA and SA.
        core.executeDbUpdateNoResults("INSERT INTO equinoxChargeUpdate VALUES ('011000001', 3), ('012000002', 1), ('019000003', 0)");
        assertTrue(equinox.syncCharges());
        assertEquals("011000001:CA:3,012000002:SA:1", sybaseValue("SELECT group_concat(concat_ws(':', account, "
                + "account_type, charge_points) ORDER BY account) FROM sms_charge_updates"));
        // A sum of 0 shows every pushed row was zeroed locally.
        assertEquals("0", TestDb.value("SELECT sum(chargePoints) FROM equinoxChargeUpdate"));
    }

    @Test
    void credentialsWithNonAsciiCharactersReadBackWhole() throws Exception {
        File cred = File.createTempFile("sybase", ".cred");
        // Accented text must survive encryption and decryption unchanged.
        Utils.encryptFileFromString("équipe/pässwörd", cred.getPath(), p.getEncKey(), p.getSalt(), p.getIterationCount());
        assertEquals("équipe/pässwörd", Utils.decryptFileToString(cred.getPath(), p.getEncKey(), p.getSalt(), p.getIterationCount()));
    }

    @Test
    void readOnlyViewIsReported() throws Exception {
        sybase("UPDATE ov_control SET read_only='Y'");
        assertEquals("Y", equinox.checkReadOnlyFlag());
    }
}

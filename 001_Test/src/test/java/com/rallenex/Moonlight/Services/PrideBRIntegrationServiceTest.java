package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.StandInDb;
import com.rallenex.Moonlight.TestDb;
import com.rallenex.Moonlight.helpers.HLB;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Pride's branch register on the SQL Server stand-in.
 */
class PrideBRIntegrationServiceTest {

    @Test
    void importsRegisterRowsPastTheSavedIdAndPushesChargeCounts() throws Exception {
        TestDb.clear("currentTransactions", "subscriptions", "equinoxChargeUpdate", "pride_aml_tx_history");
        // Sets the saved id to 10, so register row 10 is expected to be skipped and rows 11 and 12
        // imported.
        Files.writeString(Paths.get("pridelast.ptid"), "10");
        String columns = "INSERT INTO t_Trx_Alerts_Register VALUES (";
        // The quoted %s is the direction, C or D, and the bare %s is the amount.
        String rest = ", 'C1', 'JANE DOE', '0772000111', 'jane@bank.ug', '0220001', 'MAIN', '%s', TIMESTAMP '2026-01-02 10:30:00', "
                + "'X1', 'CASH', 'DEPOSIT', 'UGX', %s, 9000, DATE '2020-01-01', 1200000, DATE '2020-01-01', DATE '2026-01-02', 'MAIN')";
        StandInDb.execute(StandInDb.SQLSERVER, "DELETE FROM t_Trx_Alerts_Register", "DELETE FROM charge_counts",
                columns + 10 + String.format(rest, "C", 100), columns + 11 + String.format(rest, "D", 2500),
                columns + 12 + String.format(rest, "C", 4000));
        // The module flag is removed in finally so that it does not leak into other tests through
        // the shared context.
        TestDb.context().getSystemProperties().setProperty("ENABLEPRIDEAMLMODULE", "YES");
        HLB bridge = new HLB();
        bridge.setPoolManager(TestDb.context().getPoolManager());
        PrideBRIntegrationService br = new PrideBRIntegrationService(TestDb.context(), bridge);
        try {
            br.syncTransactions();
        } finally {
            TestDb.context().getSystemProperties().remove("ENABLEPRIDEAMLMODULE");
        }
        // The D row's 2500 is stored as -2500, and the C row stays positive.
        assertEquals("11|-2500,12|4000", TestDb.value(
                "SELECT group_concat(concat(reference, '|', txamount) ORDER BY id) FROM currentTransactions"));
        assertEquals("jane@bank.ug|0772000111", TestDb.value("SELECT concat_ws('|', email1, phone1) FROM subscriptions"));
        // Each imported row also lands in the AML history.
        assertEquals("2", TestDb.value("SELECT count(*) FROM pride_aml_tx_history"));
        // The saved id moves to the last imported row.
        assertEquals("12", new String(Files.readAllBytes(Paths.get("pridelast.ptid"))));

        new CoreObject(TestDb.context()).executeDbUpdateNoResults("INSERT INTO equinoxChargeUpdate VALUES ('0220001', 2)");
        br.syncCharges();
        assertEquals("0220001:2", StandInDb.value(StandInDb.SQLSERVER, "SELECT account || ':' || alert_count FROM charge_counts"));
        assertEquals("0", TestDb.value("SELECT chargePoints FROM equinoxChargeUpdate"));
    }
}

/*
 * Checks CoreObject's JDBC helpers against the test database: single updates and stored procedure
 * calls, reads into a CachedRowSet, how failures are reported, and batches run as one transaction.
 * Each test starts with an empty equinoxChargeUpdate table and reads it back through points.
 */
package com.rallenex.Moonlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.OperationReturn;

import javax.sql.rowset.CachedRowSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoreObjectTest {

    private final CoreObject core = new CoreObject(TestDb.context());

    @BeforeEach
    void clean() {
        core.executeDbUpdateNoResults("DELETE FROM equinoxChargeUpdate");
    }

    /**
     * Returns the chargePoints of the account's first row, or -1 when there is no row, so a
     * missing account can be told apart from one with zero points.
     */
    private int points(String account) throws Exception {
        CachedRowSet r = core.getDbResult("SELECT chargePoints FROM equinoxChargeUpdate WHERE account='" + account + "'");
        return r.next() ? r.getInt(1) : -1;
    }

    @Test
    void queriesAndUpdatesTheMainDatabase() throws Exception {
        // Two calls for the same account leave one row worth 2, so each call adds a point to the
        // row.
        assertTrue(core.executeDbUpdateNoResults("CALL addAccountCharge('A1')"));
        assertTrue(core.executeDbUpdateNoResults("CALL addAccountCharge('A1')"));
        assertEquals(2, points("A1"));
        // A column must be readable by its alias label as well as by position.
        CachedRowSet aliased = core.getDbResult("SELECT chargePoints AS pts FROM equinoxChargeUpdate");
        assertTrue(aliased.next());
        assertEquals(2, aliased.getInt("pts"));
    }

    @Test
    void failedStatementsGiveFalseAndAnEmptyRowSet() throws Exception {
        // Failures come back as values rather than exceptions: false for an update, an empty row
        // set for a query.
        assertFalse(core.executeDbUpdateNoResults("UPDATE noSuchTable SET x=1"));
        assertEquals(0, core.getDbResult("SELECT * FROM noSuchTable").size());
    }

    @Test
    void transactionCommitsAllOrNothing() throws Exception {
        OperationReturn ok = core.executeUpdatesAsTransaction(new String[]{
                "INSERT INTO equinoxChargeUpdate VALUES ('T1', 1)", "INSERT INTO equinoxChargeUpdate VALUES ('T2', 2)"});
        assertEquals(0, ok.getReturnCode());
        assertEquals(2, points("T2"));

        // The second insert reuses account T1, which the first batch already holds, so the batch
        // fails with code 5; T3 is rolled back and T1 keeps its earlier 1.
        OperationReturn failed = core.executeUpdatesAsTransaction(new String[]{
                "INSERT INTO equinoxChargeUpdate VALUES ('T3', 3)", "INSERT INTO equinoxChargeUpdate VALUES ('T1', 9)"});
        assertEquals(5, failed.getReturnCode());
        assertEquals(-1, points("T3"));
        assertEquals(1, points("T1"));

        // The single-string form runs semicolon-separated statements in one transaction.
        assertEquals(0, core.executeUpdatesAsTransaction(
                "INSERT INTO equinoxChargeUpdate VALUES ('T4', 4);INSERT INTO equinoxChargeUpdate VALUES ('T5', 5)").getReturnCode());
        assertEquals(5, points("T5"));
    }
}

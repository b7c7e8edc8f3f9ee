/*
 * Checks one run of processCreditCardTransactions with ENABLEBOUNCEDCHECKMODULE turned on. The
 * test asserts the exact SMS queued from the seeded card and cheque rows, and checks that no
 * source row is left with a zero flag afterwards.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallenex.Moonlight.StandInDb;
import com.rallenex.Moonlight.TestDb;

import org.junit.jupiter.api.Test;

/**
 * Credit-card alerts from the Oracle stand-in and bounced cheques from the SQL Server stand-in.
 */
class CreditCardServiceTest {

    @Test
    void relaysUnflaggedCardTransactionsAndBouncedCheques() throws Exception {
        TestDb.clear("smsQueue", "messageQueue");
        // Only the first card has a usable phone. The second card's 9.00 row is already flagged 1,
        // and the 'none' and NULL phones cannot be messaged. Even so, the later count assertion
        // expects every unflagged row to end up flagged.
        StandInDb.execute(StandInDb.ORACLE, "DELETE FROM cblprod.account_sam", "DELETE FROM cblprod.application",
                "INSERT INTO cblprod.application VALUES ('4000111122223333', '256772000091'), ('4000999988887777', 'none'), ('4000555566667777', NULL)",
                "INSERT INTO cblprod.account_sam VALUES ('4000111122223333', '150.00', 'PURCHASE ', 'USD', DATE '2026-01-02', 0), "
                        + "('4000111122223333', '9.00', 'PURCHASE', 'USD', DATE '2026-01-01', 1), "
                        + "('4000999988887777', '20.00', 'PURCHASE', 'USD', DATE '2026-01-02', 0), "
                        + "('4000555566667777', '30.00', 'PURCHASE', 'USD', DATE '2026-01-02', 0)");
        StandInDb.execute(StandInDb.SQLSERVER, "DELETE FROM SMS_DETAILS",
                "INSERT INTO SMS_DETAILS VALUES (1, 'ACC1', '0772000092', 'Your cheque 12 bounced', 0), (2, 'ACC2', NULL, 'Your cheque 13 bounced', 0)");
        // The flag is removed in finally so that the shared context does not carry it into other
        // tests, even when the call throws.
        TestDb.context().getSystemProperties().setProperty("ENABLEBOUNCEDCHECKMODULE", "YES");
        try {
            new CreditCardService(TestDb.context(), null).processCreditCardTransactions();
        } finally {
            TestDb.context().getSystemProperties().remove("ENABLEBOUNCEDCHECKMODULE");
        }
        // Cheque alerts are expected first. The card phone 256772000091 comes out as 0772000091,
        // and the trailing space in 'PURCHASE ' is gone.
        assertEquals("0772000092:Your cheque 12 bounced\n0772000091:A PURCHASE was done for USD 150.00 on your Credit Card on "
                + "2026-01-02, if not yours kindly contact 00256700000000.\n", TestDb.queuedSms());
        assertEquals("0", StandInDb.value(StandInDb.ORACLE, "SELECT count(*) FROM cblprod.account_sam WHERE sms_flag=0"));
        assertEquals("0", StandInDb.value(StandInDb.SQLSERVER, "SELECT count(*) FROM SMS_DETAILS WHERE SMSID=0"));
    }
}

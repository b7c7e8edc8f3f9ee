/*
 * Runs the PrideRubikon, FincaRubikon, WazalendoRubikon and Mcbl alert services against a local
 * BankServicesStub server. That server serves the records added with bank.add and logs each update
 * call made back to it. Each test feeds in records and calls the service's private sync method by
 * reflection. It then checks the imported transactions, queued SMS, subscriptions, the cursor
 * files the services write in the working directory, and the updates sent back. The charge sync
 * checks put points in equinoxChargeUpdate, push them to the bank and expect the local points
 * reset to 0.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.TestDb;
import com.rallenex.Moonlight.helpers.HLB;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bankservices.BankServicesStub;

/**
 * The bank web-service alert services against the bank services stand-in.
 */
class BankAlertServicesTest {

    /**
     * The settings object is shared through TestDb.context(), so a property set here stays visible
     * to other tests unless it is removed.
     */
    private final CoreObject core = new CoreObject(TestDb.context());
    private final SystemProperties p = TestDb.context().getSystemProperties();
    private BankServicesStub bank;
    private HLB bridge;

    @BeforeEach
    void setUp() throws Exception {
        // Deleting the cursor files makes each service start from its first record.
        TestDb.clear("currentTransactions", "subscriptions", "smsQueue", "messageQueue", "equinoxChargeUpdate", "pride_aml_tx_history");
        TestDb.loadSettings();
        for (String file : new String[]{"pridelast.ptid", "last.ptid", "last.loans.id"}) {
            Files.deleteIfExists(Paths.get(file));
        }
        // Port 0 binds any free port; the service URLs below are built from the port it got.
        bank = new BankServicesStub(0, null, null);
        String url = "http://localhost:" + bank.getPort();
        p.setProperty("PrideRubikonWSLocation", url + "/pride");
        p.setProperty("FincaWSLocation", url + "/finca");
        p.setProperty("WazaWSLocation", url + "/waza");
        p.setProperty("McblBaseUrl", url + "/mcbl");
        bridge = new HLB();
        bridge.setPoolManager(TestDb.context().getPoolManager());
    }

    @AfterEach
    void tearDown() {
        bank.stop();
        // Removes the AML switch so it does not carry over into other tests through the shared
        // settings.
        p.remove("ENABLEPRIDEAMLMODULE");
    }

    /**
     * Turns alternating key and value arguments into a map. Keys must be Strings, and an odd
     * argument count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> record(Object... keyValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /**
     * getDeclaredMethod finds only no-argument methods declared on the service class itself, and
     * setAccessible lets the test call private ones.
     */
    private static void call(Object service, String method) throws Exception {
        Method m = service.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(service);
    }

    private static String file(String name) throws Exception {
        // Reads the file with the platform default charset; the cursor files checked here hold
        // just a number.
        return new String(Files.readAllBytes(Paths.get(name)));
    }

    /**
     * Builds a full transaction alert for one account with the same phone and email each time;
     * only the id, the type and the amount vary.
     */
    private static Map<String, Object> prideSms(long id, String type, String amount) {
        return record("recordID", id, "accountNo", "0770001", "custName", "JANE DOE", "phoneNo", "0772000081",
                "email", "jane@bank.ug", "tranType", type, "tranAmount", amount, "tranCurrency", "UGX", "tranNaration", "CASH",
                "tranChannel", "TELLER", "tranPoint", "MAIN", "tranTime", "2026-01-02 10:30:00", "acctBalAfterTran", "9000",
                "tranId", id, "customerId", 77L, "acctOpenDate", "01/01/2020", "acctDateOfLastActivationFromDormancy", "01/01/2020",
                "acctHolderIncome", 1200000.0, "sysProcDate", "02/01/2026", "domicileBranch", "MAIN");
    }

    @Test
    void prideImportsAlertsPastTheSavedIdAndPushesCharges() throws Exception {
        p.setProperty("ENABLEPRIDEAMLMODULE", "YES");
        bank.add("trxnAlerts", prideSms(3, "CR", "500"));
        bank.add("trxnAlerts", prideSms(5, "DR", "1000"));
        bank.add("trxnAlerts", prideSms(6, "CR", "2000"));
        // Cursor 4 means only records 5 and 6 are imported, and record 3 is skipped.
        Files.writeString(Paths.get("pridelast.ptid"), "4");
        call(new PrideRubikonTransactionAlertService(TestDb.context(), bridge), "syncTransactions");

        // The DR of 1000 is stored as -1000, while the CR keeps its positive sign.
        assertEquals("5|-1000,6|2000", TestDb.value("SELECT group_concat(concat(reference, '|', txamount) ORDER BY id) FROM currentTransactions"));
        assertEquals("jane@bank.ug|0772000081", TestDb.value("SELECT concat_ws('|', email1, phone1) FROM subscriptions"));
        // With the AML module on, each imported alert also gets a history row.
        assertEquals("2", TestDb.value("SELECT count(*) FROM pride_aml_tx_history"));
        assertEquals("6", file("pridelast.ptid"));

        // A second run with no newer records leaves the cursor at 6.
        call(new PrideRubikonTransactionAlertService(TestDb.context(), bridge), "syncTransactions");
        assertEquals("6", file("pridelast.ptid"));

        core.executeDbUpdateNoResults("INSERT INTO equinoxChargeUpdate VALUES ('0770001', 3)");
        // The 3 points go out as one updateMessageCount call, and the local count is set back to
        // 0.
        new PrideRubikonTransactionAlertService(TestDb.context(), bridge).syncCharges();
        assertEquals("[updateMessageCount 0770001 3]", bank.getUpdates().toString());
        assertEquals("0", TestDb.value("SELECT chargePoints FROM equinoxChargeUpdate"));
    }

    @Test
    void fincaKeepsTransactionAndLoanCursorsApart() throws Exception {
        bank.add("trxnAlerts", record("recordID", 7, "accountNo", "0990001", "custName", "JOHN DOE", "phoneNo", "0772000082",
                "tranType", "CR", "tranAmount", "300", "tranNaration", "DEPOSIT", "tranPoint", "MAIN", "tranTime", "2026-01-02 10:30:00",
                "acctBalAfterTran", "700"));
        bank.add("loanAlerts", record("recordID", 50, "phoneNo", "0772000083", "tranNaration", "Your loan is due"));
        // Record 51 has an unusable phone, so it is neither queued nor reported back.
        bank.add("loanAlerts", record("recordID", 51, "phoneNo", "bad", "tranNaration", "skipped"));
        FincaRubikonTransactionAlertService finca = new FincaRubikonTransactionAlertService(TestDb.context(), bridge);
        call(finca, "syncTransactions");
        call(finca, "sycnLoanTransactions");
        // A second transaction sync after the loan sync shows that reading loans does not move the
        // transaction cursor.
        call(finca, "syncTransactions");

        assertEquals("0990001|300", TestDb.value("SELECT concat_ws('|', account, txamount) FROM currentTransactions"));
        assertEquals("0772000083:Your loan is due\n", TestDb.queuedSms());
        assertEquals("[updateMessageStatus 50 S]", bank.getUpdates().toString());
        assertEquals("7", file("last.ptid"));
        // Transactions and loans keep separate cursor files, holding 7 and 50; the loan cursor is
        // 50, not 51, although record 51 was read.
        assertEquals("50", file("last.loans.id"));
    }

    @Test
    void wazalendoQueuesChargeableAlertsWithinTheQuota() throws Exception {
        // Record 11 is chargeable, 12 is free, and 13 has no usable phone.
        bank.add("alerts", record("recordID", 11, "accountNo", "0880002", "client_name", "MARY JANE", "phoneNo", "0772000084",
                "messageTxt", "Credit of 100", "chargeable", "Y"));
        bank.add("alerts", record("recordID", 12, "accountNo", "0880002", "client_name", "MARY JANE", "phoneNo", "0772000084",
                "messageTxt", "Free notice", "chargeable", "N"));
        bank.add("alerts", record("recordID", 13, "accountNo", "0880003", "client_name", "NO PHONE", "phoneNo", "bad",
                "messageTxt", "Not sent", "chargeable", "N"));
        call(new WazalendoRubikonTransactionAlertService(TestDb.context(), bridge), "syncTransactions");

        // Both alerts with a valid phone are queued, chargeable or not.
        assertEquals("0772000084:Credit of 100\n0772000084:Free notice\n", TestDb.queuedSms());
        // Only the chargeable alert raises the monthly SMS count and the charge points.
        assertEquals("1", TestDb.value("SELECT monthlySmsCount FROM subscriptions WHERE account='0880002'"));
        assertEquals("1", TestDb.value("SELECT chargePoints FROM equinoxChargeUpdate WHERE account='0880002'"));
        // Only the unchargeable alert is reported back as sent.
        assertEquals("[updateUnchargeableMsgStatus 12 S]", bank.getUpdates().toString());
        // The cursor moves to 13 even though that record was not queued.
        assertEquals("13", file("last.ptid"));

        new WazalendoRubikonTransactionAlertService(TestDb.context(), bridge).syncCharges();
        // The charge push is the second logged update, coming after the status update from the
        // sync.
        assertEquals("updateChargeableMsgCount 0880002 1", bank.getUpdates().get(1));
    }

    @Test
    void mcblQueuesAlertsOverJsonAndPushesCharges() throws Exception {
        // Subscribes 0660003, then sets its monthly quota and count both to 1, so the quota is
        // already used up.
        core.executeDbUpdateNoResults("CALL AccountAutoSub('0660003', 'PAUL K', 'paul', '0772000085')");
        core.executeDbUpdateNoResults("UPDATE subscriptions SET monthlySmsQuota=1, monthlySmsCount=1");
        bank.add("mcbl", record("ROW_ID", "21", "ACCT_NO", "0660003", "PHONE_NO", "0772000085", "SMS_MESSAGE", "Over quota",
                "CHARGEABLE", "Y", "CUSTOMER_NAME", "PAUL K"));
        bank.add("mcbl", record("ROW_ID", "22", "ACCT_NO", "0660004", "PHONE_NO", "0772000086", "SMS_MESSAGE", "Bank notice",
                "CHARGEABLE", "N", "CUSTOMER_NAME", "ANN B"));
        bank.add("mcbl", record("ROW_ID", "23", "ACCT_NO", "0660004", "PHONE_NO", "none", "SMS_MESSAGE", "Not sent",
                "CHARGEABLE", "N", "CUSTOMER_NAME", "ANN B"));
        McblTransactionAlertService mcbl = new McblTransactionAlertService(TestDb.context(), bridge);
        // Record 21 is chargeable and over quota, so it is not queued; 22 is free and is queued;
        // 23 has no usable phone.
        call(mcbl, "syncTransactions");

        assertEquals("0772000086:Bank notice\n", TestDb.queuedSms());
        assertEquals("[updateBankAlerts 22 S]", bank.getUpdates().toString());
        assertEquals("23", file("last.ptid"));

        core.executeDbUpdateNoResults("INSERT INTO equinoxChargeUpdate VALUES ('0660003', 2)");
        mcbl.syncCharges();
        // contains is used because the log also holds the status update from the sync above.
        assertTrue(bank.getUpdates().contains("updateCustomerAlerts 0660003 2"), bank.getUpdates().toString());
        assertEquals("0", TestDb.value("SELECT chargePoints FROM equinoxChargeUpdate"));
    }
}

/*
 * Builds a fresh SystemProperties from the sample config and passes refreshSettings a control row
 * together with the systemSettings and lang rows, then checks the licence and date flags. The
 * control row comes either from storedControl, which decrypts the countInfo and controlInfo
 * columns with DES_DECRYPT under a given key, or from a SELECT of literal values.
 */
package com.rallenex.Moonlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.SystemProperties;

import javax.sql.rowset.CachedRowSet;

import org.junit.jupiter.api.Test;

/**
 * The licence check reads the decrypted control row; no valid licence exists, so only refusals are
 * tested.
 */
class SystemPropertiesTest {

    private final CoreObject core = new CoreObject(TestDb.context());

    /**
     * A new instance on each call keeps flags set by one refresh out of the next.
     */
    private SystemProperties refresh(CachedRowSet control) throws Exception {
        SystemProperties p = new SystemProperties(TestDb.CONFIG);
        p.refreshSettings(control,
                core.getDbResult("SELECT * from systemSettings WHERE SYSSETTINGS='SYSSETTINGS' LIMIT 1"),
                core.getDbResult("SELECT * from lang order by id"));
        return p;
    }

    /**
     * The key is concatenated into the SQL, and each decrypted value is converted to utf8 text
     * under the column name it is read by.
     */
    private CachedRowSet storedControl(String key) throws Exception {
        return core.getDbResult("SELECT convert(DES_DECRYPT(smsCount, '" + key + "') using utf8) as smsCount, "
                + "convert(DES_DECRYPT(smsLimit, '" + key + "') using utf8) as smsLimit, "
                + "convert(DES_DECRYPT(dateToDate, '" + key + "') using utf8) as dateToDate, "
                + "convert(DES_DECRYPT(licenseExpiry, '" + key + "') using utf8) as licenseExpiry "
                + "FROM countInfo, controlInfo WHERE countInfo.`key`='COUNT' AND controlInfo.`key`='CONTROL' LIMIT 1");
    }

    @Test
    void flagsStartSetAndSettingsAreRead() throws Exception {
        // Both flags are already set before any refresh.
        assertTrue(new SystemProperties(TestDb.CONFIG).isLicenseError());
        assertTrue(new SystemProperties(TestDb.CONFIG).isDateError());
        SystemProperties p = refresh(storedControl("sample-installation-key"));
        assertEquals("Example Bank", p.getBankName());
        assertEquals("3", p.getSmsRetries());
        assertTrue(p.isSendSms());
        assertTrue(p.getSmsTemplates().get("1").startsWith("Dear {ALIAS}"));
    }

    @Test
    void expiredLicenceIsRefused() throws Exception {
        // The licence stored under the sample key has expired, so the licence flag stays set while
        // the date check passes.
        SystemProperties p = refresh(storedControl("sample-installation-key"));
        assertTrue(p.isLicenseError());
        assertFalse(p.isDateError());
    }

    @Test
    void undecryptableLicenceIsRefused() throws Exception {
        // Both a wrong decryption key and a non-numeric smsCount of x cause a refusal.
        assertTrue(refresh(storedControl("another-key")).isLicenseError());
        assertTrue(refresh(core.getDbResult("SELECT 'x' as smsCount, '10' as smsLimit, '2020-01-01' as dateToDate, "
                + "'2020-01-01' as licenseExpiry")).isLicenseError());
    }

    @Test
    void futureDateIsADateError() throws Exception {
        // A dateToDate far in the future sets the date error.
        SystemProperties p = refresh(core.getDbResult("SELECT '0' as smsCount, '0' as smsLimit, '2999-01-01' as dateToDate, "
                + "'2020-01-01' as licenseExpiry"));
        assertTrue(p.isDateError());
    }

    @Test
    void reachedSmsLimitIsRefused() throws Exception {
        // An smsCount equal to smsLimit, 10 of 10, already counts as refused.
        assertTrue(refresh(core.getDbResult("SELECT '10' as smsCount, '10' as smsLimit, '2020-01-01' as dateToDate, "
                + "'2020-01-01' as licenseExpiry")).isLicenseError());
    }
}

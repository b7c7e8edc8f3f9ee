package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.LoanRepaymentService;

import javax.sql.rowset.CachedRowSet;

/**
 * Loads settings, languages and control values from the database, then runs the loan reminder pass
 * once.
 */
public class ltest {

    public static void main(String[] args) throws Exception {
        DatabaseConnectionPoolManager ConnectionManager = new DatabaseConnectionPoolManager();
        MoonlightContext c = new MoonlightContext(new SystemProperties("MC.conf"), ConnectionManager, null, null, null);
        c.setOutputStream(System.out);
        c.setErrorStream(System.err);
        LoanRepaymentService l = new LoanRepaymentService(c, null);
        l.getContext().getSystemProperties().setOutputStream(System.out);
        l.getContext().getSystemProperties().setErrorStream(System.err);

        l.getContext().setPoolManager(new DatabaseConnectionPoolManager());
        // The pool manager gets the system properties before createPool, and the four connection
        // settings are read from MC.conf.
        l.getContext().getPoolManager().setSystemProperties(l.getContext().getSystemProperties());
        l.getContext().getPoolManager().createPool(l.getContext().getSystemProperties().getProperty("DbDriver"), l.getContext().getSystemProperties().getProperty("DbUrl"), l.getContext().getSystemProperties().getProperty("DbUser"), l.getContext().getSystemProperties().getProperty("DbPassword"), l.getContext().getOutputStream());

        CachedRowSet Settings = l.getDbResult("SELECT * from systemSettings WHERE SYSSETTINGS='SYSSETTINGS' LIMIT 1");
        CachedRowSet Languanges = l.getDbResult("SELECT * from lang order by id");
        // All four columns are decrypted with the same getEncKey value, converted to utf8 text and
        // aliased back to their own names.
        CachedRowSet Control = l.getDbResult("SELECT convert(DES_DECRYPT(smsCount, '" + l.getContext().getSystemProperties().getEncKey() + "') using utf8) as smsCount, convert(DES_DECRYPT(smsLimit, '" + l.getContext().getSystemProperties().getEncKey() + "') using utf8) as smsLimit, convert(DES_DECRYPT(dateToDate, '" + l.getContext().getSystemProperties().getEncKey() + "') using utf8) as dateToDate,convert(DES_DECRYPT(licenseExpiry, '" + l.getContext().getSystemProperties().getEncKey() + "') using utf8) as licenseExpiry FROM countInfo, controlInfo WHERE countInfo.`key`='COUNT' AND controlInfo.`key`='CONTROL' LIMIT 1");

        //load settings
        l.getContext().getSystemProperties().refreshSettings(
                Control,
                Settings,
                Languanges);

        // Reminders run only after refreshSettings has loaded the control, settings and language
        // rows.
        l.processLoanReminders();
    }

   
}

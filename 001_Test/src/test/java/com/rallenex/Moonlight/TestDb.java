package com.rallenex.Moonlight;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A context on the main database of the sample MC.conf (loaded by run-tests.sh), with console logs.
 */
public class TestDb {

    public static final String CONFIG = "../MC.conf";
    private static MoonlightContext context;

    public static synchronized MoonlightContext context() {
        if (context == null) {
            SystemProperties p = new SystemProperties(CONFIG);
            DatabaseConnectionPoolManager pool = new DatabaseConnectionPoolManager();
            pool.setSystemProperties(p);
            pool.createPool(p.getProperty("DbDriver"), p.getProperty("DbUrl"), p.getProperty("DbUser"), p.getProperty("DbPassword"), System.out);
            context = new MoonlightContext(p, pool, System.out, System.err,
                    new ThreadPoolExecutor(2, 20, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                            new ThreadPoolExecutor.CallerRunsPolicy()));
        }
        return context;
    }

    /**
     * Loads the sample settings and templates; the licence flags stay set.
     */
    public static void loadSettings() throws Exception {
        CoreObject core = new CoreObject(context());
        context().getSystemProperties().refreshSettings(
                core.getDbResult("SELECT 0 smsCount, 0 smsLimit, 0 dateToDate, 0 licenseExpiry"),
                core.getDbResult("SELECT * from systemSettings"), core.getDbResult("SELECT * from lang"));
    }

    /**
     * The first column of the first row of a query, or null.
     */
    public static String value(String query) throws Exception {
        javax.sql.rowset.CachedRowSet r = new CoreObject(context()).getDbResult(query);
        return r.next() ? r.getString(1) : null;
    }

    /**
     * Polls the query for up to 20 seconds until its value is the expected one, and returns the
     * last value.
     */
    public static String await(String query, String expected) throws Exception {
        String v = value(query);
        for (int i = 0; i < 80 && !expected.equals(v); i++) {
            Thread.sleep(250);
            v = value(query);
        }
        return v;
    }

    /**
     * "phone:text" of every SMS queued now or scheduled, in queue order, one per line.
     */
    public static String queuedSms() throws Exception {
        javax.sql.rowset.CachedRowSet r = new CoreObject(context()).getDbResult(
                "SELECT address1, messageText FROM smsQueue UNION ALL SELECT to1, message FROM messageQueue WHERE type=0");
        StringBuilder b = new StringBuilder();
        while (r.next()) {
            b.append(r.getString(1)).append(':').append(r.getString(2)).append('\n');
        }
        return b.toString();
    }

    public static void clear(String... tables) {
        CoreObject core = new CoreObject(context());
        for (String table : tables) {
            core.executeDbUpdateNoResults("DELETE FROM " + table);
        }
    }
}

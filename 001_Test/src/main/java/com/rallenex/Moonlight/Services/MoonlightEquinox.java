/*
 * Polls a remote Sybase transactions table in a background loop, copies new rows into local
 * tables, and pushes pending charge points back to the remote side. setServiceRules builds a
 * Runnable that sets up a connection pool once. It then keeps checking date and license errors, an
 * allowed hour window and a remote read-only flag before it calls syncTransactions and, within a
 * second hour window, syncCharges. Remote reads go through sybaseResult, which runs each query on
 * the context thread pool with a timeout and returns a disconnected CachedRowSet. Across
 * iterations the class keeps currentPtid (persisted to last.ptid), a cache of processed row keys,
 * the last historical-poll time and a lagging run date.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;
import com.sun.rowset.CachedRowSetImpl;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Runs as a LocalService whose work is the Runnable installed by setServiceRules. Remote
 * connections come from the pool when one was created; otherwise a direct connection is built from
 * the encrypted credentials file that updateSybaseCredentials writes.
 */
public class MoonlightEquinox extends LocalService {

    /**
     * Kept as a string because it is spliced into SQL text and written to last.ptid. It is
     * reloaded from the file whenever it is null or not an integer, and advanced to each
     * successfully inserted row's ptid.
     */
    private String currentPtid;
    /**
     * A yyyyMMdd string used as the lower bound on txtime; see getCurrentRunDate for why the
     * returned value lags by one call.
     */
    private String currentDate;
    /**
     * Starts at construction time, so the first wider historical poll happens on the first sync
     * that runs at least two minutes after the object was created.
     */
    private Date LastPollDate = new Date();
    /**
     * Keys are account + trimmed txamount + trimmed ptid, and each value repeats its key. Nothing
     * in this class removes entries, so the map grows by one entry for each distinct row processed
     * while the service lives.
     */
    private HashMap<String, String> currentTransactionsCache = new HashMap<>();
    /**
     * The constructor leaves this null; it has to be supplied through setBirthdayAlertsService
     * before a birthday row is handled while ENABLESYBASEBIRTHDAYS is YES.
     */
    private BirthdayAlertsService birthdayAlertsService;

    /**
     * Stays null until initializeSybaseConnectionPool stores a manager; getSybaseConnection checks
     * it to choose between pooled and direct connections.
     */
    private DatabaseConnectionPoolManager SybasePoolManager;

    /**
     * Only reads the module switch; pooling and polling start later, inside the Runnable built by
     * setServiceRules.
     */
    public MoonlightEquinox(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        try {
            // The property defaults to YES, so the module is enabled unless the setting holds some
            // other value; if reading it throws, shouldRunService keeps its inherited value.
            shouldRunService= "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEEQUINOXMODULE", "YES"));
        } catch (Exception e) {

        }
    }

    /**
     * Returns an open connection or null. Callers must close it, and every failure path (missing
     * file, bad credentials, driver or connect error) logs and returns null rather than throwing.
     */
    public Connection getSybaseConnection() {
        logToConsole(Log.VERBOSE,"Getting sysbase db connection");
        // Once a pool exists, a pool error returns null and the method does not fall back to a
        // direct connection.
        if (getSybasePoolManager() != null) //try getting connection from pool
        {
            try {
                return getSybasePoolManager().getConnection();
            } catch (SQLException ex) {
                ex.printStackTrace(getContext().getErrorStream());
                return null;
            }
        }

        Connection c = null;

        String sybase_user = "";
        String sybase_password = "";
        // The file path comes from SybaseCredFile (default sybase.cred). Checking that it exists
        // first avoids a decrypt attempt and reports a clearer message.
        File sybase_cred_file = new File(getContext().getSystemProperties().getProperty("SybaseCredFile", "sybase.cred"));
        if (!sybase_cred_file.exists()) {
            logToConsole("Sybase crendetials file not found!");
            return c;
        }

        try {
            // Decrypts with the same key, salt and iteration count that updateSybaseCredentials
            // uses to encrypt, so both must come from the same system properties.
            String cred_string = Utils.decryptFileToString(
                    getContext().getSystemProperties().getProperty("SybaseCredFile", "sybase.cred"),
                    getContext().getSystemProperties().getEncKey(),
                    getContext().getSystemProperties().getSalt(),
                    getContext().getSystemProperties().getIterationCount()
            );
            // Expects the "user/password" layout written by updateSybaseCredentials. A string with
            // no slash makes cred_parts[1] throw, which the catch below turns into a null return.
            String[] cred_parts = cred_string.split("/");
            sybase_user = cred_parts[0];
            sybase_password = cred_parts[1];
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
            logToConsole(" ######### Failed to get credentials for sybase" + ex.toString());
            return c;
        }

        try {
            // The URL is the plain concatenation sybase_server + sybase_db +
            // "?FAKE_METADATA=true", so any separator between server and database must already be
            // part of one of those two properties.
            Class.forName("com.sybase.jdbc2.jdbc.SybDriver");
            c = DriverManager.getConnection(
                    getContext().getSystemProperties().getProperty("sybase_server") + getContext().getSystemProperties().getProperty("sybase_db") + "?FAKE_METADATA=true",
                    sybase_user,
                    sybase_password);
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
            logToConsole(" ######### Failed to connect to sybase.." + ex.toString());
            return c;
        }
        return c;
    }

    /**
     * Never returns null: if there is no connection, the query fails, the wait is interrupted or
     * the time limit passes, the caller gets an empty rowset. A non-numeric SybaseQueryTimeout
     * makes parseInt throw NumberFormatException out of this method.
     */
    public CachedRowSet sybaseResult(final String query) throws SQLException {
        Callable<CachedRowSet> callable = new Callable<CachedRowSet>() {
            @Override
            public CachedRowSet call() throws Exception {
                CachedRowSet rowset = new CachedRowSetImpl();
                // Declared outside the try so the finally block can close them; when a step never
                // ran, the close call on null throws and that exception is ignored.
                Statement statement = null;
                Connection c = null;
                ResultSet executeQuery = null;
                if ("YES".equals(getContext().getSystemProperties().getProperty("VerboseQueries", "NO"))) {
                    logToConsole( "Syb Query Exec] - " + query);
                }

                try {
                    // Fetching the connection inside the worker means connection setup also counts
                    // against the query timeout.
                    c = getSybaseConnection();
                    if (c == null) {
                        return rowset;
                    }
                    statement = c.createStatement();
                    executeQuery = statement.executeQuery(query);
                    // populate copies every row into memory, so the rowset stays readable after
                    // the finally block closes the result set, statement and connection.
                    rowset.populate(executeQuery);
                } catch (Exception ex) {
                    ex.printStackTrace(getContext().getErrorStream());
                    return rowset;
                } finally {
                    try {
                        executeQuery.close();
                    } catch (Exception ex) {
                    }
                    try {
                        statement.close();
                    } catch (Exception ex) {
                    }
                    try {
                        c.close();
                    } catch (Exception ex) {
                    }
                }
                return rowset;
            }
        };
        // Runs on the shared context thread pool, so a slow query occupies one pool thread until
        // it finishes or is cancelled.
        Future<CachedRowSet> future = getContext().getThreadPool().submit(callable);
        CachedRowSet rowset = new CachedRowSetImpl();
        try {
            // Waits SybaseQueryTimeout seconds (default 60). If get throws, rowset keeps the empty
            // instance created just above.
            rowset = future.get(Integer.parseInt(getContext().getSystemProperties().getProperty("SybaseQueryTimeout", "60")), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // cancel(true) interrupts the worker thread so a timed-out or failed query does not
            // keep running unattended; the same handling repeats for each of the three exceptions.
            future.cancel(true);
            e.printStackTrace(getContext().getErrorStream());
        } catch (ExecutionException e) {
            future.cancel(true);
            e.printStackTrace(getContext().getErrorStream());
        } catch (TimeoutException e) {
            future.cancel(true);
            e.printStackTrace(getContext().getErrorStream());
        }

        return rowset;
    }

    /**
     * Reads the same credentials as getSybaseConnection, then creates the pool; it is called once
     * at the start of each run of the service Runnable.
     */
    public void initializeSybaseConnectionPool() {
        logToConsole( "Going to setup Sybase Connection pool");

        String sybase_user = "";
        String sybase_password = "";
        File sybase_cred_file = new File(getContext().getSystemProperties().getProperty("SybaseCredFile", "sybase.cred"));
        if (!sybase_cred_file.exists()) {
            logToConsole("Sybase crendetials file not found!");
            // Without a credentials file no pool is created, and getSybaseConnection then fails
            // the same way on its direct path.
            return;
        }

        try {
            String cred_string = Utils.decryptFileToString(
                    getContext().getSystemProperties().getProperty("SybaseCredFile", "sybase.cred"),
                    getContext().getSystemProperties().getEncKey(),
                    getContext().getSystemProperties().getSalt(),
                    getContext().getSystemProperties().getIterationCount()
            );
            String[] cred_parts = cred_string.split("/");
            sybase_user = cred_parts[0];
            sybase_password = cred_parts[1];
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
            logToConsole(" ######### Failed to get credentials for sybase" + ex.toString());
            return;
        }

        try {
            // After setSybasePoolManager runs, getSybasePoolManager is no longer null and
            // getSybaseConnection takes the pooled path.
            setSybasePoolManager(new DatabaseConnectionPoolManager());
            getSybasePoolManager().setSystemProperties(getContext().getSystemProperties());
            getSybasePoolManager().createPool(
                    "com.sybase.jdbc2.jdbc.SybDriver",
                    getContext().getSystemProperties().getProperty("sybase_server") + getContext().getSystemProperties().getProperty("sybase_db") + "?FAKE_METADATA=true",
                    sybase_user,
                    sybase_password,
                    getContext().getOutputStream()
            );
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
            logToConsole(" ######### Failed to setup sybase connection pool.." + ex.toString());
            return;
        }
    }

    /**
     * Reads the first whitespace-separated token of last.ptid in the working directory. A missing
     * or unreadable file logs and yields "0", and an empty file yields "0" silently, so the first
     * query then asks for every ptid greater than 0.
     */
    public String loadPtidFromFile() {
        String ptid = "0";
        Scanner s;
        try {
            s = new Scanner(new File("last.ptid"));
            if (s.hasNext()) {
                ptid = s.next();
            }  
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
            logToConsole("Could not read ptid file " + ex.getMessage() + ". Assuming 0");
        }
        return ptid;
    }

    /**
     * Interactive setup. It prompts on standard output, joins the answers as "user/password" and
     * encrypts that into the SybaseCredFile path, which both connection paths later decrypt and
     * split on "/". Any exception is swallowed, leaving the file unchanged or partly written.
     */
    public void updateSybaseCredentials() {
        try {
            BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("#######################################");
            System.out.println("Define new sybase connection credentials");
            System.out.println("#######################################");
            System.out.println("Enter  Username: ");
            String u = bufferRead.readLine();
            String p = "";
            // System.console() is null when input is not a terminal; then the password is read as
            // a plain line from standard input.
            Console c = System.console();
            if (c == null) {
                System.out.println("Enter Password[will be shown but still secure]: ");
                p = bufferRead.readLine();
            } else {
                char[] password = c.readPassword("Enter Password: ");
                p = String.valueOf(password);
            }
            Utils.encryptFileFromString(
                    u + "/" + p,
                    getContext().getSystemProperties().getProperty("SybaseCredFile", "sybase.cred"),
                    getContext().getSystemProperties().getEncKey(),
                    getContext().getSystemProperties().getSalt(),
                    getContext().getSystemProperties().getIterationCount()
            );
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true when the current local hour lies in the half-open range [from, to) taken from
     * MoonlightEquinoxServiceTimeFrame (default "7-20"). At 19:59 the hour is 19 and the result is
     * true; at 20:00 it is false. A parse failure falls back to 7 and 20.
     */
    public boolean checkTimeInterval() {
        int from = 0;
        int to = 0;
        try {
            String fr = getContext().getSystemProperties().getProperty("MoonlightEquinoxServiceTimeFrame", "7-20");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        } catch (Exception ex) {
            from = 7;
            to = 20;
            ex.printStackTrace(getContext().getErrorStream());
        }
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        // The comparison never wraps past midnight: with a setting such as "22-6", no hour is both
        // at least 22 and below 6, so the result is always false.
        if (Integer.parseInt(formatter.format(date)) >= from && Integer.parseInt(formatter.format(date)) < to) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as checkTimeInterval, using MoonlightEquinoxChargesServiceTimeFrame with default
     * "18-19", so by default it is true only from 18:00 to 18:59.
     */
    public boolean checkChargesTimeInterval() {
        int from = 0;
        int to = 0;
        try {
            String fr = getContext().getSystemProperties().getProperty("MoonlightEquinoxChargesServiceTimeFrame", "18-19");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        } catch (Exception ex) {
            from = 18;
            to = 19;
            ex.printStackTrace(getContext().getErrorStream());
        }
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        if (Integer.parseInt(formatter.format(date)) >= from && Integer.parseInt(formatter.format(date)) < to) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the read_only value from the first ov_control row. An empty rowset (sybaseResult's
     * failure result) makes getString throw, and the catch returns "Y", so a broken connection
     * puts the service loop into its ten-minute read-only sleep.
     */
    public String checkReadOnlyFlag() {
        try {
            CachedRowSet resultset = sybaseResult("select read_only from ov_control");
            resultset.next();
            return resultset.getString("read_only");
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
            logToConsole(" ######### Failed to determine readonly flag, Y assumed.." + ex.toString());
        }
        return "Y";
    }

    /**
     * Stores today's local date as yyyyMMdd; getCurrentRunDate calls this after it has captured
     * the previous value.
     */
    public void setCurrentRunDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        setCurrentDate(formatter.format(date));
    }

    /**
     * Returns the date stored by the previous call and then refreshes it, so the value lags by one
     * call. On the first call it stores and returns today. The first call after midnight still
     * returns the previous day, and later calls return the new day.
     */
    public String getCurrentRunDate() {
        if (getCurrentDate() == null) {
            setCurrentRunDate();
            return getCurrentDate();
        }
        String Return = getCurrentDate();
        setCurrentRunDate();
        return Return;
    }

    /**
     * Sends pending charge points to the remote side, up to 2000 local rows per call. Each account
     * gets a stored-procedure call, and only after that call succeeds is its local chargePoints
     * reset to 0. A row whose remote call fails keeps its points and is picked up again on a later
     * run.
     */
    public boolean syncCharges() throws SQLException {
        CachedRowSet Result = getDbResult("select * from equinoxChargeUpdate where chargePoints>0 limit 2000");
        if (Result == null) {
            logToConsole(" ######### Failed to get resultset..");
            return false;
        }

        // An empty local result returns true before any remote connection is opened.
        if (Result.size() == 0) {
            logToConsole(" ######### No Charges to update");
            return true;
        }
        Statement statement = null;
        Connection c = null;
        try {
            c = getSybaseConnection();
            if (c == null) {
                return false;
            }
            statement = c.createStatement();
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
            return false;
        }
        while (Result.next()) {
            String AccountType;
            // The account type comes from the third character of the account, so every account
            // must have at least three characters. For example, "001..." has '1' there and maps to
            // CA, "002..." maps to SA, and any other character defaults to CA.
            if (Result.getString("account").charAt(2) == '1') {
                AccountType = "CA";
            } else if (Result.getString("account").charAt(2) == '2') {
                AccountType = "SA";
            } else {
                AccountType = "CA";
                System.out.println(Utils.currentDate() + " Unknown Account type, assuming CA");
            }
            try {
                // chargePoints is inserted unquoted, so the local column must hold a numeric value
                // for the procedure call to parse.
                statement.executeUpdate("EXEC sms_updatetran_cc('" + Result.getString("account") + "', '" + AccountType + "'," + Result.getString("chargePoints") + ")");
                logToConsole( " ######### Sent " + Result.getString("chargePoints") + " charge point(s) for account " + Result.getString("account"));
                // Runs only when executeUpdate above did not throw; an exception skips the reset
                // and leaves the row for the next run.
                executeDbUpdateNoResults("update equinoxChargeUpdate set chargePoints=0 where account = '" + Utils.escapeLine(Result.getString("account")) + "' LIMIT 1");
            } catch (Exception ex) {
                ex.printStackTrace(getContext().getErrorStream());
            }
        }
        // Cleanup runs in order rowset, statement, connection; each close has its own try, so one
        // failure does not stop the others.
        try {
            Result.close();
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }
        try {
            statement.close();
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }
        try {
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }
        return true;
    }

    /**
     * Builds an insert into loanTransactions for the current row, or returns "" when the corrected
     * phone is null or any step throws, such as an atm value that does not parse. syncTransactions
     * treats "" as a row to skip, so the row is not cached.
     */
    public String getLoanTransactionInsertionQuery(CachedRowSet rs) {
        String UpdateQuery = "";
        try {
        // The alias is the first space-separated word of customername.
        String alias = rs.getString("customername").split(" ")[0];
                String CorrectedPhone = Utils.correctPhone(rs.getString("phoneno"));
                String AlertType = "PRIOR";
                // CouponNo 9999992 gives TODAY and 9999993 gives ARREAR; any other value, which
                // from the caller's range means 9999991, stays PRIOR.
                AlertType = (rs.getInt("CouponNo") == 9999992) ? "TODAY" : AlertType;
                AlertType = (rs.getInt("CouponNo") == 9999993) ? "ARREAR" : AlertType;
                // The atm column is parsed as full month name, day and four-digit year, and
                // written back through Utils.DB_DATE_FORMAT as dueDate.
                Date d = new SimpleDateFormat("MMMM d yyyy").parse(rs.getString("atm"));
                if (CorrectedPhone != null) {
                    logToConsole(" ######### Local insert::loanTransactions");
                    // ptid is inserted without quotes, while the other values are escaped and
                    // quoted; entryDate takes the row's txtime.
                    UpdateQuery = "insert ignore into loanTransactions "
                            + "(ptid,account,alertType,amount,phone,name,alias,entryDate,dueDate)"
                            + "values("
                            + Utils.escapeLine(rs.getString("ptid")) + ","
                            + "'" + Utils.escapeLine(String.valueOf(rs.getString("account"))) + "',"
                            + "'" + AlertType + "',"
                            + "'" + Utils.escapeLine(rs.getString("txamount")) + "',"
                            + "'" + CorrectedPhone + "',"
                            + "'" + Utils.escapeLine(rs.getString("customername")) + "',"
                            + "'" + Utils.escapeLine(alias) + "',"
                            + "'" + Utils.escapeLine(String.valueOf(rs.getString("txtime"))) + "',"
                            + "'" + Utils.DB_DATE_FORMAT.format(d) + "')";
                }
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }
        return UpdateQuery;
    }

    /**
     * Imports new remote rows into local tables, with the target chosen by CouponNo. Rows already
     * in the cache are skipped. A row is cached, and currentPtid advances, only when its local
     * insert reports success, except birthday rows, which are cached without moving currentPtid.
     * Failed rows are retried on later polls while the query still selects them.
     */
    public boolean syncTransactions() throws Exception {

        // Covers the first call, when currentPtid is still null, by reloading the last persisted
        // value.
        if (!Utils.isInteger(currentPtid)) {
            setCurrentPtid(loadPtidFromFile());
        }
        String HistoricalPollCount = getContext().getSystemProperties().getProperty("MEHistoricalPollCount", "2000");
        String Query = "select * from sms_notification_sc where ptid>" + getCurrentPtid() + " ";
        if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("SyncSybaseWithNoLock", "NO"))) {
            Query = "select * from sms_notification_sc NOLOCK where ptid>" + getCurrentPtid() + " ";
        }
        Date now = new Date();
        // At most once every two minutes since the last historical poll, the lower bound widens to
        // currentPtid minus MEHistoricalPollCount, evaluated by the remote server. For example,
        // currentPtid 50000 with the default 2000 selects ptid above 48000. Birthday rows are
        // excluded from this wider window.
        Date tempDate = DateUtils.addMinutes(getLastPollDate(), 2);
        boolean HistoricalPoll = false;
        if (now.after(tempDate)) {//check after 2 minutes
            logToConsole("2 Mins elapsed ; Going to do historical poll to pick any missing txns ");
            Query = "select * from sms_notification_sc where ptid>" + getCurrentPtid() + "-" + HistoricalPollCount + " and CouponNo<>3333333 ";
            if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("SyncSybaseWithNoLock", "NO"))) {
                Query = "select * from sms_notification_sc NOLOCK where ptid>" + getCurrentPtid() + "-" + HistoricalPollCount + " and CouponNo<>3333333 ";
            }
            // Resetting the poll time here means the next historical poll comes two minutes after
            // this one.
            setLastPollDate(now);
            HistoricalPoll = true;
        }
        // Unless SyncHistoricalTransactions is YES, rows are limited to txtime after the run date.
        // Because getCurrentRunDate lags by one call, this bound uses the date stored by the
        // previous sync.
        Query += ("YES".equals(getContext().getSystemProperties().getProperty("SyncHistoricalTransactions", "NO")) ? " " : " and txtime>'" + getCurrentRunDate() + "'");
        // With SyncWithWhereClause set to NO, every filter above is discarded and the whole table
        // is read on each call; the cache then stops rows from being re-imported.
        if ("NO".equals(getContext().getSystemProperties().getProperty("SyncWithWhereClause", "YES"))) {
            logToConsole("Dropping where Sync, pick all transactions ");
            Query = "select * from sms_notification_sc nolock ";
        }
        CachedRowSet resultset = sybaseResult(Query);
        if (resultset == null) {
            logToConsole(" ######### Failed to get resultset..");
            return false;
        }

        // An empty result also returns true without rewriting last.ptid.
        if (resultset.size() == 0) {
            if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel"))) {
                logToConsole(" ######### No Equinox txns to sync");
            }
            return true;
        }

        String UpdateQuery;
        while (resultset.next()) {
            try {
                // For example, account "A1", txamount " 100 " and ptid "77" give the key
                // "A110077". A null txamount or ptid throws here, and the row is logged and
                // skipped.
                String CacheString = resultset.getString("account") + resultset.getString("txamount").trim() + resultset.getString("ptid").trim();
                if (getCurrentTransactionsCache().containsKey(CacheString)) {
                    continue;
                } else {
                    UpdateQuery = "";
                    // 9999991 to 9999993 are loan alerts, 9999999 is an account row, 3333333 is a
                    // birthday row, and any other value is treated as a draw.
                    if (resultset.getInt("CouponNo") >= 9999991 && resultset.getInt("CouponNo") <= 9999993) {
                        UpdateQuery = getLoanTransactionInsertionQuery(resultset);
                    } else if (resultset.getInt("CouponNo") == 9999999) {
                        try {
                            String alias = resultset.getString("customername").split(" ")[0];
                            String CorrectedPhone = Utils.correctPhone(resultset.getString("phoneno"));
                            // The account comes from column 2 by position rather than by name.
                            String auto_sub_query = "CALL AccountAutoSub('"
                                    + Utils.escapeLine(resultset.getString(2))
                                    + "', '"
                                    + Utils.escapeLine(resultset.getString("customername"))
                                    + "', '"
                                    + Utils.escapeLine(alias)
                                    + "', '"
                                    + CorrectedPhone
                                    + "')";
                            if (CorrectedPhone != null) {
                                logToConsole(" Auto Sub / Update in progress "
                                        + resultset.getString(2)
                                        + "/"
                                        + resultset.getString("customername")
                                        + "/"
                                        + alias
                                        + "/"
                                        + CorrectedPhone
                                );
                                // A failed auto-subscription only logs; the currentTransactions
                                // insert below still runs for this row.
                                if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                                    executeDbUpdateNoResults(auto_sub_query);
                                } else {
                                    logToConsole("Auto subscription is not enabled...skipping AutoSub");
                                }
                            } else {
                                logToConsole(" Auto Sub / Update skipped due to incorrect phone:" + resultset.getString("phoneno"));
                            }
                        } catch (Exception ex) {
                            logToConsole(" ######### Auto subscription failed. " + ex.getMessage());
                        }
                        // A null balance in column 4 is stored as "0".
                        String Balance = resultset.getString(4) == null ? "0" : resultset.getString(4);
                        UpdateQuery = "insert ignore into "
                                + "currentTransactions"
                                + "   (account, txamount, balance, reference, instruction, atm, branch"
                                + ", transactionType, txtime, customerName, customerPhone)  "
                                + "values"
                                + " (  '" + Utils.escapeLine(resultset.getString("account")) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("txamount")) + "' "
                                + ", '" + Utils.escapeLine(Balance) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("ptid")) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("instruction")) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("atm")) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("branch")) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("transactionType")) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("txtime")) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("CustomerName")) + "' "
                                + ", '" + Utils.escapeLine(resultset.getString("PhoneNo")) + "' "
                                + " ) ";
                        logToConsole(" ######### Local insert::currentTransactions");
                    } else if (resultset.getInt("CouponNo") == 3333333) {//Birthday check
                        // During a historical poll, birthday rows are marked as seen without being
                        // forwarded, so an alert is sent only from a normal poll.
                        if (HistoricalPoll) { //ignore historical birthday data, only mark it as seen
                            getCurrentTransactionsCache().put(CacheString, CacheString);
                            continue;
                        }
                        if ("YES".equals(getContext().getSystemProperties().getProperty("ENABLESYBASEBIRTHDAYS", "NO"))) {
                            logToConsole( "Instructing birthdayAlertsService service to process birthdayAlertsService alert for " + resultset.getString("CustomerName"));
                            getBirthdayAlertsService().processBirthdayFromEquinoxData(resultset);
                        }
                        // Birthday rows are cached whether or not they were forwarded, and they do
                        // not advance currentPtid.
                        getCurrentTransactionsCache().put(CacheString, CacheString);
                        continue;
                    } else {//draws
                        logToConsole(" ######### Local insert::drawTransactions");
                        // Columns are read by position: 2 to 10, 12 and 14 are copied, column 11
                        // is unused, and the phone comes from the corrected phoneno. A null
                        // corrected phone leaves UpdateQuery empty, so nothing is inserted or
                        // cached.
                        String CorrectedPhone = Utils.correctPhone(resultset.getString("phoneno"));
                        if (CorrectedPhone != null) {
                            UpdateQuery = "insert ignore into "
                                    + "drawTransactions (account,txamount,balance,reference,instruction,"
                                    + "atm,branch,transactionType,txtime,numberofcoupons,phonenumber,customername)"
                                    + " values("
                                    + "'" + Utils.escapeLine(resultset.getString(2)) + "',"
                                    + "'" + Utils.escapeLine(String.valueOf(resultset.getString(3))) + "',"
                                    + "'" + Utils.escapeLine(String.valueOf(resultset.getString(4))) + "',"
                                    + "'" + Utils.escapeLine(resultset.getString(5)) + "',"
                                    + "'" + Utils.escapeLine(resultset.getString(6)) + "',"
                                    + "'" + Utils.escapeLine(String.valueOf(resultset.getString(7))) + "',"
                                    + "'" + Utils.escapeLine(String.valueOf(resultset.getString(8))) + "',"
                                    + "'" + Utils.escapeLine(String.valueOf(resultset.getString(9))) + "',"
                                    + "'" + Utils.escapeLine(String.valueOf(resultset.getString(10))) + "',"
                                    + "'" + Utils.escapeLine(resultset.getString(12)) + "',"
                                    + "'" + CorrectedPhone + "',"
                                    + "'" + Utils.escapeLine(resultset.getString(14)) + "')";
                        }
                    }

                    // Rows that build no query, or whose insert reports failure, stay out of the
                    // cache and are considered again on a later poll.
                    if (!"".equals(UpdateQuery)) {
                        if (executeDbUpdateNoResults(UpdateQuery)) {
                            // currentPtid follows the rows in the order they are returned, so
                            // after the loop it holds the ptid of the last row that was inserted
                            // successfully.
                            setCurrentPtid(resultset.getString("ptid"));
                            getCurrentTransactionsCache().put(CacheString, CacheString);
                        }
                    }
                }
            } catch (Exception ex) {
                logToConsole("An error occured while importing a transaction. " + ex.getMessage());
                ex.printStackTrace(getContext().getErrorStream());
            }

        }

        // Written once per call after the loop, so a restart resumes from the last committed
        // position instead of re-reading the file per row.
        updatePtidFile(getCurrentPtid());
        logToConsole( "" + getCurrentTransactionsCache().size() + " Transactions processed so far ");
        return true;
    }

    /**
     * Overwrites last.ptid in the working directory, the same file loadPtidFromFile reads, with
     * just the ptid text.
     */
    public void updatePtidFile(String ptid) throws Exception {
        PrintStream FileStream = new PrintStream(new FileOutputStream("last.ptid"));
        FileStream.print(ptid);
        FileStream.close();
    }

    /**
     * @return the currentPtid
     */
    public String getCurrentPtid() {
        return currentPtid;
    }

    /**
     * @param currentPtid the currentPtid to set
     */
    public void setCurrentPtid(String currentPtid) {
        this.currentPtid = currentPtid;
    }

    /**
     * @return the currentDate
     */
    public String getCurrentDate() {
        return currentDate;
    }

    /**
     * @param currentDate the currentDate to set
     */
    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * @return the LastPollDate
     */
    public Date getLastPollDate() {
        return LastPollDate;
    }

    /**
     * @param LastPollDate the LastPollDate to set
     */
    public void setLastPollDate(Date LastPollDate) {
        this.LastPollDate = LastPollDate;
    }

    /**
     * @return the currentTransactionsCache
     */
    public HashMap<String, String> getCurrentTransactionsCache() {
        return currentTransactionsCache;
    }

    /**
     * @param currentTransactionsCache the currentTransactionsCache to set
     */
    public void setCurrentTransactionsCache(HashMap<String, String> currentTransactionsCache) {
        // Replacing the map discards every remembered key, so rows still inside the query window
        // would be inserted again unless the local tables ignore duplicates.
        this.currentTransactionsCache = currentTransactionsCache;
    }

    /**
     * @return the birthdayAlertsService
     */
    public BirthdayAlertsService getBirthdayAlertsService() {
        return birthdayAlertsService;
    }

    /**
     * @param birthdayAlertsService the birthdayAlertsService to set
     */
    public void setBirthdayAlertsService(BirthdayAlertsService birthdayAlertsService) {
        this.birthdayAlertsService = birthdayAlertsService;
    }

    /**
     * @return the SybasePoolManager
     */
    public DatabaseConnectionPoolManager getSybasePoolManager() {
        return SybasePoolManager;
    }

    /**
     * @param SybasePoolManager the SybasePoolManager to set
     */
    public void setSybasePoolManager(DatabaseConnectionPoolManager SybasePoolManager) {
        this.SybasePoolManager = SybasePoolManager;
    }

    /**
     * Only builds the Runnable and hands it to setServiceRunnable; starting it and
     * isServiceEnabled are handled by the inherited service code.
     */
    @Override
    public void setServiceRules() {
        Runnable ME_Runnable = new Runnable() {
            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " ### Equinox integration service is now starting.");

                // Runs once per start of the Runnable; if it fails, getSybaseConnection keeps
                // opening direct connections.
                initializeSybaseConnectionPool(); //we should pool our connections.
                // isServiceEnabled is checked on every pass, so the loop ends only at the top of
                // an iteration, after any sleep in progress has finished.
                while (isServiceEnabled()) {
                    try {
                        //check system/compatibility errors first
                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
                            Thread.sleep(7000);
                            continue;
                        }

                        if (!checkTimeInterval()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "####### Current times is black listed, sleep for 30 minutes");
                            // Outside the allowed hours the loop sleeps 1800000 ms (30 minutes),
                            // so work can begin up to 30 minutes after the window opens.
                            Thread.sleep(1800000);
                            continue;
                        }
                        String readOnlyCheck = checkReadOnlyFlag();
                        // A "Y" flag, which includes a failed flag query, causes a 600000 ms (10
                        // minute) sleep before the next check.
                        if ("Y".equals(readOnlyCheck)) {
                            getContext().getOutputStream().println(Utils.currentDate() + "####### View Only Mode - The System is in View Only Mode, sleeping for 10 minutes");
                            Thread.sleep(600000);
                            continue;
                        }
                        syncTransactions();
                        // The loop runs every SybaseIdleTime ms, so syncCharges is called
                        // repeatedly throughout the charge window, each time handling up to 2000
                        // pending rows.
                        if (checkChargesTimeInterval()) {
                            getContext().getOutputStream().println(Utils.currentDate() + " ### Updating charges into equinox.");
                            syncCharges();
                        }
                        // SybaseIdleTime defaults to 5000 ms; a non-numeric value throws here and
                        // is handled by the 7-second back-off below.
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("SybaseIdleTime", "5000")));
                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try { //back off before retrying
                            Thread.sleep(7000);
                        } catch (InterruptedException e) {
                        }
                    }

                }

                // Reached only after isServiceEnabled returns false; the pool created at startup
                // is left as it is.
                getContext().getOutputStream().println(Utils.currentDate() + " ### Moonlight Integration service is now exiting.");

            }
        };
        setServiceRunnable(ME_Runnable);
    }

}

package com.rallenex.Moonlight.Core;

import com.sun.rowset.CachedRowSetImpl;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.HtmlEmail;

/**
 * Base of the Moonlight objects: holds the context and gives logging, settings, database access
 * through the context's pool, plain JDBC access to other databases, jobs on the context's thread
 * pool and e-mail.
 */
public class CoreObject {

    private final MoonlightContext context;

    /**
     * A null context is replaced by an empty one.
     */
    public CoreObject(MoonlightContext context) {
        this.context = context == null ? new MoonlightContext() : context;
    }

    public MoonlightContext getContext() {
        return context;
    }

    public void logToConsole(String message) {
        PrintStream out = getContext().getOutputStream();
        (out == null ? System.out : out).println(Utils.currentDate() + " - " + message);
    }

    /**
     * Written only when the configured LOGLEVEL is at or below the given level.
     */
    public void logToConsole(Integer level, String message) {
        if (Log.getLogLevel(getContext()) <= level) {
            logToConsole(message);
        }
    }

    public String getProperty(String key) {
        return getContext().getSystemProperties().getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return getContext().getSystemProperties().getProperty(key, defaultValue);
    }

    public void initLogs() throws Exception {
        getContext().initLogs(getClass());
    }

    public void spawnJob(Runnable job) {
        getContext().getThreadPool().execute(job);
    }

    private void logQuery(String query) {
        if ("YES".equals(getProperty("VerboseQueries", "NO"))) {
            logToConsole("[Query Exec] - " + query);
        }
    }

    private interface ConnectionSource {
        Connection open() throws SQLException;
    }

    /**
     * Runs a query on a connection of the source. Failures are logged and give an empty row set.
     */
    private CachedRowSet query(ConnectionSource source, String query) throws SQLException {
        logQuery(query);
        try (Connection c = source.open(); Statement s = c.createStatement(); ResultSet res = s.executeQuery(query)) {
            CachedRowSet rowset = new CachedRowSetImpl();
            rowset.populate(res);
            return rowset;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            logToConsole("Query failed: " + e.getMessage());
            return new CachedRowSetImpl();
        }
    }

    private boolean update(ConnectionSource source, String query) {
        logQuery(query);
        try (Connection c = source.open(); Statement s = c.createStatement()) {
            s.executeUpdate(query);
            return true;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            logToConsole("Update failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs a query on the main database. Failures are logged and give an empty row set.
     */
    public CachedRowSet getDbResult(String query) throws SQLException {
        return query(() -> getContext().getPoolManager().getConnection(), query);
    }

    public boolean executeDbUpdateNoResults(String query) {
        return update(() -> getContext().getPoolManager().getConnection(), query);
    }

    /**
     * Runs the statements in one transaction: code 0 when all were committed, else 5 and the error,
     * with nothing applied.
     */
    public OperationReturn executeUpdatesAsTransaction(String[] queries) {
        OperationReturn r = new OperationReturn();
        try (Connection c = getContext().getPoolManager().getConnection()) {
            boolean autoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try (Statement s = c.createStatement()) {
                for (String q : queries) {
                    logQuery(q);
                    s.execute(q);
                }
                c.commit();
                r.setCodeAndMessage(0, queries.length + " updates committed");
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(autoCommit);
            }
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            r.setCodeAndMessage(5, "Transaction failed: " + e.getMessage());
        }
        return r;
    }

    /**
     * The text may hold several statements separated by ';' (the connection must allow multiple
     * queries).
     */
    public OperationReturn executeUpdatesAsTransaction(String queries) {
        return executeUpdatesAsTransaction(new String[]{queries});
    }

    public Connection getMSSQLConnection(String url) throws SQLException {
        return DriverManager.getConnection(url);
    }

    /**
     * Runs a query on the database at the JDBC URL. Failures are logged and give an empty row set.
     */
    public CachedRowSet getMSSQLResult(String url, String query) throws SQLException {
        return query(() -> getMSSQLConnection(url), query);
    }

    public boolean doMssqlUpdate(String url, String query) {
        return update(() -> getMSSQLConnection(url), query);
    }

    public boolean sendEmail(String address, String subject, String message, String attachment) {
        HtmlEmail email = buildEmail(address, subject, message, attachment);
        try {
            email.send();
            return true;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            logToConsole("Failed to send email " + e.getMessage());
            return false;
        }
    }

    /**
     * A plain HTML e-mail through the SMTP settings, without attachments.
     */
    public HtmlEmail buildEmail(String address, String subject, String message, String attachment) {
        try {
            SystemProperties p = getContext().getSystemProperties();
            HtmlEmail email = new HtmlEmail();
            email.setHostName(p.getProperty("SMTPAddress"));
            email.setSmtpPort(Integer.parseInt(p.getProperty("SMTPServerPort", "25")));
            if ("true".equals(p.getProperty("SMTPAuthentication"))) {
                email.setAuthenticator(new DefaultAuthenticator(p.getProperty("SMTPUsername"), p.getProperty("SMTPPassword")));
            }
            for (String to : address.split(",")) {
                email.addTo(to.trim());
            }
            email.setFrom(p.getSystemEmail(), p.getSystemSenderName());
            email.setSubject(subject);
            email.setHtmlMsg(message);
            return email;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            return null;
        }
    }
}

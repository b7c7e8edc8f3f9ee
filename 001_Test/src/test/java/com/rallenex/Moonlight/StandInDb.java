/*
 * Opens a new JDBC connection on every call to one of two H2 databases served over TCP on
 * localhost, one in SQL Server mode and one in Oracle mode, as user sa. execute runs its
 * statements in order on one Statement, and value returns the first column of the first row, or
 * null when there is none.
 */
package com.rallenex.Moonlight;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The SQL Server ("consolidated") and Oracle ("cards") stand-in databases on the H2 server that
 * start-h2-server.sh runs on this machine.
 */
public class StandInDb {

    public static final String SQLSERVER = "jdbc:h2:tcp://localhost:9092/consolidated;MODE=MSSQLServer;SCHEMA=DBO";
    public static final String ORACLE = "jdbc:h2:tcp://localhost:9092/cards;MODE=Oracle";

    /**
     * An exception stops the loop at the failing statement. Earlier statements stay applied, since
     * JDBC connections auto-commit by default.
     */
    public static void execute(String url, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
    }

    public static String value(String url, String query) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); ResultSet r = c.createStatement().executeQuery(query)) {
            return r.next() ? r.getString(1) : null;
        }
    }
}

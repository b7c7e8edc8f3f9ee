/*
 * Stand-in (stubs/) for the SQL Server JDBC driver, which can't be had here. It takes the URLs
 * "jdbc:sqlserver://host:port;databaseName=db;user=...;password=..." that the VisionFund, MFS,
 * Pride BR and bounced-cheque settings hold and hands each connection to the H2 database "db" in
 * SQL Server mode, default schema dbo, on the H2 server at host:port (started by
 * start-h2-server.sh, tables from stubs/sql/sqlserver.sql). "EXEC procedure ..." is sent as
 * "CALL procedure(...)".
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import stubjdbc.ProcedureCalls;
import stubjdbc.StandInDriver;

public class SQLServerDriver extends StandInDriver {

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SQLServerDriver() {
        super("jdbc:sqlserver://");
    }

    @Override
    protected Connection open(String address, Properties info) throws SQLException {
        String[] parts = address.split(";");
        Properties props = new Properties();
        props.putAll(info);
        String database = "master";
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            if (kv[0].equalsIgnoreCase("databaseName")) {
                database = kv[1];
            } else if (kv.length == 2 && (kv[0].equalsIgnoreCase("user") || kv[0].equalsIgnoreCase("password"))) {
                props.setProperty(kv[0].toLowerCase(), kv[1]);
            }
        }
        props.putIfAbsent("password", "");
        return ProcedureCalls.wrap(DriverManager.getConnection("jdbc:h2:tcp://" + parts[0] + "/" + database
                + ";MODE=MSSQLServer;SCHEMA=DBO", props));
    }
}

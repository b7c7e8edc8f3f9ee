/*
 * Stand-in (stubs/) for the Sybase JDBC driver, which can't be had here. It takes the URLs
 * "jdbc:sybase:Tds:host:port/database?..." that MoonlightEquinox builds and hands each connection
 * to the MariaDB server at host:port, database "database" (see stubs/sql/equinox.sql). Sybase's
 * "EXEC procedure(...)" is sent as "CALL procedure(...)".
 */
package com.sybase.jdbc2.jdbc;

import stubjdbc.ProcedureCalls;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements Driver {

    private static final String PREFIX = "jdbc:sybase:Tds:";

    static {
        try {
            DriverManager.registerDriver(new SybDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String target = "jdbc:mariadb://" + url.substring(PREFIX.length()).split("\\?")[0]
                + "?useOldAliasMetadataBehavior=true";
        return ProcedureCalls.wrap(DriverManager.getConnection(target, info));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

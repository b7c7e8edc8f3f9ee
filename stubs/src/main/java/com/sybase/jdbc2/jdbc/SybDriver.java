/*
 * Stand-in (stubs/) for the Sybase JDBC driver, which can't be had here. It takes the URLs
 * "jdbc:sybase:Tds:host:port/database?..." that MoonlightEquinox builds and hands each connection
 * to the MariaDB server at host:port, database "database" (see stubs/sql/equinox.sql). Sybase's
 * "EXEC procedure(...)" is sent as "CALL procedure(...)".
 */
package com.sybase.jdbc2.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import stubjdbc.ProcedureCalls;
import stubjdbc.StandInDriver;

public class SybDriver extends StandInDriver {

    static {
        try {
            DriverManager.registerDriver(new SybDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SybDriver() {
        super("jdbc:sybase:Tds:");
    }

    @Override
    protected Connection open(String address, Properties info) throws SQLException {
        return ProcedureCalls.wrap(DriverManager.getConnection(
                "jdbc:mariadb://" + address.split("\\?")[0] + "?useOldAliasMetadataBehavior=true", info));
    }
}

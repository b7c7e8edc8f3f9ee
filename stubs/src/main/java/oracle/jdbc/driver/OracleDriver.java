/*
 * Stand-in (stubs/) for Oracle's JDBC driver, which can't be had here. It takes the thin URLs
 * "jdbc:oracle:thin:@host:port:database" that CreditCardService builds and hands each connection
 * to the H2 database "database" in Oracle mode on the H2 server at host:port (started by
 * start-h2-server.sh, tables from stubs/sql/oracle.sql).
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import stubjdbc.StandInDriver;

public class OracleDriver extends StandInDriver {

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleDriver() {
        super("jdbc:oracle:thin:@");
    }

    @Override
    protected Connection open(String address, Properties info) throws SQLException {
        int split = address.lastIndexOf(':');
        return DriverManager.getConnection("jdbc:h2:tcp://" + address.substring(0, split) + "/" + address.substring(split + 1)
                + ";MODE=Oracle", info);
    }
}

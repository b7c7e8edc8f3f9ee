package com.rallenex.Moonlight.Core;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps one pool, either BoneCP or HikariCP. setSystemProperties must run before createPool, and
 * createPool before getConnection or shutdownConnectionPool.
 */
public class DatabaseConnectionPoolManager {

    private BoneCP connectionPool = null;
    private Properties SystemProperties;
    private HikariDataSource hikariDataSource;
    boolean hikariMode = false;
    boolean bonecpMode = false;

    public void createPool(String Driver, String DbAddress, String DbUser, String DbPassword, PrintStream out) {
        // Matches "hikari" in any case. A missing property or any other value selects BoneCP.
        if (StringUtils.equalsIgnoreCase("hikari", getSystemProperties().getProperty("ConnectionPoolProvider"))) {
            createHikariConnectionPool(Driver, DbAddress, DbUser, DbPassword, out);
            hikariMode = true;
        } else {
            createBoneCpConnectionPool(Driver, DbAddress, DbUser, DbPassword, out);
            bonecpMode = true;
        }
    }

    private void createBoneCpConnectionPool(String Driver, String DbAddress, String DbUser, String DbPassword,
            PrintStream out) {
        // load the database driver (make sure this is in your classpath!)
        try {
            // A missing driver class is only reported to out, and pool setup below still goes
            // ahead.
            Class.forName(Driver);
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            out.println("Couldn't find the driver!");
        }

        // setup the connection pool
        try {
            BoneCPConfig config = new BoneCPConfig();
            config.setJdbcUrl(DbAddress); // jdbc url specific to your database, eg jdbc:mysql://127.0.0.1/yourdb
            config.setUsername(DbUser);
            config.setPassword(DbPassword);
            // A non-numeric value throws NumberFormatException, which the SQLException handler
            // does not catch.
            config.setMinConnectionsPerPartition(new Integer(getSystemProperties().getProperty(
                    "MinConnectionsPerPartition", "1")));
            config.setMaxConnectionsPerPartition(new Integer(getSystemProperties().getProperty(
                    "MaxConnectionsPerPartition", "10")));
            // BoneCP splits connections across partitions. The defaults of 1 partition * 10 allow
            // 10 connections in total.
            config.setPartitionCount(new Integer(getSystemProperties().getProperty("PartitionCount", "1")));
            config.setAcquireIncrement(1);
            config.setIdleConnectionTestPeriodInMinutes(10);
            config.setIdleMaxAgeInMinutes(5);
            config.setConnectionTimeout(30, TimeUnit.SECONDS);
            config.setQueryExecuteTimeLimit(60, TimeUnit.SECONDS);
            // Lazy init opens no connections here, so a bad URL or bad credentials show up on the
            // first getConnection.
            config.setLazyInit(true);
            config.setReleaseHelperThreads(1);
            config.setStatementReleaseHelperThreads(1);
            config.setAcquireRetryAttempts(3);
            config.setAcquireRetryDelay(2, TimeUnit.SECONDS);
            config.setPoolAvailabilityThreshold(0);
            config.setLogStatementsEnabled(true);
            // setup the connection pool
            connectionPool = new BoneCP(config); // setup the connection pool
            out.println("Connection pool created with driver " + Driver + "; DB: " + DbAddress + "; User: " + DbUser);
        } catch (SQLException e) {
            // On failure connectionPool stays null.
            e.printStackTrace(out);
        }
    }

    protected void createHikariConnectionPool(String Driver, String DbAddress, String DbUser, String DbPassword,
            PrintStream out) {
        try {
            Properties props = new Properties();
            // HikariConfig maps these keys to its setters. The "dataSource." prefix passes the
            // value to the driver's DataSource.
            props.setProperty("dataSource.user", DbUser);
            props.setProperty("dataSource.password", DbPassword);
            props.setProperty("jdbcUrl", DbAddress);
            props.setProperty("driverClassName", Driver);
            props.setProperty("poolName", "-HikariPool");
            // Defaults are 1 idle and 5 connections at most. The property name
            // MininumIdleConnections is read as written.
            props.setProperty("minimumIdle", getSystemProperties().getProperty("MininumIdleConnections", "1"));
            props.setProperty("maximumPoolSize", getSystemProperties().getProperty("MaximumConnectionPoolSize", "5"));
            props.put("dataSource.logWriter", new PrintWriter(out));
            HikariConfig config = new HikariConfig(props);
            final HikariDataSource hikariDataSource = new HikariDataSource(config);
            setHikariDataSource(hikariDataSource);
        } catch (Exception e) {
            // Any failure is printed to System.err and leaves hikariDataSource null.
            e.printStackTrace();
        }
    }

    protected BoneCP getConnectionPool() {
        return connectionPool;
    }

    public Connection getConnection() throws SQLException {
        if (hikariMode) {
            return getHikariDataSource().getConnection();
        }
        // Used whenever hikariMode is false, so it needs a BoneCP pool from createPool.
        return getConnectionPool().getConnection();
    }

    public void shutdownConnectionPool() {
        if (hikariMode) {
            getHikariDataSource().close();
        } else {
            getConnectionPool().shutdown();
        }
    }

    public void setConnectionPool(BoneCP connectionPool) {
        this.connectionPool = connectionPool;
    }

    public Properties getSystemProperties() {
        return SystemProperties;
    }

    public void setSystemProperties(Properties SystemProperties) {
        this.SystemProperties = SystemProperties;
    }

    protected void setHikariDataSource(HikariDataSource hikariDataSource) {
        this.hikariDataSource = hikariDataSource;
    }

    protected HikariDataSource getHikariDataSource() {
        return hikariDataSource;
    }

}

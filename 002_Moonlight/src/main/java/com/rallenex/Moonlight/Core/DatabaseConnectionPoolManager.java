/*
 * Sets up a JDBC connection pool backed by either HikariCP or BoneCP and hands out connections
 * from it. The provider is chosen in createPool from the "ConnectionPoolProvider" entry of the
 * properties, so setSystemProperties must be called first. getConnection and
 * shutdownConnectionPool then send each call to the Hikari data source when hikariMode is set, and
 * to the BoneCP pool otherwise. Hikari settings are kept in fields, so the data source can be
 * built later without arguments if the first attempt left it null.
 */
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
 * Database connection pooling manager.<br>
 * Uses either a Hikari or a BoneCP pool, depending on the "ConnectionPoolProvider" property.
 */
public class DatabaseConnectionPoolManager{
	/**
	 * Stays null until createBoneCpConnectionPool succeeds or setConnectionPool is called.
	 */
	protected BoneCP connectionPool = null;
	protected Properties systemProperties;
	protected HikariDataSource hikariDataSource;
	
	/**
	 * Set by createPool; getConnection and shutdownConnectionPool test only hikariMode.
	 */
	boolean hikariMode=false, bonecpMode=false;
	/**
	 * Cached by createHikariConnectionPool so that createHikariPoolFromCached can rebuild the data
	 * source with no arguments.
	 */
	protected String 
			hikariDriver, 
			hikariAddress, 
			hikariDbUser, 
			hikariDbPassword;
	protected PrintStream hikariout;

	public void createPool(String Driver, String DbAddress, String DbUser,
			String DbPassword, PrintStream out){
		// The match ignores case, so "Hikari" or "HIKARI" selects Hikari; an absent property
		// (null) or any other value selects BoneCP.
		if (StringUtils.equalsIgnoreCase("hikari", getSystemProperties().getProperty("ConnectionPoolProvider"))){
			createHikariConnectionPool(Driver, DbAddress, DbUser,
					DbPassword, out);
			// Set even when Hikari creation caught an exception and left the data source null;
			// getHikariDataSource then retries on first use.
			hikariMode=true;
		} else {
			createBoneCpConnectionPool(Driver, DbAddress, DbUser,
					DbPassword, out);
			bonecpMode=true;
		}
	}

	protected void createBoneCpConnectionPool(String Driver, String DbAddress, String DbUser,
			String DbPassword, PrintStream out){
		// A missing driver class is only reported, and pool setup continues anyway.
		try {
			Class.forName(Driver);
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			out.println("Couldn't find the driver!");
		}
		try {
			// setup the connection pool
			BoneCPConfig config = new BoneCPConfig();
			// JDBC url, for mysql is something like:
			// jdbc:mysql://localhost:3306
			config.setJdbcUrl(DbAddress);
			// the JDBC username to use when connecting.
			config.setUsername(DbUser);
			// the JDBC password to use when connecting.
			config.setPassword(DbPassword);

			// partition settings
			config.setMinConnectionsPerPartition(Integer.parseInt(getSystemProperties().getProperty(
					"MinConnectionsPerPartition", "1")));
			// Integer.parseInt throws NumberFormatException on a non-numeric value, which the
			// SQLException handler below does not catch, so it propagates out of createPool.
			config.setMaxConnectionsPerPartition(Integer.parseInt(getSystemProperties().getProperty(
					"MaxConnectionsPerPartition", "10")));
			config.setPartitionCount(Integer.parseInt(getSystemProperties().getProperty(
					"PartitionCount", "1")));

			config.setAcquireIncrement(1);
			config.setIdleConnectionTestPeriodInMinutes(10);
			config.setIdleMaxAgeInMinutes(5);
			config.setConnectionTimeout(30, TimeUnit.SECONDS);
			config.setQueryExecuteTimeLimit(60, TimeUnit.SECONDS);
			config.setLazyInit(true);
			config.setReleaseHelperThreads(1);
			config.setStatementReleaseHelperThreads(1);
			config.setAcquireRetryAttempts(3);
			config.setAcquireRetryDelay(2, TimeUnit.SECONDS);
			config.setPoolAvailabilityThreshold(0);
			config.setLogStatementsEnabled(true);
			connectionPool = new BoneCP(config);
			out.println("Connection pool created with driver " + Driver
					+ "; DB: " + DbAddress + "; User: " + DbUser);
		} catch (SQLException e) {
			// On failure connectionPool keeps its previous value, null on a first call.
			e.printStackTrace(out);
		}
	}
	
	protected void createHikariConnectionPool(String Driver, String DbAddress, String DbUser,
			String DbPassword, PrintStream out){
		hikariDriver=Driver;
		hikariAddress = DbAddress;
		hikariDbUser = DbUser;
		hikariDbPassword = DbPassword;
		hikariout = out;
		createHikariPoolFromCached();
	}

	/**
	 * Synchronized, with the null check below, so concurrent callers build a single data source,
	 * and later calls return at once.
	 */
	protected synchronized void createHikariPoolFromCached() {
		if (hikariDataSource!=null) return;
		try {
			Properties props = new Properties();
			props.setProperty("dataSource.user", hikariDbUser);
			props.setProperty("dataSource.password", hikariDbPassword);
			props.setProperty("jdbcUrl", hikariAddress);
			props.setProperty("driverClassName", hikariDriver);
			props.setProperty("poolName", "-HikariPool");
			// When the properties are absent, minimumIdle defaults to 1 and maximumPoolSize to 5.
			props.setProperty("minimumIdle", getSystemProperties().getProperty("MininumIdleConnections", "1"));
			// Maximum connection pool count
			props.setProperty("maximumPoolSize", getSystemProperties().getProperty("MaximumConnectionPoolSize", "5"));
			
			// put is used instead of setProperty because the value is a PrintWriter, not a String.
			props.put("dataSource.logWriter", new PrintWriter(hikariout));

			HikariConfig config = new HikariConfig(props);
			System.out.println("Loading hikari config " + config);
			// This local shadows the field; the field is assigned only through
			// setHikariDataSource.
			HikariDataSource hikariDataSource = new HikariDataSource(config);
			System.out.println("Setting hikari source " + hikariDataSource);
			setHikariDataSource(hikariDataSource);
			System.out.println("Finished setting hikari source " + hikariDataSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Database connection pool getter.<br>
	 * Returns the BoneCP specific object.
	 * @return Database connection pool
	 */
	protected BoneCP getConnectionPool() {
		return connectionPool;
	}
	
	/**
	 * Gets a connection from connection pool.
	 * @return Database connection
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		// Any mode other than Hikari goes to the BoneCP pool, including when createPool was never
		// called.
		if (hikariMode){
			return getHikariDataSource().getConnection();
		} else {
			return getConnectionPool().getConnection();
		}
	}
	
	/**
	 * Instructs the pool to shutdown itself
	 */
	public void shutdownConnectionPool() {
		if (hikariMode){
			// Hikari is released with close, BoneCP with shutdown.
			getHikariDataSource().close();
		} else {
			getConnectionPool().shutdown();
		}
	}

	/**
	 * Database connection pool setter.<br>
	 * @param connectionPool the DB connection pool
	 */
	public void setConnectionPool(BoneCP connectionPool) {
		this.connectionPool = connectionPool;
	}

	public Properties getSystemProperties() {
		return systemProperties;
	}

	public void setSystemProperties(Properties systemProperties) {
		this.systemProperties = systemProperties;
	}

	protected void setHikariDataSource(HikariDataSource hds){
		hikariDataSource = hds;
	}
	
	protected HikariDataSource getHikariDataSource(){
		// The rebuild uses the cached settings, so createHikariConnectionPool must have run first.
		if (hikariDataSource==null)
			createHikariPoolFromCached();
		
		return hikariDataSource;
	}
}

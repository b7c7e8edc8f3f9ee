/*
 * Builds one Hibernate SessionFactory for MySQL that maps the ten listed entity classes and draws
 * its JDBC connections from a DatabaseConnectionPoolManager rather than from pooling configured
 * inside Hibernate. setPoolManager must run before the factory first needs a connection, because
 * the inner provider reads that field on each request. getAsf builds the factory on its first call
 * and returns the same instance to every later caller.
 */
package com.rallenex.Moonlight.helpers;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.entities.Entity_AllAccounts;
import com.rallenex.Moonlight.entities.Entity_AuditLog;
import com.rallenex.Moonlight.entities.Entity_Currenttransactions;
import com.rallenex.Moonlight.entities.Entity_PrideAmlAccountInfo;
import com.rallenex.Moonlight.entities.Entity_PrideAmlRuleViolations;
import com.rallenex.Moonlight.entities.Entity_PrideAmlRules;
import com.rallenex.Moonlight.entities.Entity_PrideAmlTxHistory;
import com.rallenex.Moonlight.entities.Entity_PrideEmailToSmsRecords;
import com.rallenex.Moonlight.entities.Entity_Smsqueue;
import com.rallenex.Moonlight.entities.Entity_Subscriptions;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;

/**
 * Hibernate bridge: one SessionFactory over the main database, with every entity mapped, whose
 * connections come from the pool manager.
 */
public class HLB {

    /**
     * PoolConnectionProvider reads this field on every connection request rather than capturing it
     * at build time, so a later setPoolManager applies to later connections.
     */
    private DatabaseConnectionPoolManager poolManager;
    private SessionFactory asf;

    public void setPoolManager(DatabaseConnectionPoolManager poolManager) {
        this.poolManager = poolManager;
    }

    /**
     * Built on first use.
     */
    public synchronized SessionFactory getAsf() {
        // The factory is built lazily under the method's lock, so concurrent first calls wait and
        // only one factory is built. If the build throws, asf stays null and the next call tries
        // again.
        if (asf == null) {
            // An entity class left out of this list is not mapped, and queries that name it fail.
            Configuration configuration = new Configuration()
                    .setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.MySQL5InnoDBDialect")
                    .addAnnotatedClass(Entity_AllAccounts.class)
                    .addAnnotatedClass(Entity_AuditLog.class)
                    .addAnnotatedClass(Entity_Currenttransactions.class)
                    .addAnnotatedClass(Entity_PrideAmlAccountInfo.class)
                    .addAnnotatedClass(Entity_PrideAmlRuleViolations.class)
                    .addAnnotatedClass(Entity_PrideAmlRules.class)
                    .addAnnotatedClass(Entity_PrideAmlTxHistory.class)
                    .addAnnotatedClass(Entity_PrideEmailToSmsRecords.class)
                    .addAnnotatedClass(Entity_Smsqueue.class)
                    .addAnnotatedClass(Entity_Subscriptions.class);
            // Registering the pool-backed provider as the ConnectionProvider service replaces the
            // provider Hibernate would otherwise build from connection settings.
            asf = configuration.buildSessionFactory(new StandardServiceRegistryBuilder()
                    .applySettings(configuration.getProperties())
                    .addService(ConnectionProvider.class, new PoolConnectionProvider()).build());
        }
        return asf;
    }

    private class PoolConnectionProvider implements ConnectionProvider {

        @Override
        public Connection getConnection() throws SQLException {
            return poolManager.getConnection();
        }

        @Override
        public void closeConnection(Connection connection) throws SQLException {
            // Releasing a connection is just its own close(), and the pool manager decides what
            // that does to a pooled connection.
            connection.close();
        }

        @Override
        public boolean supportsAggressiveRelease() {
            // Returning false tells Hibernate it may not release the connection and reacquire it
            // after each statement.
            return false;
        }

        @Override
        public boolean isUnwrappableAs(Class unwrapType) {
            return false;
        }

        @Override
        public <T> T unwrap(Class<T> unwrapType) {
            // No underlying object is exposed, so this answers null rather than throwing.
            return null;
        }
    }
}

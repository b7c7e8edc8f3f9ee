/*
 * Runs caller-supplied work inside one Hibernate session and transaction. Each execute call opens
 * a fresh session and stores it in a field, so the callable can reach it through getSession.
 * Failures are printed to the context's error stream and rethrown as MoonlightException. An
 * uncommitted transaction is rolled back and the session is closed on both success and failure.
 */
package com.rallenex.Moonlight.helpers;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;

import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class EntitySessionWrapper {

    private final SessionFactory sessionFactory;
    /**
     * Replaced on each execute call; after execute returns it still refers to the session that was
     * just closed.
     */
    private Session session;
    private final MoonlightContext context;

    public EntitySessionWrapper( MoonlightContext context, SessionFactory factory) {
        this.sessionFactory = factory;
        this.context = context;
    }

    public void execute(Callable callable) throws MoonlightException {
        Transaction transaction = null;
        try {
            session = sessionFactory.openSession();
            transaction = session.beginTransaction();
            callable.call();
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace(this.context.getErrorStream());
            throw new MoonlightException("Entity session failed :" + e.getMessage());
        } finally {
            try {
                // Rolls back only when the commit was not reached, for example when the callable
                // threw.
                if (transaction != null && !transaction.wasCommitted()) {
                    transaction.rollback();
                }
            } catch (Exception e) {
                e.printStackTrace(this.context.getErrorStream());
            }
            // Each cleanup step has its own try, so a failed rollback does not stop the session
            // from being closed.
            try {
                session.close();
            } catch (Exception e) {
                e.printStackTrace(this.context.getErrorStream());
            }
        }
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public MoonlightContext getContext() {
        return context;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }
}

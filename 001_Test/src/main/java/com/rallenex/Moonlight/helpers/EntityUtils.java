package com.rallenex.Moonlight.helpers;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.type.AbstractStandardBasicType;

/**
 * Runs EntityCommand objects through Hibernate. Each call opens its own Session and closes it in
 * finally.
 */
public class EntityUtils {


    final SessionFactory sessionFactory;
    private final MoonlightContext context;

    public EntityUtils(SessionFactory sessionFactory, MoonlightContext context) {
        this.sessionFactory = sessionFactory;
        this.context = context;
    }

    /**
     * Runs getEffectiveHql() as HQL. Every qlMap entry is bound as a named parameter, so each key
     * has to match a :name in the query text.
     */
    public List queryHql(EntityCommand command) throws MoonlightException {
        Session session = sessionFactory.openSession();
        try {
            Query query = session.createQuery(command.getEffectiveHql());
            HashMap<String, Object> qlMap = command.getQlMap();
            for (String key : qlMap.keySet()) {
                query.setParameter(key, qlMap.get(key));
            }

            // Paging is applied only when set; a null leaves that limit off.
            if (command.getFirstResult() != null) query.setFirstResult(command.getFirstResult());
            if (command.getMaxResults() != null) query.setMaxResults(command.getMaxResults());

            return query.list();
        } catch (Exception e) {
            e.printStackTrace(context.getErrorStream());
            if (e.getCause() instanceof SQLException) {
                throw new MoonlightException(1000, "SQL update failed " + e.getCause().getMessage());
            } else {
                throw new MoonlightException(1000, "SQL update failed " + e.getMessage());
            }
        } finally {
            if (session != null) {
                session.close();
            }

        }
    }


    /**
     * Native SQL variant. Exceptions from Hibernate are not caught here and reach the caller as
     * thrown.
     */
    public List querySql(EntityCommand command) throws MoonlightException {
        Session session = sessionFactory.openSession();
        try {
            SQLQuery query = session.createSQLQuery(command.getEffectiveHql());
            HashMap<String, Object> qlMap = command.getQlMap();
            for (String key : qlMap.keySet()) {
                query.setParameter(key, qlMap.get(key));
            }

            if (command.getFirstResult() != null) query.setFirstResult(command.getFirstResult());
            if (command.getMaxResults() != null) query.setMaxResults(command.getMaxResults());

            HashMap<String, AbstractStandardBasicType> typesMap = command.getScalarTypesMap();

            // Each entry fixes the Hibernate type returned for that column alias.
            for (String key : typesMap.keySet()) {
                query.addScalar(key, typesMap.get(key));
            }

            // Optional. Without a transformer, list() returns Hibernate's default row shape.
            if (command.getAliasToResultsMapper() != null) {
                query.setResultTransformer(command.getAliasToResultsMapper());
            }

            return query.list();
        } finally {
            if (session != null) {
                session.close();
            }

        }
    }

    /**
     * All commands share one transaction and the return value is the sum of affected rows. A
     * failure before commit leaves the transaction uncommitted, so the finally block rolls all of
     * them back.
     */
    public int updateSqlCommands(EntityCommand... commands) throws MoonlightException {
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        try {
            int updated = 0;
            transaction = session.beginTransaction();
            for (EntityCommand command : commands) {
                SQLQuery query = session.createSQLQuery(command.getEffectiveHql());
                for (String key : command.getQlMap().keySet()) {
                    query.setParameter(key, command.getQlMap().get(key));
                }
                int count = query.executeUpdate();
                updated += count;
            }
            transaction.commit();
            return updated;
        } finally {
            // wasCommitted is false only when commit was never reached, so this rollback runs on
            // the failure path alone.
            if (transaction != null && !transaction.wasCommitted()) {
                transaction.rollback();
            }
            if (session != null) {
                session.close();
            }

        }
    }

    /**
     * HQL counterpart of updateSqlCommands with the same all-or-nothing transaction. Failures are
     * also wrapped as code 1000.
     */
    public int updateHql(EntityCommand... commands) throws MoonlightException {
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        try {
            int updated = 0;
            transaction = session.beginTransaction();
            for (EntityCommand command : commands) {
                Query query = session.createQuery(command.getEffectiveHql());
                for (String key : command.getQlMap().keySet()) {
                    query.setParameter(key, command.getQlMap().get(key));
                }
                int count = query.executeUpdate();
                updated += count;
            }
            transaction.commit();
            return updated;
        } catch (Exception e) {
            e.printStackTrace(context.getErrorStream());
            if (e.getCause() instanceof SQLException) {
                throw new MoonlightException(1000, "SQL update failed " + e.getCause().getMessage());
            } else {
                throw new MoonlightException(1000, "SQL update failed " + e.getMessage());
            }
        } finally {
            if (transaction != null && !transaction.wasCommitted()) {
                transaction.rollback();
            }
            if (session != null) {
                session.close();
            }

        }
    }

    /**
     * Runs getCountHql() as native SQL with the selector's parameters. The first cell is parsed
     * through its text form, so any integer-valued number the driver returns becomes a Long.
     */
    public Long selectorCount(EntitySelector selector) throws MoonlightException {
        Session session = sessionFactory.openSession();
        try {
            SQLQuery query = session.createSQLQuery(selector.getCountHql());
            HashMap<String, Object> qlMap = selector.getQlMap();
            for (String key : qlMap.keySet()) {
                query.setParameter(key, qlMap.get(key));
            }

            List list = query.list();

            // An empty result counts as zero.
            if (list.size() == 0) return 0L;

            return Long.valueOf(String.valueOf(list.get(0)));
        } catch (Exception e) {
            e.printStackTrace(context.getErrorStream());
            if (e.getCause() instanceof SQLException) {
                throw new MoonlightException(1000, "SQL update failed " + e.getCause().getMessage());
            } else {
                throw new MoonlightException(1000, "SQL update failed " + e.getMessage());
            }
        } finally {
            if (session != null) {
                session.close();
            }

        }
    }
}

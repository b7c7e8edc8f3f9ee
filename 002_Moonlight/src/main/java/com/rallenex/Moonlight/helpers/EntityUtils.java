/*
 * Runs EntityCommand and EntitySelector builders against a Hibernate SessionFactory, opening a
 * session per call and closing it before returning. queryHql and querySql read rows, binding every
 * named parameter from the command's map and applying offset and limit. updateHql and
 * updateSqlCommands run one or more commands in a single transaction and add up the affected row
 * counts. selectorCount runs a selector's count query. queryHql, updateHql and selectorCount print
 * failures and rethrow them as MoonlightException code 1000. querySql and updateSqlCommands let
 * exceptions pass unchanged after rolling back.
 */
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

public class EntityUtils {

    final SessionFactory sessionFactory;
    private final MoonlightContext context;

    public EntityUtils(SessionFactory sessionFactory, MoonlightContext context) {
        this.sessionFactory = sessionFactory;
        this.context = context;
    }

    public List queryHql(EntityCommand command) throws MoonlightException {
        Session session = sessionFactory.openSession();

        try {
            // For an EntitySelector this calls the overriding builder, so selects, joins and
            // deferred clauses are all included.
            Query query = session.createQuery(command.getEffectiveHql());
            HashMap<String, Object> qlMap = command.getQlMap();
            // Every map entry is bound by name, so the query text must use matching :name
            // placeholders.
            for (String key : qlMap.keySet()) {
                query.setParameter(key, qlMap.get(key));
            }
            // A null offset or limit leaves that paging setting unapplied.
            if (command.getFirstResult() != null) {
                query.setFirstResult(command.getFirstResult());
            }
            if (command.getMaxResults() != null) {
                query.setMaxResults(command.getMaxResults());
            }

            return query.list();
        } catch (Exception e) {
            e.printStackTrace(this.context.getErrorStream());
            // Prefers the SQLException cause's message when there is one, since it holds the
            // database's own error text.
            if (e.getCause() instanceof SQLException) {
                throw new MoonlightException(1000, "SQL update failed " + e.getCause().getMessage());
            }
            throw new MoonlightException(1000, "SQL update failed " + e.getMessage());

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    public List querySql(EntityCommand command) throws MoonlightException {
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        try {
            // Even this read runs in a transaction, committed only after the rows are listed.
            transaction = session.beginTransaction();
            SQLQuery query = session.createSQLQuery(command.getEffectiveHql());

            HashMap<String, Object> qlMap = command.getQlMap();
            for (String key : qlMap.keySet()) {
                query.setParameter(key, qlMap.get(key));
            }
            if (command.getFirstResult() != null) {
                query.setFirstResult(command.getFirstResult());
            }
            if (command.getMaxResults() != null) {
                query.setMaxResults(command.getMaxResults());
            }

            // Declares each returned column alias with its Hibernate type, so values come back in
            // those Java types.
            HashMap<String, AbstractStandardBasicType> typesMap = command.getScalarTypesMap();
            for (String key: typesMap.keySet()) {
                query.addScalar(key, typesMap.get(key));
            }
            // Applied only when set; otherwise each row comes back as Hibernate's default result.
            if (command.getAliasToResultsMapper() != null){
                query.setResultTransformer(command.getAliasToResultsMapper());
            }
            List list = query.list();
            transaction.commit();
            return list;
        }  finally {
            // Exceptions are not caught here, so they reach the caller unchanged after the
            // rollback and close.
            if (transaction != null && !transaction.wasCommitted()) {
                transaction.rollback();
            }
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * With no commands the empty transaction is committed and 0 is returned.
     */
    public int  updateSqlCommands(EntityCommand... commands) throws MoonlightException {
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        try {
            int updated = 0;
            transaction = session.beginTransaction();
            // All commands share one transaction: if the second fails, the first one's changes are
            // rolled back too.
            for (EntityCommand command: commands) {
                SQLQuery query = session.createSQLQuery(command.getEffectiveHql());
                for (String key : command.getQlMap().keySet()) {
                    query.setParameter(key, command.getQlMap().get(key));
                }
                // Counts accumulate across commands: updates of 3 and 2 rows return 5.
                updated += query.executeUpdate();
            }
            transaction.commit();
            return updated;
        } finally {
            if (transaction != null && !transaction.wasCommitted()) {
                transaction.rollback();
            }
            if (session != null) {
                session.close();
            }
        }
    }

    public int updateHql(EntityCommand... commands) throws MoonlightException {
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        try {
            int updated = 0;
            transaction = session.beginTransaction();
            for (EntityCommand command: commands) {
                // Parsed as HQL, so the statements name mapped entities rather than tables.
                Query query = session.createQuery( command.getEffectiveHql());
                for (String key : command.getQlMap().keySet()) {
                    query.setParameter(key, command.getQlMap().get(key));
                }
                updated += query.executeUpdate();
            }

            // Commits only after every command has run; any failure skips this and the finally
            // block rolls back.
            transaction.commit();

            return updated;
        } catch (Exception e) {
            e.printStackTrace(this.context.getErrorStream());
            if (e.getCause() instanceof SQLException) {
                throw new MoonlightException(1000, "SQL update failed " + e.getCause().getMessage());
            }
            throw new MoonlightException(1000, "SQL update failed " + e.getMessage());
        } finally {
            if (transaction != null && !transaction.wasCommitted()) {
                transaction.rollback();
            }
            if (session != null) {
                session.close();
            }
        }
    }

    public Long selectorCount(EntitySelector selector) throws MoonlightException {
        Session session = sessionFactory.openSession();
        try {
            // The count text is run as native SQL, with the selector's parameters bound but no
            // paging applied.
            SQLQuery query = session.createSQLQuery(selector.getCountHql());
            HashMap<String, Object> qlMap = selector.getQlMap();
            for (String key : qlMap.keySet()) {
                query.setParameter(key, qlMap.get(key));
            }
            List list = query.list();

            // An empty result list is treated as a count of 0.
            if (list.size() == 0)
                return 0L;

            // Going through String lets any numeric type the driver returns for the count, such as
            // BigInteger or Integer, be parsed into a Long.
            return Long.valueOf(String.valueOf(list.get(0)));
        } catch (Exception e) {
            e.printStackTrace(this.context.getErrorStream());
            if (e.getCause() instanceof SQLException) {
                throw new MoonlightException(1000, "SQL update failed " + e.getCause().getMessage());
            }
            throw new MoonlightException(1000, "SQL update failed " + e.getMessage());

        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

}

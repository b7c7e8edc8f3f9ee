/*
 * Assembles SELECT queries from parts: selected fields, a FROM target, joins, deferred where
 * clauses and sort order. getEffectiveHql builds the row query. getCountHql puts the count
 * expression in front of the same FROM, joins and where clauses. This lets a paged query and its
 * total share filters and parameters. The inherited hql text and group by are not used by either
 * builder here.
 */
package com.rallenex.Moonlight.helpers;

import java.util.ArrayList;
import java.util.List;

public class EntitySelector extends EntityCommand {

    List<String> selectFieldsList;
    List<String> joinList;
    /**
     * Expression placed after SELECT by getCountHql in place of the field list.
     */
    String countSelector  = " count(*) ";
    private String from = "";

    public EntitySelector() {
        super();
        selectFieldsList = new ArrayList<>();
        joinList = new ArrayList<>();
    }

    public EntitySelector countSelector(String countSelector) {
        this.countSelector = countSelector;
        return this;
    }

    public EntitySelector select(String field) {
        this.selectFieldsList.add(field);
        return this;
    }

    public EntitySelector from(String from) {
        this.from = from;
        return this;
    }

    public EntitySelector innerJoin(String join) {
        // The join text is inserted verbatim: innerJoin("orders o") adds " INNER JOIN orders o ".
        this.joinList.add(String.format(" INNER JOIN %s ", join));
        return this;
    }

    public EntitySelector leftJoin(String join) {
        this.joinList.add(String.format(" LEFT JOIN %s ", join));
        return this;
    }

    public EntitySelector rightJoin(String join) {
        this.joinList.add(String.format(" RIGHT JOIN %s ", join));
        return this;
    }

    @Override
    public EntityCommand addWhere(String command) {
        // Every where clause is deferred, because hql is ignored here and the clauses must follow
        // the joins.
        return addDeferredWhere(command);
    }


    @Override
    public String getEffectiveHql() {
        // Zeroing the counter makes the first deferred clause start with WHERE on each rebuild.
        this.compiledWhereCount = 0;
        StringBuilder sqlBuilder = new StringBuilder("SELECT ");
        // Starting at 1 puts commas only between fields: a, b, c gives "a, b, c". An empty list
        // leaves "SELECT  FROM ...".
        int fieldListCount = 1;
        for (String field : this.selectFieldsList) {
            sqlBuilder.append(field);
            if (fieldListCount < this.selectFieldsList.size()){
                sqlBuilder.append(", ");
            }
            fieldListCount++;
        }

        sqlBuilder.append(  " FROM " + this.from);

        for (String join : this.joinList) {
            sqlBuilder.append(join + " ");
        }
        this.compiledHql = sqlBuilder.toString();

        for (String deferredWhereClause: this.deferredWhereClauses) {
            this.compileWhere(deferredWhereClause);
        }

        // ORDER BY goes only on the returned string; the count query built below has none.
        String effectiveHql = this.compiledHql;

        int orderCount = 0;
        if (orderMap.size() > 0) {
            effectiveHql += " ORDER BY ";
            for (String key: orderMap.keySet()) {
                effectiveHql += orderCount == 0 ? String.format(" %s %s", key, orderMap.get(key)) : String.format(", %s %s", key, orderMap.get(key));
                orderCount++;
            }
        }
        return effectiveHql;
    }

    public String getCountHql() {
        // The count query reuses the joins and deferred clauses but skips fields, ORDER BY and
        // paging, so its parameters match the row query.
        this.compiledWhereCount = 0;
        StringBuilder sqlBuilder = new StringBuilder("SELECT " + this.countSelector + " " );
        sqlBuilder.append(  " FROM " + this.from);

        for (String join : this.joinList) {
            sqlBuilder.append(join + " ");
        }
        this.compiledHql = sqlBuilder.toString();

        for (String deferredWhereClause: this.deferredWhereClauses) {
            this.compileWhere(deferredWhereClause);
        }

        return this.compiledHql;
    }
}

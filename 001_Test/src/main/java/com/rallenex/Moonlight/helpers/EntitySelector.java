package com.rallenex.Moonlight.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds SELECT ... FROM ... JOIN ... from its parts. Every where clause is deferred so the row
 * query and the count query share the same filters.
 */
public class EntitySelector extends EntityCommand {

    List<String> selectFieldsList;
    List<String> joinList;
    String countSelector = " count(*) ";

    public EntitySelector() {
        selectFieldsList = new ArrayList<>();
        joinList = new ArrayList<>();
    }

    public EntitySelector countSelector(String countSelector) {
        this.countSelector = countSelector;
        return this;
    }

    public EntitySelector select(String field) {
        selectFieldsList.add(field);
        return this;
    }

    private String from = "";

    public EntitySelector from(String from) {
        this.from = from;
        return this;
    }

    public EntitySelector innerJoin(String join) {
        joinList.add(String.format(" INNER JOIN %s ", join));
        return this;
    }

    public EntitySelector leftJoin(String join) {
        joinList.add(String.format(" LEFT JOIN %s ", join));
        return this;
    }

    public EntitySelector rightJoin(String join) {
        joinList.add(String.format(" RIGHT JOIN %s ", join));
        return this;
    }

    /**
     * hql is not the base text here. Both getEffectiveHql and getCountHql rebuild from fields,
     * from and joins, so clauses must go to the deferred list.
     */
    @Override
    public EntityCommand addWhere(String command) {
        return addDeferredWhere(command);
    }

    @Override
    public String getEffectiveHql() {
        StringBuilder sqlBuilder = new StringBuilder("SELECT ");
        // A comma follows every field but the last: select("a") and select("b") give "SELECT a,
        // b".
        int fieldListCount = 1;
        for (String field : selectFieldsList) {
            sqlBuilder.append(field);
            if (fieldListCount < selectFieldsList.size()) {
                sqlBuilder.append(", ");
            }
            fieldListCount++;
        }
        sqlBuilder.append(" FROM " + from);

        for (String join : joinList) {
            sqlBuilder.append(join + " ");
        }

        compiledHql = sqlBuilder.toString();

        for (String deferredWhereClause : deferredWhereClauses) {
            compileWhere(deferredWhereClause);
        }

        String effectiveHql = compiledHql;
        if(orderMap.size()>0){
            effectiveHql += " ORDER BY ";
            for (String key : orderMap.keySet()) {
                effectiveHql += " " + key + " " + orderMap.get(key);
            }
        }
        return effectiveHql;
    }

    /**
     * Uses the same FROM, joins and deferred clauses as getEffectiveHql, but selects countSelector
     * and adds no ORDER BY.
     */
    public String getCountHql() {
        StringBuilder sqlBuilder = new StringBuilder("SELECT "+ countSelector + " ");
        sqlBuilder.append(" FROM " + from);

        for (String join : joinList) {
            sqlBuilder.append(join + " ");
        }

        compiledHql = sqlBuilder.toString();

        for (String deferredWhereClause : deferredWhereClauses) {
            compileWhere(deferredWhereClause);
        }

        String effectiveHql = compiledHql;
        return effectiveHql;
    }
}

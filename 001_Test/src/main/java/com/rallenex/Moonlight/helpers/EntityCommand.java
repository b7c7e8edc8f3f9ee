package com.rallenex.Moonlight.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.AbstractStandardBasicType;

/**
 * Mutable builder for a query string with its named parameters, paging, scalar types and ordering.
 * Setters return this so calls can be chained.
 */
public class EntityCommand {
    protected String hql = "";
    String compiledHql = "";
    private final HashMap<String, Object> qlMap;
    private Integer maxResults;
    private Integer firstResult;
    private Integer whereCount = 0;
    protected Integer compiledWhereCount = 0;
    private HashMap<String, AbstractStandardBasicType> scalarTypesMap;
    final HashMap<String, String> orderMap;
    private ResultTransformer aliasToResultsMapper;
    List<String> deferredWhereClauses;

    public EntityCommand() {
        qlMap = new HashMap<>();
        scalarTypesMap = new HashMap<>();
        orderMap = new HashMap<>();
        deferredWhereClauses = new ArrayList<>();
    }

    public EntityCommand setParameterValue(String parameter, Object value) {
        qlMap.put(parameter, value);
        return this;
    }

    public EntityCommand setCommand(String command) {
        hql = command;
        return this;
    }

    /**
     * Appends straight to hql. The first clause gets WHERE and later ones get AND, counted by
     * whereCount. For example, "a = :a" then "b = :b" gives " WHERE a = :a  AND b = :b ".
     */
    public EntityCommand addWhere(String command) {
        hql += whereCount == 0 ? String.format(" WHERE %s ", command) : String.format(" AND %s ", command);
        whereCount++;
        return this;
    }

    /**
     * Same WHERE/AND rule as addWhere, but it writes compiledHql with its own counter, so hql is
     * left unchanged.
     */
    public EntityCommand compileWhere(String command) {
        compiledHql += compiledWhereCount == 0 ? String.format(" WHERE %s ", command) : String.format(" AND %s ", command);
        compiledWhereCount++;
        return this;
    }

    /**
     * Deferred clauses are stored here and only appended to the text when getEffectiveHql runs.
     */
    public EntityCommand addDeferredWhere(String where) {
        deferredWhereClauses.add(where);
        return this;
    }

    public EntityCommand setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    public EntityCommand setFirstResult(Integer firstResult) {
        this.firstResult = firstResult;
        return this;
    }

    public String getHql() {
        return hql;
    }

    /**
     * Resets whereCount so the next addWhere emits WHERE rather than AND.
     */
    public EntityCommand setHql(String hql) {
        this.hql = hql;
        this.setWhereCount(0);
        return this;
    }

    public EntityCommand addScalarTypesMap(String field, AbstractStandardBasicType type) {
        scalarTypesMap.put(field, type);
        return this;
    }

    public EntityCommand addOrder(String field, String order) {
        orderMap.put(field, order);
        return this;
    }

    public HashMap<String, Object> getQlMap() {
        return qlMap;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public Integer getFirstResult() {
        return firstResult;
    }

    public Integer getWhereCount() {
        return whereCount;
    }

    public void setWhereCount(Integer whereCount) {
        this.whereCount = whereCount;
    }

    public HashMap<String, AbstractStandardBasicType> getScalarTypesMap() {
        return scalarTypesMap;
    }

    public void setScalarTypesMap(HashMap<String, AbstractStandardBasicType> scalarTypesMap) {
        this.scalarTypesMap = scalarTypesMap;
    }

    public ResultTransformer getAliasToResultsMapper() {
        return aliasToResultsMapper;
    }

    public EntityCommand setAliasToResultsMapper(ResultTransformer aliasToResultsMapper) {
        this.aliasToResultsMapper = aliasToResultsMapper;
        return this;
    }

    /**
     * compiledHql and its counter restart from hql and zero on each call, so repeated calls return
     * the same string.
     */
    public String getEffectiveHql() {
        compiledHql = hql;
        compiledWhereCount = 0;
        for (String deferredWhereClause : deferredWhereClauses) {
            compileWhere(deferredWhereClause);
        }
        String effectiveHql = compiledHql;
        // Each entry is written as " key value", in HashMap iteration order.
        if(orderMap.size()>0){
            effectiveHql += " ORDER BY ";
            for (String key : orderMap.keySet()) {
                effectiveHql += " " + key + " " + orderMap.get(key);
            }
        }
        return effectiveHql;
    }
}

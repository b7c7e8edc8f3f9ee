/*
 * Builds a query string step by step. It also carries named parameter values, paging limits,
 * scalar column types and a result transformer, which EntityUtils reads when it runs the query.
 * Clauses passed to addWhere go straight into hql: the first gets a WHERE prefix and later ones
 * get AND. Deferred clauses, group by and ORDER BY are joined in only by getEffectiveHql, which
 * rebuilds compiledHql from hql on each call. Most setters return this, so calls can be chained.
 */
package com.rallenex.Moonlight.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.AbstractStandardBasicType;

public class EntityCommand {

    /**
     * Maps a field to its direction text, which is copied verbatim after ORDER BY.
     */
    final HashMap<String, String> orderMap;
    /**
     * Named parameter values, bound by name when the query runs; setting the same name twice keeps
     * the last value.
     */
    private final HashMap<String, Object> qlMap;
    protected String hql = "";
    /**
     * Scratch state, rewritten on every getEffectiveHql call; only compileWhere reads or advances
     * it.
     */
    protected Integer compiledWhereCount = 0;
    String compiledHql = "";
    /**
     * Clauses held back until compile time, so they land after any text already in hql.
     */
    List<String> deferredWhereClauses;
    String groupBy;
    private Integer maxResults;
    private Integer firstResult;
    /**
     * Number of addWhere clauses already in hql; zero means the next one must begin with WHERE.
     */
    private Integer whereCount = 0;
    private HashMap<String, AbstractStandardBasicType> scalarTypesMap;
    private ResultTransformer aliasToResultsMapper;


    public EntityCommand() {
        qlMap = new HashMap<>();
        scalarTypesMap = new HashMap<>();
        // Kept in insertion order, so the first addOrder call sorts first.
        orderMap = new LinkedHashMap<>();
        this.deferredWhereClauses = new ArrayList<>();
        groupBy = "";
    }

    public static EntityCommand create() {
        return new EntityCommand();
    }

    public EntityCommand setParameterValue(String parameter, Object value) {
        qlMap.put(parameter, value);
        return this;
    }

    /**
     * Unlike setHql, leaves whereCount unchanged, so an addWhere that follows may begin with AND
     * instead of WHERE.
     */
    public EntityCommand setCommand(String command) {
        hql = command;
        return this;
    }


    public EntityCommand addWhere(String command) {
        // With hql "FROM X", calling addWhere("a = :a") and then addWhere("b = :b") gives "FROM X
        // WHERE a = :a  AND b = :b ".
        hql += whereCount == 0 ? String.format(" WHERE %s ", command) : String.format(" AND %s ", command);
        whereCount++;
        return this;
    }

    public EntityCommand groupBy(String groupBy) {
        // Each call replaces the previous grouping, so only one group by clause is kept.
        this.groupBy = " group by " + groupBy;
        return this;
    }

    //Appends a WHERE/AND condition to the compiled query
    public EntityCommand compileWhere(String command) {
        compiledHql += compiledWhereCount == 0 ? String.format(" WHERE %s ", command) : String.format(" AND %s ", command);
        // Uses a counter separate from whereCount, so compiling never changes how later addWhere
        // calls begin.
        compiledWhereCount++;
        return this;
    }

    public EntityCommand addDeferredWhere(String where) {
        deferredWhereClauses.add(where);
        return this;
    }

    public String getHql() {
        return hql;
    }

    public EntityCommand setHql(String hql) {
        this.hql = hql;
        // Resetting the count makes the next addWhere on the new text start with WHERE.
        setWhereCount(0);
        return this;
    }

    public EntityCommand addScalarTypesMap(String field, AbstractStandardBasicType type) {
        scalarTypesMap.put(field, type);
        return this;
    }

    public EntityCommand addOrder(String field, String order) {
        // Repeating a field replaces its direction but keeps its first position in the sort order.
        orderMap.put(field, order);
        return this;
    }

    public HashMap<String, Object> getQlMap() {
        return qlMap;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public EntityCommand setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    public Integer getFirstResult() {
        return firstResult;
    }

    public EntityCommand setFirstResult(Integer firstResult) {
        this.firstResult = firstResult;
        return this;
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

    public String getEffectiveHql() {
        // Starting again from hql on each call means repeated calls do not stack the deferred
        // clauses twice.
        this.compiledHql = this.hql;
        // After addWhere clauses the deferred ones go in with AND.
        this.compiledWhereCount = this.whereCount;
        for (String deferredWhereClause: this.deferredWhereClauses) {
            this.compileWhere(deferredWhereClause);
        }

        // Group by is placed after every where clause and before ORDER BY.
        if (!StringUtils.isBlank(this.groupBy)){
            this.compiledHql += this.groupBy;
        }
        // ORDER BY is added only to this local copy, so compiledHql never holds it.
        String effectiveHql = this.compiledHql;
        int orderCount = 0;
        if (orderMap.size() > 0) {
            effectiveHql += " ORDER BY ";
            for (String key: orderMap.keySet()) {
                // Orders ("a","ASC") then ("b","DESC") give " ORDER BY  a ASC, b DESC".
                effectiveHql += orderCount == 0 ? String.format(" %s %s", key, orderMap.get(key)) : String.format(", %s %s", key, orderMap.get(key));
                orderCount++;
            }
        }
        return effectiveHql;
    }
}

/*
 * Collects jcypher clauses into one list and renders them as a single Cypher string. Every clause
 * method appends through addClauses and returns this, so calls chain. Clauses come out in the
 * order they were added; nothing reorders them, so the caller must add match, where, set and
 * returning in the order Cypher needs. build copies the list into the held JcQuery and formats it
 * with pretty printing.
 */
package com.zalmerio.redisgraph.infrastructure.query;

import iot.jcypher.database.internal.PlannerStrategy;
import iot.jcypher.domainquery.internal.Settings;
import iot.jcypher.query.JcQuery;
import iot.jcypher.query.api.IClause;
import iot.jcypher.query.api.index.IndexTerminal;
import iot.jcypher.query.api.modify.ModifyTerminal;
import iot.jcypher.query.api.predicate.Concatenator;
import iot.jcypher.query.factories.clause.RETURN;
import iot.jcypher.query.values.JcElement;
import iot.jcypher.query.writer.Format;
import iot.jcypher.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class Query {

    private JcQuery jcQuery = new JcQuery();
    /**
     * This list keeps insertion order and nothing removes from it, so a second build renders the
     * earlier clauses again plus any added since.
     */
    private List<IClause> clauses = new LinkedList<>();

    public Query merge(IClause merge) {
        return addClauses(merge);
    }

    public Query match(IClause match) {
        return addClauses(match);
    }

    public Query create(IClause... create) {
        return addClauses(create);
    }

    public Query createIndex(IndexTerminal... indices) {
        return addClauses(indices);
    }

    public Query create(Collection<? extends IClause> create) {
        return addClauses(create);
    }

    public Query where(Concatenator where) {
        // A null condition means no condition, and the query is returned unchanged.
        if (where == null) {
            return this;
        }
        return addClauses(where);
    }

    public Query where(Collection<? extends Concatenator> where) {
        // A null collection is skipped in the same way as a null single condition.
        if (where == null) {
            return this;
        }
        return addClauses(where);
    }

    public Query returning(IClause... rets) {
        return addClauses(rets);
    }

    public Query returning(Collection<? extends IClause> rets) {
        return addClauses(rets);
    }

    public Query returning(JcElement... ret) {
        // Each element becomes its own RETURN clause, in array order.
        return addClauses(Arrays.stream(ret).map(RETURN::value).collect(Collectors.toList()));
    }

    public Query set(ModifyTerminal set) {
        return addClauses(set);
    }

    public Query delete(ModifyTerminal delete) {
        return addClauses(delete);
    }

    public Query addClauses(IClause... clauses) {
        this.clauses.addAll(Arrays.asList(clauses));
        return this;
    }

    public Query addClauses(Collection<? extends IClause> clauses) {
        this.clauses.addAll(clauses);
        return this;
    }

    public String build() {
        // This assigns a static jcypher setting, so it affects every query rendered in the
        // process, not just this one.
        Settings.plannerStrategy = PlannerStrategy.DEFAULT;
        jcQuery.setClauses(clauses.toArray(new IClause[0]));
        return Util.toCypher(jcQuery, Format.PRETTY_3);
    }

    public static Query builder() {
        return new Query();
    }

}

/*
 * Builds jCypher WHERE clauses from filter lists. resolveWhereClause walks a map from property
 * name to filters and turns each filter into comparisons through booleanFunctionMapping, building
 * RANGE from two of them. It hands multi-param filters to updateWhereWithParams and bracket
 * closing to brClose. Both public methods take the clause built so far, which may be null, and
 * return the extended clause, so calls can be chained.
 */
package com.zalmerio.redisgraph.service.helpers;

import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.pojos.GraphEntityFilter;

import iot.jcypher.query.api.predicate.BooleanOperation;
import iot.jcypher.query.api.predicate.Concat;
import iot.jcypher.query.api.predicate.Concatenator;
import iot.jcypher.query.factories.clause.WHERE;
import iot.jcypher.query.values.JcElement;
import iot.jcypher.query.values.JcProperty;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class FunctionResolver {

    /**
     * Maps each comparison filter name to the BooleanOperation method that writes it. A name not
     * in the map, such as RANGE, gets null from get and needs its own branch.
     */
    private static Map<GraphFilterFuncName, BiFunction<BooleanOperation,Object, Concatenator>> booleanFunctionMapping = new HashMap<GraphFilterFuncName, BiFunction<BooleanOperation, Object, Concatenator>>();
    static {
        booleanFunctionMapping.put(GraphFilterFuncName.EQUALS, BooleanOperation::EQUALS);
        booleanFunctionMapping.put(GraphFilterFuncName.NOT_EQUALS, BooleanOperation::NOT_EQUALS);
        booleanFunctionMapping.put(GraphFilterFuncName.GREATER_THAN, BooleanOperation::GT);
        booleanFunctionMapping.put(GraphFilterFuncName.LESS_THAN, BooleanOperation::LT);
        booleanFunctionMapping.put(GraphFilterFuncName.GREATER_THAN_EQUAL, BooleanOperation::GTE);
        booleanFunctionMapping.put(GraphFilterFuncName.LESS_THAN_EQUAL, BooleanOperation::LTE);
    }

    /**
     * Each property with at least one usable filter adds one bracketed group. The group is ANDed
     * onto the clause so far, or opens a new WHERE when whereClause is null, and the filters
     * inside it are ORed. Example: property age with GREATER_THAN [5] and EQUALS [1, 2] on a null
     * clause gives ((age > 5) OR (age = 1 OR age = 2)). The clause comes back unchanged when no
     * property keeps a filter.
     */
    public static Concatenator resolveWhereClause(JcElement alias, Map<String, Object> properties, Concatenator whereClause) {
        String propertyName = null;

        for (Map.Entry<String, Object> entityProperty : properties.entrySet()) {
            propertyName = entityProperty.getKey();
            // Each map value must be a List or null; any other value fails this cast with
            // ClassCastException.
            List filters = (List)entityProperty.getValue();
            if (filters != null) {
                // Filters that add no condition are dropped first, so no AND or bracket is written
                // for a property that has none left.
                filters = (List) filters.stream().filter(FunctionResolver::addsCondition).collect(Collectors.toList());
            }
            if (CollectionUtils.isNotEmpty(filters)) {
                List<Concatenator> conditions = new LinkedList<Concatenator>();
                JcProperty jcProperty = alias.property(propertyName);
                Concat concat;
                if (whereClause == null) {
                    concat = WHERE.BR_OPEN();
                } else {
                    concat = whereClause.AND().BR_OPEN();
                }
                // This second bracket opens the first filter's own condition. brClose after each
                // filter closes that filter's bracket, and brClose after the loop closes the
                // group, so the brackets balance only because every remaining filter writes a
                // condition.
                BooleanOperation booleanOperation = concat.BR_OPEN().valueOf(jcProperty);
                for (int i = 0; i < filters.size(); i++) {
                    Object f = filters.get(i);
                    if (f instanceof GraphEntityFilter) {
                        GraphEntityFilter filter = (GraphEntityFilter) f;
                        GraphFilterFuncName funcName = filter.getFuncName();
                        // From the second filter on, whereClause holds the previous condition, so
                        // the next filter starts a new bracket joined with OR.
                        if (i > 0 && whereClause != null) {
                            booleanOperation = whereClause.OR().BR_OPEN().valueOf(jcProperty);
                        }
                        BiFunction<BooleanOperation, Object, Concatenator> jCypherBiFunction = booleanFunctionMapping.get(funcName);
                        List params = filter.getParams();
                        if (CollectionUtils.isNotEmpty(params)) {
                            if (jCypherBiFunction == null) {
                                // RANGE reads params 0 and 1, so it needs at least two params; any
                                // beyond the second are ignored.
                                if (funcName == GraphFilterFuncName.RANGE) {
                                    // a range is expressed as ">= first AND <= second"
                                    whereClause = booleanFunctionMapping.get(GraphFilterFuncName.GREATER_THAN_EQUAL).apply(booleanOperation, params.get(0));
                                    BooleanOperation tmpBooleanOperation = whereClause.AND().valueOf(jcProperty);
                                    whereClause = booleanFunctionMapping.get(GraphFilterFuncName.LESS_THAN_EQUAL).apply(tmpBooleanOperation, params.get(1));
                                }
                            } else {
                                // Several params for one filter are ORed, e.g. EQUALS [1, 2] gives
                                // age = 1 OR age = 2.
                                whereClause = updateWhereWithParams(jcProperty, booleanOperation, jCypherBiFunction, params, true);
                            }
                            whereClause = brClose(whereClause);
                        }

                    }
                }
                whereClause = brClose(whereClause);
            }
        }
        return whereClause;
    }


    /**
     * For each alias after the first, adds a bracketed condition that its property equals the
     * first alias's property, all ANDed; e.g. aliases a, b, c give (a.p = b.p) AND (a.p = c.p).
     * With zero or one alias the clause comes back unchanged.
     */
    public static Concatenator updateWhereWithEdgeComparison(Concatenator whereClause, List<? extends JcElement> entityAliases, String propertyToFilterAsPath) {
        if (CollectionUtils.isEmpty(entityAliases)) {
            return whereClause;
        }
        JcProperty firstAliasProperty = entityAliases.get(0).property(propertyToFilterAsPath);
        for (int i=1; i < entityAliases.size(); i++) {
            if (whereClause == null) {
                whereClause = WHERE.BR_OPEN().valueOf(firstAliasProperty).EQUALS(entityAliases.get(i).property(propertyToFilterAsPath)).BR_CLOSE();
            } else {
                whereClause = whereClause.AND().BR_OPEN().valueOf(firstAliasProperty).EQUALS(entityAliases.get(i).property(propertyToFilterAsPath)).BR_CLOSE();
            }
        }
        return whereClause;
    }

    /**
     * Applies the function to the first param, then for each further param joins with OR when
     * useOr is set (AND otherwise) and applies the function again to the same property. params
     * needs at least one element.
     */
    private static Concatenator updateWhereWithParams(JcProperty jcProperty, BooleanOperation booleanOperation, BiFunction<BooleanOperation, Object, Concatenator> jCypherBiFunction
            , List params, boolean useOr) {
        Concatenator whereClause = jCypherBiFunction.apply(booleanOperation, params.get(0));
        BooleanOperation tmpBooleanOperation;
        for (int j=1; j < params.size(); j++) {
            Concat concat;
            if (useOr) {
                concat = whereClause.OR();
            } else {
                concat = whereClause.AND();
            }
            tmpBooleanOperation = concat.valueOf(jcProperty);
            whereClause = jCypherBiFunction.apply(tmpBooleanOperation, params.get(j));
        }
        return whereClause;
    }

    /**
     * True when some element is a GraphEntityFilter whose function is anything other than
     * NOT_EQUALS; false for a null or empty list.
     */
    private static boolean hasAtLeastOneNotEquals(List filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return false;
        }
        for (Object filter : filters) {
            if (filter instanceof GraphEntityFilter && ((GraphEntityFilter) filter).getFuncName() != GraphFilterFuncName.NOT_EQUALS) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a filter with params whose function has an operator or is RANGE.
     */
    private static boolean addsCondition(Object f) {
        if (!(f instanceof GraphEntityFilter)) {
            return false;
        }
        GraphEntityFilter filter = (GraphEntityFilter) f;
        return CollectionUtils.isNotEmpty(filter.getParams())
                && (booleanFunctionMapping.containsKey(filter.getFuncName()) || filter.getFuncName() == GraphFilterFuncName.RANGE);
    }

    /**
     * Passes null through, so a clause that was never started stays null.
     */
    private static Concatenator brClose(Concatenator whereClause) {
        if (whereClause != null) {
            whereClause = whereClause.BR_CLOSE();
        }
        return whereClause;
    }
}

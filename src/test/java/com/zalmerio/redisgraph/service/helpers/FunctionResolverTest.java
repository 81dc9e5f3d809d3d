/*
 * Builds WHERE clauses from criterion filters through FunctionResolver, renders them with the
 * project's Query builder and compares the text with literal Cypher. The cases cover each
 * comparison operator, how filters combine within a property and across properties, filters that
 * produce no condition, and the equality chain between relation aliases.
 */
package com.zalmerio.redisgraph.service.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.infrastructure.RelationDefinition;
import com.zalmerio.redisgraph.infrastructure.query.Query;

import iot.jcypher.query.api.predicate.Concatenator;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The WHERE clauses that fetch builds from criterion filters.
 */
class FunctionResolverTest {

    /**
     * Every node-filter case uses the alias a, so properties render as a.x, a.y and a.z.
     */
    private static final NodeDefinition<?> A = new NodeDefinition<>("a");

    private static String render(Concatenator where) {
        // Runs of whitespace collapse to one space and the ends are trimmed, so the expectations
        // don't depend on the builder's layout.
        return Query.builder().where(where).build().replaceAll("\\s+", " ").trim();
    }

    private static GraphEntityFilter<Object> filter(GraphFilterFuncName funcName, Object... params) {
        // The params become the filter's argument list, which is empty when none are given.
        return new GraphEntityFilter<>(funcName, Arrays.asList(params));
    }

    @Test
    void eachComparisonFilterWritesItsOperator() {
        Map<GraphFilterFuncName, String> operators = new LinkedHashMap<>();
        operators.put(GraphFilterFuncName.EQUALS, "=");
        operators.put(GraphFilterFuncName.NOT_EQUALS, "<>");
        operators.put(GraphFilterFuncName.GREATER_THAN, ">");
        operators.put(GraphFilterFuncName.LESS_THAN, "<");
        operators.put(GraphFilterFuncName.GREATER_THAN_EQUAL, ">=");
        operators.put(GraphFilterFuncName.LESS_THAN_EQUAL, "<=");

        operators.forEach((funcName, operator) -> {
            Map<String, Object> properties = Map.of("x", List.of(filter(funcName, 5)));
            // The outer bracket belongs to the property and the inner one to the filter, so even a
            // single comparison is doubly bracketed.
            assertEquals("WHERE ((a.x " + operator + " 5))", render(FunctionResolver.resolveWhereClause(A, properties, null)));
        });
    }

    @Test
    void filtersOnOnePropertyAreOredAndPropertiesAnded() {
        Map<String, Object> properties = new LinkedHashMap<>();
        // EQUALS with two params, then RANGE from 1 to 5.
        properties.put("x", List.of(filter(GraphFilterFuncName.EQUALS, "p", "q"), filter(GraphFilterFuncName.RANGE, 1, 5)));
        properties.put("y", List.of(filter(GraphFilterFuncName.LESS_THAN, 9)));

        // The two equality params are ORed inside their bracket, and RANGE becomes an inclusive >=
        // and <= pair joined by AND. The filters on x are ORed with each other, the two properties
        // are ANDed, and string params are single-quoted.
        assertEquals("WHERE ((a.x = 'p' OR a.x = 'q') OR (a.x >= 1 AND a.x <= 5)) AND ((a.y < 9))",
                render(FunctionResolver.resolveWhereClause(A, properties, null)));
    }

    @Test
    void filtersThatAddNoConditionOpenNoBracket() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("x", List.of(filter(GraphFilterFuncName.EQUALS, 5)));
        // y has only filters that produce nothing: EQUALS with no param, and COUNT.
        properties.put("y", List.of(filter(GraphFilterFuncName.EQUALS), filter(GraphFilterFuncName.COUNT, 1)));
        // In z only LESS_THAN 9 has what it needs; the bare EQUALS and GREATER_THAN add nothing.
        properties.put("z", List.of(filter(GraphFilterFuncName.EQUALS), filter(GraphFilterFuncName.LESS_THAN, 9), filter(GraphFilterFuncName.GREATER_THAN)));

        // y leaves no trace at all, not even empty brackets, and z keeps only its one condition.
        assertEquals("WHERE ((a.x = 5)) AND ((a.z < 9))", render(FunctionResolver.resolveWhereClause(A, properties, null)));
    }

    @Test
    void edgeComparisonTiesEveryAliasToTheFirst() {
        List<RelationDefinition> aliases = List.of(new RelationDefinition("e1"), new RelationDefinition("e2"), new RelationDefinition("e3"));

        // Each alias after the first is compared with the first on property s, and the comparisons
        // are joined by AND.
        assertEquals("WHERE (e1.s = e2.s) AND (e1.s = e3.s)", render(FunctionResolver.updateWhereWithEdgeComparison(null, aliases, "s")));
        // A single alias has nothing to compare with, so no clause comes back.
        assertNull(FunctionResolver.updateWhereWithEdgeComparison(null, aliases.subList(0, 1), "s"));
    }
}

/*
 * Starts a MATCH pattern by wrapping jcypher's MATCH.node for a definition in a RelationBuilder so
 * relations can be chained; anyNode delegates to node with a freshly built NodeDefinition.
 */
package com.zalmerio.redisgraph.infrastructure.match;

import com.querydsl.core.types.dsl.EntityPathBase;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.infrastructure.RelationBuilder;

import iot.jcypher.query.factories.clause.MATCH;

public class MatchDefinition {

    public RelationBuilder node(NodeDefinition<? extends EntityPathBase> def) {
        // Unlike the CREATE builder, this labels the node with the simple name of the class
        // returned by def.getType().getType().
        return new RelationBuilder(MATCH.node(def).label(def.getType().getType().getSimpleName()));
    }

    public RelationBuilder anyNode() {
        return node(new NodeDefinition<>(""));
    }

    public static MatchDefinition builder() {
        return new MatchDefinition();
    }
}

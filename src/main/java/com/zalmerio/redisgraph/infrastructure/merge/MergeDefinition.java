/*
 * Starts a MERGE pattern by wrapping jcypher's MERGE.node for a definition in a RelationBuilder
 * for chaining; anyNode delegates to node with a freshly built NodeDefinition.
 */
package com.zalmerio.redisgraph.infrastructure.merge;

import com.querydsl.core.types.dsl.EntityPathBase;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.infrastructure.RelationBuilder;

import iot.jcypher.query.factories.clause.MERGE;

public class MergeDefinition {

    public RelationBuilder node(NodeDefinition<? extends EntityPathBase> def) {
        // As in MATCH, this adds a label taken from the simple class name of the definition's
        // type, which the CREATE builder does not do.
        return new RelationBuilder(MERGE.node(def).label(def.getType().getType().getSimpleName()));
    }

    public RelationBuilder anyNode() {
        return node(new NodeDefinition<>(""));
    }

    public static MergeDefinition builder() {
        return new MergeDefinition();
    }
}

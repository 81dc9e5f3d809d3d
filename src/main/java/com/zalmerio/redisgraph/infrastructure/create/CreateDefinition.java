/*
 * Starts a CREATE pattern: node wraps jcypher's CREATE.node for the given definition in a
 * RelationBuilder so relations can be chained after it, and anyNode delegates to node with a
 * freshly built NodeDefinition.
 */
package com.zalmerio.redisgraph.infrastructure.create;

import com.querydsl.core.types.dsl.EntityPathBase;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.infrastructure.RelationBuilder;

import iot.jcypher.query.factories.clause.CREATE;

public class CreateDefinition {

    public RelationBuilder node(NodeDefinition<? extends EntityPathBase> def) {
        return new RelationBuilder(CREATE.node(def));
    }

    public RelationBuilder anyNode() {
        return node(new NodeDefinition<>(""));
    }

    public static CreateDefinition builder() {
        return new CreateDefinition();
    }
}

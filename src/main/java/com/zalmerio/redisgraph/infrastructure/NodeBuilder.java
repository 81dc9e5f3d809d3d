/*
 * Builder over a single jcypher Relation. The property and id setters write onto that relation and
 * narrow their return type to NodeBuilder, so a chain can continue into the inherited toNode
 * methods. build hands back the same relation.
 */
package com.zalmerio.redisgraph.infrastructure;

import iot.jcypher.query.api.pattern.Relation;

import java.util.Map;

/**
 * Allows to connect the DB element
 */
public class NodeBuilder extends AbstractNodeBuilder {

    private Relation relation;

    public NodeBuilder(Relation relation) {
        this.relation = relation;
    }

    @Override
    public NodeBuilder withProperties(Object json) {
        super.withProperties(json);
        return this;
    }

    @Override
    public NodeBuilder withProperties(Map<String, Object> props) {
        super.withProperties(props);
        return this;
    }

    @Override
    public NodeBuilder withId(String id) {
        super.withId(id);
        return this;
    }

    @Override
    protected Relation getElement() {
        return relation;
    }

    public Relation build() {
        return relation;
    }

}

/*
 * A jcypher JcNode that also keeps its alias and a Querydsl query type. This lets one object
 * supply both the Cypher variable name and, through getType, the node label.
 */
package com.zalmerio.redisgraph.infrastructure;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.zalmerio.redisgraph.QZalmerioGraphNode;

import iot.jcypher.query.values.JcNode;
import iot.jcypher.query.values.JcProperty;

/**
 * {@link EntityDefinition} for DB nodes
 */
public class NodeDefinition<T extends EntityPathBase> extends JcNode implements EntityDefinition {

    private String alias;
    private T type;

    public NodeDefinition(String alias, T type) {
        super(alias);
        this.alias = alias;
        this.type = type;
    }

    public NodeDefinition(T type) {
        this("", type);
    }

    public NodeDefinition(String alias) {
        this(alias, null);
    }

    public JcProperty property(Path path) {
        // Uses the path's metadata name as the property name; e.g. the id path of
        // QZalmerioGraphNode yields property "id".
        return property(path.getMetadata().getName());
    }

    public T getType() {
        // A missing type falls back to the shared ZalmerioGraphNode query type.
        return type == null ? (T) QZalmerioGraphNode.zalmerioGraphNode : type;
    }

    @Override
    public String getAlias() {
        return alias;
    }
}

package com.zalmerio.redisgraph.infrastructure;

import com.querydsl.core.types.dsl.EntityPathBase;

import iot.jcypher.query.api.pattern.Node;
import iot.jcypher.query.api.pattern.Relation;
import iot.jcypher.query.values.JcNode;

/**
 * Handles node, {@link Relation} creation
 */
public abstract class AbstractNodeBuilder extends AbstractElementBuilder {

    /**
     * The label is the simple class name of the definition's query type, e.g. "ZalmerioGraphNode"
     * when no type was given; pass false to match nodes of any label.
     */
    public RelationBuilder toNode(NodeDefinition<? extends EntityPathBase> def, boolean useLabel) {
        Node n = toNewNode(def);
        if(useLabel) n.label(def.getType().getType().getSimpleName());
        return new RelationBuilder(n);
    }

    public RelationBuilder toNode(NodeDefinition<? extends EntityPathBase> def) {
        return toNode(def, true);
    }

    public RelationBuilder toNode(Node node) {
        return new RelationBuilder(node);
    }

    public RelationBuilder toAnyNode() {
        // The node gets an empty alias and no label.
        return new RelationBuilder(getElement().node(new JcNode("")));
    }

    protected Node toNewNode(NodeDefinition<? extends EntityPathBase> def) {
        return getElement().node(def);
    }

    /**
     * Same as toNode(def, false): aliased but unlabelled.
     */
    public RelationBuilder toAliasedNode(NodeDefinition<? extends EntityPathBase> def) {
        return new RelationBuilder(toNewNode(def));
    }

    /**
     * Narrowed to Relation because new nodes are chained from a relation.
     */
    @Override
    protected abstract Relation getElement();

}

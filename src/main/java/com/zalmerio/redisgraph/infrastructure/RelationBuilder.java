/*
 * Builder anchored on a jcypher Node. withRelation adds a relation leaving that node, applies its
 * direction and type name, and returns a NodeBuilder for the relation, whose toNode calls attach
 * the next node. The property setters write onto the anchor node and return this builder.
 */
package com.zalmerio.redisgraph.infrastructure;

import com.zalmerio.redisgraph.infrastructure.relation.RelationLabel;
import com.zalmerio.redisgraph.infrastructure.relation.RelationType;

import iot.jcypher.query.api.pattern.Element;
import iot.jcypher.query.api.pattern.Node;
import iot.jcypher.query.api.pattern.Relation;
import iot.jcypher.query.values.JcRelation;

import java.util.Map;
import java.util.Objects;

/**
 * Builds DB relations
 */
public class RelationBuilder extends AbstractRelationBuilder {

    private Node node;

    public RelationBuilder(Node node) {
        this.node = node;
    }

    public NodeBuilder withRelation(String alias, RelationType type, RelationLabel label, String labelSuffix) {
        // Fails with NullPointerException when the builder was made with a null node.
        Objects.requireNonNull(node);
        Relation rel = node.relation(new JcRelation(alias));
        // The direction comes first and then the type, e.g. OUT with a label and the suffix "_2"
        // gives an outgoing relation typed as the label value followed by "_2".
        applyType(type, rel);
        applyLabel(label, rel, labelSuffix);
        return new NodeBuilder(rel);
    }

    public NodeBuilder withRelation(String alias) {
        // Defaults to direction OUT, label RelationLabel.DEFAULT and an empty suffix.
        return withRelation(alias, RelationType.OUT);
    }

    public NodeBuilder withRelation(String alias, RelationType type) {
        return withRelation(alias, type, RelationLabel.DEFAULT);
    }

    public NodeBuilder withRelation(String alias, RelationType type, RelationLabel label) {
        return withRelation(alias, type, label, "");
    }

    public NodeBuilder withRelation(RelationType type, RelationLabel label) {
        return withRelation("", type, label);
    }

    public NodeBuilder withRelation(RelationDefinition relDef, RelationType type, RelationLabel label) {
        // Only the alias is taken from relDef.
        return withRelation(relDef.getAlias(), type, label);
    }

    @Override
    protected Element getElement() {
        return node;
    }

    @Override
    public RelationBuilder withProperties(Object json) {
        super.withProperties(json);
        return this;
    }

    @Override
    public RelationBuilder withProperties(Map<String, Object> props) {
        super.withProperties(props);
        return this;
    }

    @Override
    public RelationBuilder withId(String id) {
        super.withId(id);
        return this;
    }

    public Node build() {
        return node;
    }

}

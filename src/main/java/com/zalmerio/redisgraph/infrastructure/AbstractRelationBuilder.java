/*
 * Helpers that set a jcypher relation's type name and direction from a RelationLabel and a
 * RelationType.
 */
package com.zalmerio.redisgraph.infrastructure;

import com.zalmerio.redisgraph.infrastructure.relation.RelationLabel;
import com.zalmerio.redisgraph.infrastructure.relation.RelationType;

import iot.jcypher.query.api.pattern.Relation;

import java.util.Optional;

/**
 * Handles relation connection
 */
public abstract class AbstractRelationBuilder extends AbstractElementBuilder {

    protected void applyLabel(RelationLabel label, Relation rel, String labelSuffix) {
        // A null label leaves the relation untyped. Otherwise the type is the label value followed
        // by the suffix.
        Optional.ofNullable(label)
                .ifPresent(r -> rel.type(label.getValue() + labelSuffix));
    }

    protected void applyType(RelationType type, Relation rel) {
        // Only OUT and IN set a direction. Any other value, including null, leaves the direction
        // unset.
        if(RelationType.OUT == type) {
            rel.out();
        } else if(RelationType.IN == type){
            rel.in();
        }
    }

}

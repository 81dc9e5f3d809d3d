/*
 * A jcypher JcRelation that also keeps its alias for EntityDefinition. property(Path) names the
 * property by the path's metadata name, as NodeDefinition does.
 */
package com.zalmerio.redisgraph.infrastructure;

import com.querydsl.core.types.Path;

import iot.jcypher.query.values.JcProperty;
import iot.jcypher.query.values.JcRelation;

/**
 * Defines DB relation
 */
public class RelationDefinition extends JcRelation implements EntityDefinition {

    private String alias;

    public RelationDefinition(String alias) {
        super(alias);
        this.alias = alias;
    }

    public RelationDefinition() {
        this("");
    }

    public JcProperty property(Path path) {
        return property(path.getMetadata().getName());
    }

    @Override
    public String getAlias() {
        return alias;
    }
}

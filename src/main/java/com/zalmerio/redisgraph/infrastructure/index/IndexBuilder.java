/*
 * Builds jcypher CREATE INDEX terminals whose label is a class's simple name and whose property
 * comes from a Querydsl path or an explicit name.
 */
package com.zalmerio.redisgraph.infrastructure.index;

import com.querydsl.core.types.Path;

import iot.jcypher.query.api.index.IndexTerminal;
import iot.jcypher.query.factories.clause.CREATE_INDEX;

public class IndexBuilder {

    public static IndexTerminal on(Path path) {
        // The label comes from the path's root entity type and the property from the path's own
        // name; for example, a path email on a root of type User gives label User and property
        // email.
        return CREATE_INDEX.onLabel(path.getRoot().getType().getSimpleName()).forProperty(path.getMetadata().getName());
    }

    public static IndexTerminal on(Path path, String propertyName) {
        // Here the label is the path's own type rather than its root's, and the property name is
        // given explicitly.
        return CREATE_INDEX.onLabel(path.getType().getSimpleName()).forProperty(propertyName);

    }
}

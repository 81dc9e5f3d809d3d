/*
 * Fluent base for jcypher pattern builders. Each setter writes properties or an id onto whatever
 * element the subclass returns from getElement, using the QueryableByProperties defaults, and
 * returns the builder for chaining.
 */
package com.zalmerio.redisgraph.infrastructure;

import com.zalmerio.graph.utils.CommonGraphUtil;

import iot.jcypher.query.api.pattern.Element;

import java.util.Map;

/**
 * Basic builder for DB models
 */
public abstract class AbstractElementBuilder implements QueryableByProperties {

    protected abstract Element getElement();

    public AbstractElementBuilder withProperties(Object json) {
        addBody(getElement(), json);
        return this;
    }

    public AbstractElementBuilder withProperties(Map<String, Object> props) {
        addBody(getElement(), props);
        return this;
    }

    public AbstractElementBuilder withProperty(Map.Entry<String, Object> prop) {
        // Wraps the single entry in a map and reuses the map overload.
        Map<String, Object> props = CommonGraphUtil.getMapWithProperty(prop);
        return withProperties(props);
    }

    public AbstractElementBuilder withId(String id) {
        addId(getElement(), id);
        return this;
    }

}

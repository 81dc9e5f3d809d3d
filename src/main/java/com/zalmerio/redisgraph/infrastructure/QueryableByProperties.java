/*
 * Default methods that write values onto a jcypher element as property assignments, taken from a
 * bean, from a map, or as an id.
 */
package com.zalmerio.redisgraph.infrastructure;

import iot.jcypher.query.api.pattern.Element;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Retrieves map of properties
 */
public interface QueryableByProperties {

    default void addBody(Element n, Object o) {
        Objects.requireNonNull(n);
        // A null bean adds nothing, but the element must still be non-null.
        if(o == null) return;
        try {
            // describe returns every readable bean property, including getClass as "class". That
            // entry is removed so it is not written onto the element.
            Map<String, Object> props = PropertyUtils.describe(o);
            props.remove("class");
            props.forEach((k,v) -> n.property(k).value(v));
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            throw new RuntimeException("Can not update properties for node/relation: " + o);
        }
    }

    default void addBody(Element n, Map<String, Object> props) {
        Objects.requireNonNull(n);
        // A null or empty map adds nothing.
        if(MapUtils.isNotEmpty(props)) props.forEach((name, value) -> n.property(name).value(value));
    }

    default void addId(Element n, Object id) {
        Objects.requireNonNull(n);
        n.property("id").value(id);
    }

}

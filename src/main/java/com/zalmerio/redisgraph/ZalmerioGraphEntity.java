/*
 * Base for ZalmerioGraphNode and ZalmerioGraphEdge: a mutable id and a property map, with typed
 * readers for string and integer values.
 */
package com.zalmerio.redisgraph;

import com.zalmerio.graph.interfaces.GraphEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Id and properties of a node or an edge.
 */
public class ZalmerioGraphEntity implements GraphEntity {

    private String id;
    /**
     * A HashMap, so toString may list properties in any order.
     */
    private Map<String, Object> properties = new HashMap<>();

    public ZalmerioGraphEntity() {
    }

    public ZalmerioGraphEntity(String id) {
        this.id = id;
    }

    public ZalmerioGraphEntity(String id, String property, Object value) {
        this(id);
        addProperty(property, value);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public void addProperty(String key, Object value) {
        // Replaces any earlier value under the same key.
        properties.put(key, value);
    }

    @Override
    public void addProperty(Map.Entry<String, Object> property) {
        addProperty(property.getKey(), property.getValue());
    }

    @Override
    public String getValueAsString(String key) {
        Object value = properties.get(key);
        // String.valueOf turns 3 into "3" and turns a filter list into its toString text.
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public Integer getValueAsInt(String key) {
        Object value = properties.get(key);
        // Numbers are truncated by intValue, so 3.9 gives 3, and a Long above Integer.MAX_VALUE
        // wraps to a negative int.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed first, so " 42 " gives 42, while "4.2" or "abc" fail to parse and
            // return null.
            return value == null ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id='" + id + "', properties=" + properties + "}";
    }
}

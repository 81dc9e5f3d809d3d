package com.zalmerio.graph.interfaces;

import java.util.Map;

/**
 * A node or an edge: an id and a map of properties.
 */
public interface GraphEntity {

    String getId();

    void setId(String id);

    Map<String, Object> getProperties();

    void setProperties(Map<String, Object> properties);

    void addProperty(String key, Object value);

    void addProperty(Map.Entry<String, Object> property);

    /**
     * The value's text, or null when the property is missing.
     */
    String getValueAsString(String key);

    /**
     * A number or a numeric text as an Integer, or null when the property is missing or not a
     * number.
     */
    Integer getValueAsInt(String key);
}

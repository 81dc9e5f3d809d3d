package com.zalmerio.graph.enums;

/**
 * What a query returns for an entity. The value names the property that holds an aggregate in a
 * result entity.
 */
public enum EntityType {
    WHOLE_ENTITY("entity"),
    COUNT("count"),
    SUM("sum");

    private final String value;

    EntityType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Functions a GraphEntityFilter names; COUNT also fills an edge's aggregate property.
 */
package com.zalmerio.graph.enums;

public enum GraphFilterFuncName {
    EQUALS,
    NOT_EQUALS,
    GREATER_THAN,
    LESS_THAN,
    GREATER_THAN_EQUAL,
    LESS_THAN_EQUAL,
    RANGE,
    COUNT,
    SUM
}

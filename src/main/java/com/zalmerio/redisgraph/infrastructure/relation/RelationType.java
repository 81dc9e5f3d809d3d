/*
 * Two constants, OUT and IN, with no data or behaviour.
 */
package com.zalmerio.redisgraph.infrastructure.relation;

public enum RelationType {
    OUT,
    IN
}

package com.zalmerio.redisgraph.infrastructure;

/**
 * DB element Alias
 */
public interface EntityDefinition {

    /**
     * Name under which the element appears in the cypher query.
     */
    String getAlias();

}

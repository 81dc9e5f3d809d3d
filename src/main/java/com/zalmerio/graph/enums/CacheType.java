/*
 * Kinds of cache that a GraphCacheRequest lists in its cacheTypes.
 */
package com.zalmerio.graph.enums;

public enum CacheType {
    META,
    PERSIST,
    CONNECTION_POOLS
}

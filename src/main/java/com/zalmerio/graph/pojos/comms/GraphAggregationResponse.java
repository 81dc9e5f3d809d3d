/*
 * Adds a shouldClearCache flag to the per-location result map; the flag stays false until set.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.GraphMeta;

/**
 * A result per source location, and whether new metas were allocated.
 */
public class GraphAggregationResponse<T> extends GraphAdminResponse<T> {

    private boolean shouldClearCache;

    public boolean isShouldClearCache() {
        return shouldClearCache;
    }

    public void setShouldClearCache(boolean shouldClearCache) {
        this.shouldClearCache = shouldClearCache;
    }

    /**
     * Puts into the inherited map, replacing any earlier result for an equal location.
     */
    public void addLocationResult(GraphMeta location, T result) {
        getLocationsResults().put(location, result);
    }
}

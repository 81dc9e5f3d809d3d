/*
 * Starts empty; GraphAggregationResponse adds entries through addLocationResult.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.GraphMeta;

import java.util.HashMap;
import java.util.Map;

/**
 * A result per location.
 */
public class GraphAdminResponse<T> {

    /**
     * Keyed by GraphMeta, so a second result for an equal location replaces the first.
     */
    private Map<GraphMeta, T> locationsResults = new HashMap<>();

    public Map<GraphMeta, T> getLocationsResults() {
        return locationsResults;
    }

    public void setLocationsResults(Map<GraphMeta, T> locationsResults) {
        this.locationsResults = locationsResults;
    }
}

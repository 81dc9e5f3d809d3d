/*
 * Carries the metas found for each TimeRange, plus a shouldClearCache flag that defaults to false.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.pojos.TimeRange;

import java.util.Map;
import java.util.Set;

public class GraphMetaResponse {

    /**
     * TimeRange keys match by start and end, so get(TimeRange.of(s, e)) finds an entry that was
     * built with the same two values.
     */
    private Map<TimeRange, Set<GraphMeta>> graphMetas;
    private boolean shouldClearCache;

    public Map<TimeRange, Set<GraphMeta>> getGraphMetas() {
        return graphMetas;
    }

    public void setGraphMetas(Map<TimeRange, Set<GraphMeta>> graphMetas) {
        this.graphMetas = graphMetas;
    }

    public boolean isShouldClearCache() {
        return shouldClearCache;
    }

    public void setShouldClearCache(boolean shouldClearCache) {
        this.shouldClearCache = shouldClearCache;
    }
}

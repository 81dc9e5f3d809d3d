/*
 * Carries one destination location and a collection of source locations; both fields stay null
 * until they are set.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.GraphMeta;

import java.util.Collection;

/**
 * The graphs of metaToAggregate are copied into the graph of destinationMeta.
 */
public class GraphAggregationRequest {

    private GraphMeta destinationMeta;
    /**
     * The order and duplicates of this collection follow whatever collection the caller supplies.
     */
    private Collection<GraphMeta> metaToAggregate;

    public GraphMeta getDestinationMeta() {
        return destinationMeta;
    }

    public void setDestinationMeta(GraphMeta destinationMeta) {
        this.destinationMeta = destinationMeta;
    }

    public Collection<GraphMeta> getMetaToAggregate() {
        return metaToAggregate;
    }

    public void setMetaToAggregate(Collection<GraphMeta> metaToAggregate) {
        this.metaToAggregate = metaToAggregate;
    }
}

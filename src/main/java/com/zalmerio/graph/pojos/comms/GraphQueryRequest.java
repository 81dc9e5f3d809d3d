/*
 * Carries the input of every GraphService call except delete: the graph plus optional naming,
 * indexing and filtering options, each null or false until set.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;

/**
 * A graph to persist, or a criterion graph to fetch by, with the options of the query.
 */
public class GraphQueryRequest<N extends GraphNode, E extends GraphEdge> {

    /**
     * For a fetch, this is a tree whose nodes and edges hold GraphEntityFilter lists as property
     * values, as GraphExample builds.
     */
    private Graph<N, E> graph;
    private String actualGraphName;
    private String propertyToIndex;
    private String propertyToFilterAsPath;
    private boolean overrideCount;

    public Graph<N, E> getGraph() {
        return graph;
    }

    /**
     * Stores the reference rather than a copy, so any change the caller makes to the graph
     * afterwards is seen by the request.
     */
    public void setGraph(Graph<N, E> graph) {
        this.graph = graph;
    }

    public void setActualGraphName(String actualGraphName) {
        this.actualGraphName = actualGraphName;
    }

    public String getPropertyToIndex() {
        return propertyToIndex;
    }

    public void setPropertyToIndex(String propertyToIndex) {
        this.propertyToIndex = propertyToIndex;
    }

    public String getPropertyToFilterAsPath() {
        return propertyToFilterAsPath;
    }

    public void setPropertyToFilterAsPath(String propertyToFilterAsPath) {
        this.propertyToFilterAsPath = propertyToFilterAsPath;
    }

    public boolean isOverrideCount() {
        return overrideCount;
    }

    public void setOverrideCount(boolean overrideCount) {
        this.overrideCount = overrideCount;
    }
}

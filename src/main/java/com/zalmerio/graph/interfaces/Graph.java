package com.zalmerio.graph.interfaces;

import java.util.Map;

/**
 * A tree under a root node, with the edges' entities kept by edge id.
 */
public interface Graph<N extends GraphNode, E extends GraphEdge> {

    N getRoot();

    void setRoot(N root);

    Map<String, E> getEdges();

    void setEdges(Map<String, E> edges);

    /**
     * Keyed by the edge's own id.
     */
    void addEdge(E edge);
}

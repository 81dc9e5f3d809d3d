/*
 * Implements Graph with a ready root node whose id is root, so callers can add top-level nodes at
 * once, and with an insertion-ordered edge map.
 */
package com.zalmerio.redisgraph;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree under a root node, which is not stored, and the edges' entities by edge id.
 */
public class ZalmerioGraph implements Graph<GraphNode, GraphEdge> {

    private GraphNode root = new ZalmerioGraphNode("root");
    private Map<String, GraphEdge> edges = new LinkedHashMap<>();

    @Override
    public GraphNode getRoot() {
        return root;
    }

    /**
     * Tells Jackson to build a ZalmerioGraphNode for the interface-typed root when reading JSON.
     */
    @Override
    @JsonDeserialize(as = ZalmerioGraphNode.class)
    public void setRoot(GraphNode root) {
        this.root = root;
    }

    @Override
    public Map<String, GraphEdge> getEdges() {
        return edges;
    }

    /**
     * Likewise, each map value is read as a ZalmerioGraphEdge.
     */
    @Override
    @JsonDeserialize(contentAs = ZalmerioGraphEdge.class)
    public void setEdges(Map<String, GraphEdge> edges) {
        this.edges = edges;
    }

    /**
     * A second edge with the same id replaces the first; in GraphExample, the edge id aliceToWeb01
     * matches the key under which its child was added.
     */
    @Override
    public void addEdge(GraphEdge edge) {
        edges.put(edge.getId(), edge);
    }
}

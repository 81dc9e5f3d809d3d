/*
 * CommonGraphUtil.collectSubTreeNodes creates one of these per edge, with the parent as source and
 * the child as target, and keys it by edge id.
 */
package com.zalmerio.graph.pojos;

import com.zalmerio.graph.interfaces.GraphNode;

/**
 * The two ends of an edge.
 */
public class SourceTargetPair {

    private final GraphNode parent;
    private final GraphNode child;

    public SourceTargetPair(GraphNode parent, GraphNode child) {
        this.parent = parent;
        this.child = child;
    }

    public GraphNode getParent() {
        return parent;
    }

    public GraphNode getChild() {
        return child;
    }
}

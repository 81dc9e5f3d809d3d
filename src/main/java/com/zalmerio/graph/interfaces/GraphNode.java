package com.zalmerio.graph.interfaces;

import java.util.Map;

/**
 * A node of a tree-shaped graph; its children are keyed by the id of the edge that leads to them.
 */
public interface GraphNode extends GraphEntity {

    Map<String, GraphNode> getChildren();

    void setChildren(Map<String, GraphNode> children);

    void addChild(String edgeId, GraphNode child);
}

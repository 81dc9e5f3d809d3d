/*
 * Adds to the entity a children map, which CommonGraphUtil walks to collect a tree's nodes, and
 * makes identity depend on id alone, so sets and maps merge nodes that share an id.
 */
package com.zalmerio.redisgraph;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zalmerio.graph.interfaces.GraphNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A node and its children by edge id. Nodes are equal by id.
 */
public class ZalmerioGraphNode extends ZalmerioGraphEntity implements GraphNode {

    /**
     * A LinkedHashMap, so children are visited in the order they were added.
     */
    private Map<String, GraphNode> children = new LinkedHashMap<>();

    public ZalmerioGraphNode() {
    }

    public ZalmerioGraphNode(String id) {
        super(id);
    }

    /**
     * The type is kept as the node's "type" property.
     */
    public ZalmerioGraphNode(String id, String type) {
        super(id, "type", type);
    }

    public ZalmerioGraphNode(String id, String property, Object value) {
        super(id, property, value);
    }

    @Override
    public Map<String, GraphNode> getChildren() {
        return children;
    }

    @Override
    @JsonDeserialize(contentAs = ZalmerioGraphNode.class)
    public void setChildren(Map<String, GraphNode> children) {
        this.children = children;
    }

    @Override
    public void addChild(String edgeId, GraphNode child) {
        // A second child under the same edge id replaces the first.
        children.put(edgeId, child);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        // Properties and children are ignored, so two nodes with the same id but different types
        // are equal, and two nodes with null ids are equal too.
        return Objects.equals(getId(), ((ZalmerioGraphNode) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}

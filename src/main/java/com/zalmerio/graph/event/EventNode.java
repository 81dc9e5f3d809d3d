package com.zalmerio.graph.event;

/**
 * Marks the node type of a {@link GraphEvent}.
 */
public interface EventNode {
}

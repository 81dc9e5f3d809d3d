package com.zalmerio.graph.event;

/**
 * Marks the edge type of a {@link GraphEvent}.
 */
public interface EventEdge {
}

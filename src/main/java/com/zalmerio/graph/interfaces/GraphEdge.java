/*
 * Marks an entity as an edge; it adds nothing to GraphEntity.
 */
package com.zalmerio.graph.interfaces;

public interface GraphEdge extends GraphEntity {
}

package com.zalmerio.graph.event;

import java.util.List;

/**
 * An event made of nodes and edges, identified by its graph event id.
 */
public interface GraphEvent<N extends EventNode, E extends EventEdge> {

    String getGEID();

    void setGEID(String geid);

    List<N> getNodes();

    void setNodes(List<N> nodes);

    List<E> getEdges();

    void setEdges(List<E> edges);
}

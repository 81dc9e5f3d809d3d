/*
 * Declares the operations on stored graphs: each one except delete takes a GraphQueryRequest, and
 * every one returns a GraphQueryResponse that carries a graph, commit results or an indexing flag.
 */
package com.zalmerio.graph.interfaces;

import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;

public interface GraphService<N extends GraphNode, E extends GraphEdge> {

    GraphQueryResponse<N, E> persist(GraphQueryRequest<N, E> graphQueryRequest);

    GraphQueryResponse<N, E> fetch(GraphQueryRequest<N, E> graphQueryRequest);

    GraphQueryResponse<N, E> fetchAll(GraphQueryRequest<N, E> graphQueryRequest);

    GraphQueryResponse<N, E> createIndex(GraphQueryRequest<N, E> graphQueryRequest);

    GraphQueryResponse<N, E> delete(N nodeToDelete);
}

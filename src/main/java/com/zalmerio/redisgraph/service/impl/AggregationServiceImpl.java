/*
 * Merges several source graphs into one destination graph. aggregate first removes the destination
 * meta and its graph from every Redis instance that has a pool. It then allocates metas for the
 * destination time range and may swap in the single newly allocated meta. Finally it fetches every
 * parent-child triplet of each source with a fixed pattern graph and persists it into the
 * destination. Each source's outcome is recorded in the response, and one failing source does not
 * stop the rest.
 */
package com.zalmerio.redisgraph.service.impl;

import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.pojos.comms.GraphAggregationRequest;
import com.zalmerio.graph.pojos.comms.GraphAggregationResponse;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.util.ConnectionPoolFactory;
import com.zalmerio.redisgraph.meta.RedisGraphMeta;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AggregationServiceImpl {

    protected static Logger log = Logger.getLogger(AggregationServiceImpl.class);

    /**
     * One-hop pattern: root to a single child node.
     */
    private static final Graph<GraphNode, GraphEdge> queryGraphToFetchAllNodes;

    static {
        queryGraphToFetchAllNodes = new ZalmerioGraph();
        queryGraphToFetchAllNodes.getRoot().addChild("edgeId", new ZalmerioGraphNode("nodeId"));
    }

    /**
     * Two-hop pattern of root, parent and child; only the parent-to-child edge is also entered in
     * the graph's edge map. The same static instance serves as the fetch graph for every source.
     */
    private static final Graph<GraphNode, GraphEdge> queryGraphToFetchAllTriplets;

    static {
        queryGraphToFetchAllTriplets = new ZalmerioGraph();
        ZalmerioGraphNode parent = new ZalmerioGraphNode("parentNodeId");
        queryGraphToFetchAllTriplets.getRoot().addChild("rootToParentEdgeId", parent);
        parent.addChild("parentToChildEdgeId", new ZalmerioGraphNode("childNodeId"));
        queryGraphToFetchAllTriplets.getEdges().put("parentToChildEdgeId", new ZalmerioGraphEdge("parentToChildEdgeId"));
    }

    public GraphAggregationResponse<Boolean> aggregate(GraphAggregationRequest graphAggregationRequest) {
        GraphAggregationResponse<Boolean> graphAggregationResponse = new GraphAggregationResponse<Boolean>();
        GraphMeta destinationMeta = graphAggregationRequest.getDestinationMeta();
        deleteMetaFromAllRedisInstances(destinationMeta);
        MetaServiceImpl metaService = new MetaServiceImpl();
        Map<TimeRange, Set<GraphMeta>> timeRangeToMetas = new HashMap<>();
        // timeRangeToMetas is read after this call, so whatever metas allocateNewMetas records
        // there decide the destination below.
        boolean shouldClearCache = metaService.allocateNewMetas(destinationMeta.getCommonGraphName(), timeRangeToMetas, destinationMeta.getTimeRange());
        graphAggregationResponse.setShouldClearCache(shouldClearCache);
        // That meta replaces the requested destination only when exactly one time range with
        // exactly one meta was recorded; otherwise the request's meta is used as given.
        if (timeRangeToMetas.size() == 1) {
            Set<GraphMeta> newlyAllocatedGraphMetas = timeRangeToMetas.values().iterator().next();
            if (newlyAllocatedGraphMetas != null && newlyAllocatedGraphMetas.size() == 1) {
                destinationMeta = newlyAllocatedGraphMetas.iterator().next();
            }
        }
        GraphService<GraphNode, GraphEdge> graphServiceToPersist = new GraphServiceImpl(destinationMeta);
        // One persist request is reused for all sources; its graph is replaced before each
        // persist.
        GraphQueryRequest<GraphNode, GraphEdge> requestToPersist = new GraphQueryRequest<GraphNode, GraphEdge>();
        requestToPersist.setActualGraphName(destinationMeta.getActualGraphName());
        Collection<GraphMeta> metasToAggregate = graphAggregationRequest.getMetaToAggregate();
        for (GraphMeta metaToFetch : metasToAggregate) {
            try {
                GraphService<GraphNode, GraphEdge> graphServiceToFetch = new GraphServiceImpl(metaToFetch);
                GraphQueryRequest<GraphNode, GraphEdge> requestToFetch = new GraphQueryRequest<GraphNode, GraphEdge>();
                requestToFetch.setGraph(queryGraphToFetchAllTriplets);
                GraphQueryResponse<GraphNode, GraphEdge> fetchResponse = graphServiceToFetch.fetch(requestToFetch);
                Graph<GraphNode, GraphEdge> fetchedGraph = fetchResponse.getGraph();
                requestToPersist.setGraph(fetchedGraph);
                graphServiceToPersist.persist(requestToPersist);
                graphAggregationResponse.addLocationResult(metaToFetch, true);
            } catch (Exception e) {
                graphAggregationResponse.addLocationResult(metaToFetch, false);
                log.error("Could not add "+metaToFetch+" to aggregation graph", e);
            }
        }
        return graphAggregationResponse;
    }

    public void deleteMetaFromAllRedisInstances(GraphMeta destinationMeta) {
        // Only hosts that already have a connection pool are covered, so with no pools nothing is
        // deleted.
        Set<HostAndPort> hostAndPorts = ConnectionPoolFactory.getInstance().getHostAndPortVsPool().keySet();
        hostAndPorts.forEach(hostAndPort -> {
            UtilityServiceImpl utilityService = new UtilityServiceImpl(hostAndPort);
            utilityService.deleteMetaAndGraph(destinationMeta);
        });
    }

    /**
     * Sample run that merges two adjacent audit time ranges into a test graph whose range covers
     * both; the second range starts one millisecond after the first ends. The pool is created
     * first so the delete step reaches that host.
     */
    public static void main(String[] args) {
        HostAndPort hostAndPort = HostAndPort.of(ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT);
        ConnectionPoolFactory.getInstance().getConnectionPool(hostAndPort);//create connection pool
        AggregationServiceImpl aggregationService = new AggregationServiceImpl();
        GraphAggregationRequest request = new GraphAggregationRequest();
        request.setMetaToAggregate(Arrays.asList(new RedisGraphMeta("audit", hostAndPort, TimeRange.of(1557052800000L, 1557053099999L))
                , new RedisGraphMeta("audit", hostAndPort, TimeRange.of(1557053100000L, 1557053399999L))));
        request.setDestinationMeta(new RedisGraphMeta("test", hostAndPort, TimeRange.of(1557003600000L, 1557089999999L)));
        aggregationService.aggregate(request);
        System.out.println();
    }
}

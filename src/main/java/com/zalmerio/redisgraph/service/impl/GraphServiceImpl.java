/*
 * Adapts a RedisGraph store to the GraphService interface. Each constructor that has usable input
 * calls init, which can first wipe the named graph and then binds api to a pooled connection for
 * the given host and port. Query operations build a fresh helper service around that api and
 * actualGraphName, delegate to it, and stamp both graph names onto the response through
 * setGraphNames. Admin operations work per location, opening a utility service for each
 * RedisGraphMeta in the request. Meta and cache operations delegate to the meta service, the
 * persistence service and the connection pool factory, without using this instance's connection.
 */
package com.zalmerio.redisgraph.service.impl;

import com.redislabs.redisgraph.impl.api.RedisGraph;
import com.zalmerio.graph.enums.CacheType;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.CommitResults;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.comms.GraphAdminRequest;
import com.zalmerio.graph.pojos.comms.GraphAdminResponse;
import com.zalmerio.graph.pojos.comms.GraphAdminSaveRequest;
import com.zalmerio.graph.pojos.comms.GraphAggregationRequest;
import com.zalmerio.graph.pojos.comms.GraphAggregationResponse;
import com.zalmerio.graph.pojos.comms.GraphCacheRequest;
import com.zalmerio.graph.pojos.comms.GraphInfoRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaResponse;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.redisgraph.QZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.util.ConnectionPoolFactory;
import com.zalmerio.redisgraph.meta.RedisGraphMeta;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * basic implementation of a lib of operations for the GraphService interface
 */
public class GraphServiceImpl implements GraphService<GraphNode, GraphEdge> {

    /**
     * Keyed to the runtime class, so a subclass logs under its own name.
     */
    protected Logger log = Logger.getLogger(getClass());
    /**
     * Graph key passed to every helper service; setActualGraphName changes which graph later calls
     * target.
     */
    protected String actualGraphName;
    /**
     * Only copied into responses; it stays null when the host and port constructor is used.
     */
    protected String commonGraphName;
    protected RedisGraph api;
    protected HostAndPort hostAndPort;

    /**
     * clear is unboxed inside init, so passing null throws a NullPointerException instead of
     * meaning false.
     */
    public GraphServiceImpl(String actualGraphName, String host, Integer port, Boolean clear) {
        init(null, actualGraphName, host, port, clear);
    }

    public GraphServiceImpl(GraphMeta graphMeta) {
        // Passes clear as false, so the existing graph data is kept.
        this(graphMeta, false);
    }

    public GraphServiceImpl(GraphMeta graphMeta, Boolean clear) {
        // For a meta of any other class init is skipped, and names, hostAndPort and api all stay
        // null.
        if (graphMeta instanceof RedisGraphMeta) {
            RedisGraphMeta redisGraphMeta = (RedisGraphMeta) graphMeta;
            init(redisGraphMeta.getCommonGraphName(), redisGraphMeta.getActualGraphName(), redisGraphMeta.getHost(), redisGraphMeta.getPort(), clear);
        }
    }

    static {
        // Runs once at class load, before any instance field initializer calls Logger.getLogger,
        // so log4j reads the property from the start.
        System.setProperty("log4j.ignoreTCL", "true");
    }

    private void init(String commonGraphName, String actualGraphName, String host, Integer port, Boolean clear) {
        // The wipe comes before the pooled connection is set up, so a graph created with clear
        // true starts empty for every later operation on this instance.
        if (clear) {
            // Deletion uses its own direct connection rather than the shared pool, closed once done.
            RedisGraph api = new RedisGraph(host,port);
            try {
                api.deleteGraph(actualGraphName);
            } catch (Exception e) {
                // A failed delete is only logged, and construction carries on with the existing
                // graph.
                log.error("an error occurred while deleting the graph " + actualGraphName + " " + e.getMessage());
            } finally {
                // Closing in finally releases the direct connection whether or not the delete
                // threw.
                api.close();
            }
        }
        this.commonGraphName = commonGraphName;
        this.actualGraphName = actualGraphName;
        this.hostAndPort = HostAndPort.of(host,port);
        // The pool comes from the factory singleton for this host and port; the CONNECTION_POOLS
        // branch of clearCache clears that factory's pools.
        this.api = new RedisGraph(ConnectionPoolFactory.getInstance().getConnectionPool(hostAndPort));
    }

    @Override
    public GraphQueryResponse<GraphNode, GraphEdge> persist(GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest) {

        GraphQueryResponse<GraphNode, GraphEdge> response = new GraphQueryResponse<>();

        //impl
        //currently breadth-first implementation is added
        PersistenceServiceImpl graphPersistenceServiceBreadthFirst = new PersistenceServiceImpl(api, actualGraphName);
        // Only the request's graph is handed over; the commit outcome comes back as CommitResults
        // and becomes the response payload.
        CommitResults commitResults = graphPersistenceServiceBreadthFirst.persist(graphQueryRequest.getGraph());

        //update response
        response.setCommitResults(commitResults);
        // Adds actualGraphName and commonGraphName to the response so the caller can tell which
        // graph was written.
        setGraphNames(response);
        return response;
    }

    @Override
    public GraphQueryResponse<GraphNode, GraphEdge> fetch(GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest) {

        GraphQueryResponse<GraphNode, GraphEdge> response = new GraphQueryResponse<>();

        //impl
        FunctionBasedFetchingServiceImpl functionBasedFetchingService = new FunctionBasedFetchingServiceImpl(api, actualGraphName);
        // The whole request goes to the helper, which turns it into the returned subgraph.
        Graph<GraphNode, GraphEdge> fetchedSubGraph = functionBasedFetchingService.fetch(graphQueryRequest);

        //update response
        response.setGraph(fetchedSubGraph);
        setGraphNames(response);
        return response;
    }

    @Override
    public GraphQueryResponse<GraphNode, GraphEdge> fetchAll(GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest) {

        GraphQueryResponse<GraphNode, GraphEdge> response = new GraphQueryResponse<>();

        //impl
        SimpleFetchingServiceImpl simpleGraphFetchingService = new SimpleFetchingServiceImpl(api, actualGraphName);
        // Unlike fetch, this goes through the simple fetching service, which handles the request
        // with its fetchAll method.
        Graph<GraphNode, GraphEdge> graph = simpleGraphFetchingService.fetchAll(graphQueryRequest);

        //update response
        response.setGraph(graph);
        setGraphNames(response);
        return response;
    }


    @Override
    public GraphQueryResponse<GraphNode, GraphEdge> createIndex(GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest) {

        //response
        GraphQueryResponse<GraphNode, GraphEdge> response = new GraphQueryResponse<>();

        //impl
        IndexServiceImpl graphIndexService = new IndexServiceImpl(api, actualGraphName);
        // The index is always created on the QZalmerioGraphNode node type. The result is false, not
        // an exception, when the property is null or empty.
        boolean isIndexingSuccessful = graphIndexService.createIndex(QZalmerioGraphNode.zalmerioGraphNode, graphQueryRequest.getPropertyToIndex());

        //update response
        setGraphNames(response);
        // The flag is false both for an empty property name and when the index query throws.
        response.setIndexingSuccessful(isIndexingSuccessful);
        return response;
    }

    @Override
    public GraphQueryResponse<GraphNode, GraphEdge> delete(GraphNode nodeToDelete) {

        //impl
        DeleteServiceImpl deleteService = new DeleteServiceImpl(api, actualGraphName);
        // The returned response is empty: it carries neither graph names nor the deleted node.
        deleteService.deleteNode(nodeToDelete);

        //response
        return new GraphQueryResponse<>();
    }

    /**
     * The aggregation service is built without this instance's api or graph name.
     */
    public GraphAggregationResponse<Boolean> aggregate(GraphAggregationRequest graphAggregationRequest) {

        //impl
        AggregationServiceImpl aggregationService = new AggregationServiceImpl();
        return aggregationService.aggregate(graphAggregationRequest);
    }

    public GraphAdminResponse<Map<String, Map<String, String>>> info(GraphInfoRequest graphInfoRequest) {

        GraphAdminResponse<Map<String, Map<String, String>>> graphAdminResponse = new GraphAdminResponse<>();
        //impl
        Map<GraphMeta, Map<String, Map<String, String>>> locationVsInfoSectionToProps = new HashMap<>();
        // Each request meta becomes one entry; because the map is a HashMap keyed by GraphMeta,
        // metas that are equal share one entry.
        graphInfoRequest.getMetaToInfoSections().forEach((graphMeta, infoSections) -> {
            if (graphMeta instanceof RedisGraphMeta) {
                RedisGraphMeta redisGraphMeta = (RedisGraphMeta) graphMeta;
                // A utility service is opened on the meta's own host and port, not on this
                // instance's connection.
                UtilityServiceImpl graphInfoServiceImpl = new UtilityServiceImpl(redisGraphMeta.getHostAndPort());
                Map<String, Map<String, String>> info = graphInfoServiceImpl.getInfo(infoSections);
                locationVsInfoSectionToProps.put(graphMeta, info);
            } else {
                // A meta that is not a RedisGraphMeta is kept as a key with a null value, so
                // callers see it was skipped.
                locationVsInfoSectionToProps.put(graphMeta, null);
            }
        });
        //build response
        graphAdminResponse.setLocationsResults(locationVsInfoSectionToProps);
        return graphAdminResponse;
    }

    public GraphMeta createEmptyMeta() {
        return new RedisGraphMeta();
    }

    public GraphAdminResponse<String> save(GraphAdminSaveRequest graphAdminSaveRequest) {
        GraphAdminResponse<String> graphAdminResponse = new GraphAdminResponse<>();

        //impl
        Map<GraphMeta, String> locationsResults = new HashMap<>();
        // Every location gets a result string, either the message from the save or an explanation
        // that its class is not supported.
        graphAdminSaveRequest.getLocations().forEach(graphMeta -> {
            if (graphMeta instanceof RedisGraphMeta) {
                RedisGraphMeta redisGraphMeta = (RedisGraphMeta) graphMeta;
                UtilityServiceImpl graphUtilityService = new UtilityServiceImpl(redisGraphMeta.getHostAndPort());
                // The request flag decides whether the save runs in the background; the returned
                // message is stored unchanged.
                String msg = graphUtilityService.save(graphAdminSaveRequest.isSaveOnBackground());
                locationsResults.put(graphMeta, msg);
            } else {
                locationsResults.put(graphMeta, "meta is of class [" + graphMeta.getClass() + "] and is not of class [" + RedisGraphMeta.class.getSimpleName() + "]");
            }
        });
        //build response
        graphAdminResponse.setLocationsResults(locationsResults);
        return graphAdminResponse;
    }

    public GraphMetaResponse getMetas(GraphMetaRequest graphMetaRequest) {

        MetaServiceImpl metaService = new MetaServiceImpl();
        // Returns the current metas and allocates any the request asks for that are missing.
        return metaService.getCurrentMetasAndAllocateMissing(graphMetaRequest);
    }

    public GraphAdminResponse<Boolean> addMetas(GraphAdminRequest graphAdminRequest) {

        MetaServiceImpl metaService = new MetaServiceImpl();
        return metaService.addMetas(graphAdminRequest);
    }

    public GraphAdminResponse<?> removeMetas(GraphAdminRequest graphAdminRequest) {

        MetaServiceImpl metaService = new MetaServiceImpl();
        return metaService.removeMetas(graphAdminRequest);
    }

    public void clearCache(GraphCacheRequest graphCacheRequest) {
        // A null or empty list of cache types returns before anything is cleared.
        if (CollectionUtils.isEmpty(graphCacheRequest.getCacheTypes())) {
            return;
        }

        for (CacheType cacheType : graphCacheRequest.getCacheTypes()) {
            // Types are handled in list order; a value with no case here is ignored.
            switch (cacheType) {
                case META:
                    MetaServiceImpl metaService = new MetaServiceImpl();
                    metaService.clearMetasCache();
                    break;
                case PERSIST:
                    // Null api and graph name are enough here because the instance is created only
                    // to reach clearCache.
                    PersistenceServiceImpl persistenceService = new PersistenceServiceImpl(null, null);
                    persistenceService.clearCache();
                    break;
                case CONNECTION_POOLS:
                    ConnectionPoolFactory.getInstance().clearAllPools();
                    break;
            }
        }

    }

    /**
     * Shared by the query operations so that each response reports the graph it used.
     */
    protected void setGraphNames(GraphQueryResponse<GraphNode, GraphEdge> response) {
        response.setActualGraphName(actualGraphName);
        response.setCommonGraphName(commonGraphName);
    }

    public String getActualGraphName() {
        return actualGraphName;
    }

    public void setActualGraphName(String actualGraphName) {
        this.actualGraphName = actualGraphName;
    }

    public RedisGraph getApi() {
        return api;
    }

    /**
     * Later operations use the new api, but hostAndPort is not updated, so toString still shows
     * the address set in init.
     */
    public void setApi(RedisGraph api) {
        this.api = api;
    }

    @Override
    public String toString() {
        // Prints the location from hostAndPort followed by the actual graph name in square
        // brackets.
        return hostAndPort + " [" + actualGraphName + "]";
    }

}

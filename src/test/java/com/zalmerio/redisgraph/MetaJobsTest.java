/*
 * Checks the meta, aggregation and admin jobs of GraphServiceImpl against two servers started by
 * StandInServer, on DEFAULT_PORT and the port after it. Before each test the connection pools and
 * cached metas are cleared and one meta per host is added, so both hosts have pools; the tests
 * then build metas and requests through the small helpers below. OTHER_META is passed next to real
 * metas to check that addMetas, removeMetas, aggregate, info and save each answer for it on its
 * own instead of failing the whole call. UtilityServiceImpl and direct Jedis access show what each
 * job left on a server.
 */
package com.zalmerio.redisgraph;

import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_HOST;
import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_PORT;
import static com.zalmerio.redisgraph.GraphJobsTest.edge;
import static com.zalmerio.redisgraph.GraphJobsTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerio.graph.enums.CacheType;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.pojos.comms.GraphAdminRequest;
import com.zalmerio.graph.pojos.comms.GraphAdminSaveRequest;
import com.zalmerio.graph.pojos.comms.GraphAggregationRequest;
import com.zalmerio.graph.pojos.comms.GraphAggregationResponse;
import com.zalmerio.graph.pojos.comms.GraphCacheRequest;
import com.zalmerio.graph.pojos.comms.GraphInfoRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaResponse;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.redisgraph.infrastructure.util.ConnectionPoolFactory;
import com.zalmerio.redisgraph.infrastructure.util.Util;
import com.zalmerio.redisgraph.meta.RedisGraphMeta;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;
import com.zalmerio.redisgraph.service.impl.UtilityServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The meta, aggregation and admin jobs of GraphServiceImpl on two stand-in hosts.
 */
class MetaJobsTest {

    /**
     * These are the servers started in startServers, and SECOND is one port above FIRST.
     */
    static final HostAndPort FIRST = HostAndPort.of(DEFAULT_HOST, DEFAULT_PORT);
    static final HostAndPort SECOND = HostAndPort.of(DEFAULT_HOST, DEFAULT_PORT + 1);

    /**
     * A meta that is not a RedisGraphMeta.
     */
    static final GraphMeta OTHER_META = new GraphMeta() {
        // Returns fixed values only; being a GraphMeta but not a RedisGraphMeta, it gets false,
        // null or an error text from the jobs rather than any work on a host.
        public String getCommonGraphName() {
            return "other";
        }

        public String getActualGraphName() {
            return "other";
        }

        public TimeRange getTimeRange() {
            return TimeRange.of(0, 1);
        }
    };

    GraphServiceImpl graphService;

    @BeforeAll
    static void startServers() throws Exception {
        StandInServer.start();
        StandInServer.start(SECOND.getPort());
    }

    /**
     * Only the two hosts are known, and no metas are cached.
     */
    @BeforeEach
    void knowBothHosts() {
        // Pools are cleared first so that a pool left by an earlier test, such as the third
        // host's, is gone; addMetas then opens a pool for each of the two hosts. The name any and
        // the zero ranges matter only as locations.
        graphService = new GraphServiceImpl("meta_jobs", DEFAULT_HOST, DEFAULT_PORT, false);
        graphService.clearCache(cacheRequest(CacheType.CONNECTION_POOLS, CacheType.META));
        graphService.addMetas(adminRequest(meta("any", FIRST, 0, 0), meta("any", SECOND, 0, 0)));
    }

    static RedisGraphMeta meta(String name, HostAndPort hostAndPort, long start, long end) {
        return new RedisGraphMeta(name, hostAndPort, TimeRange.of(start, end));
    }

    static GraphAdminRequest adminRequest(GraphMeta... locations) {
        GraphAdminRequest request = new GraphAdminRequest();
        request.setLocations(List.of(locations));
        return request;
    }

    static GraphCacheRequest cacheRequest(CacheType... cacheTypes) {
        GraphCacheRequest request = new GraphCacheRequest();
        request.setCacheTypes(List.of(cacheTypes));
        return request;
    }

    /**
     * Set.of throws IllegalArgumentException if the same range is passed twice.
     */
    static GraphMetaRequest metaRequest(String name, boolean createRangesIfAbsent, TimeRange... ranges) {
        GraphMetaRequest request = new GraphMetaRequest();
        request.setCommonGraphName(name);
        request.setRanges(Set.of(ranges));
        request.setCreateRangesIfAbsent(createRangesIfAbsent);
        return request;
    }

    /**
     * Fails unless the range maps to exactly one meta; a range missing from the response gives
     * null and so a NullPointerException on size.
     */
    static GraphMeta onlyMeta(GraphMetaResponse response, TimeRange range) {
        Set<GraphMeta> metas = response.getGraphMetas().get(range);
        assertEquals(1, metas.size(), "metas: " + response.getGraphMetas());
        return metas.iterator().next();
    }

    /**
     * addMetas answers true for the RedisGraphMeta and false for OTHER_META, and it opens a pool
     * for the third host; removeMetas answers the same way and drops that pool.
     */
    @Test
    void addMetasGivesEachHostAPoolAndRemoveMetasClosesIt() {
        HostAndPort third = HostAndPort.of(DEFAULT_HOST, DEFAULT_PORT + 2);
        RedisGraphMeta emptyMeta = (RedisGraphMeta) graphService.createEmptyMeta();
        emptyMeta.setHost(third.getHost());
        emptyMeta.setPort(third.getPort());

        Map<GraphMeta, Boolean> added = graphService.addMetas(adminRequest(emptyMeta, OTHER_META)).getLocationsResults();
        assertEquals(Map.of(emptyMeta, true, OTHER_META, false), added);
        assertTrue(ConnectionPoolFactory.getInstance().getHostAndPortVsPool().containsKey(third));

        Map<GraphMeta, ?> removed = graphService.removeMetas(adminRequest(emptyMeta, OTHER_META)).getLocationsResults();
        assertEquals(Map.of(emptyMeta, true, OTHER_META, false), removed);
        assertFalse(ConnectionPoolFactory.getInstance().getHostAndPortVsPool().containsKey(third));
    }

    /**
     * The 2000-field hash on FIRST makes it use more memory, so SECOND is the host chosen for the
     * new range.
     */
    @Test
    void getMetasAllocatesAMissingRangeOnTheLeastUsedHost() {
        try (Jedis jedis = ConnectionPoolFactory.getInstance().getConnectionPool(FIRST).getResource()) {
            Map<String, String> ballast = new HashMap<>();
            for (int i = 0; i < 2000; i++) {
                ballast.put("field" + i, "a value that takes some room " + i);
            }
            jedis.hmset("ballast", ballast);
        }
        TimeRange range = TimeRange.of(60_000, 120_000);

        // With createRangesIfAbsent the missing range is created, and shouldClearCache reports
        // that.
        GraphMetaResponse response = graphService.getMetas(metaRequest("alloc", true, range));

        assertTrue(response.isShouldClearCache());
        RedisGraphMeta allocated = (RedisGraphMeta) onlyMeta(response, range);
        assertEquals(SECOND, allocated.getHostAndPort());
        // The new meta is stored on SECOND and its graph starts empty. The type index already
        // exists there, since creating it again adds none.
        assertEquals(List.of(allocated), List.copyOf(new UtilityServiceImpl(SECOND).getAllMetas("alloc")));
        GraphServiceImpl allocatedGraph = new GraphServiceImpl(allocated);
        assertEquals(0, GraphJobsTest.count(allocatedGraph, "MATCH (n) RETURN count(n)"));
        assertEquals(0, allocatedGraph.getApi().query(allocated.getActualGraphName(), "CREATE INDEX ON :ZalmerioGraphNode(type)").getStatistics().indicesAdded());

        // A wider range with creation off finds the same meta, and since nothing new was made,
        // shouldClearCache is false.
        GraphMetaResponse found = graphService.getMetas(metaRequest("alloc", false, TimeRange.of(0, 180_000)));
        assertFalse(found.isShouldClearCache());
        assertEquals(allocated, onlyMeta(found, range));
    }

    /**
     * Two sources on different hosts each hold one edge from A. Aggregating them into a 0 to
     * 120000 destination on FIRST yields a single A holding both e1 to B and e2 to C, so A is
     * merged by id. OTHER_META is answered false.
     */
    @Test
    void aggregateCopiesTheTriplesOfEverySource() {
        RedisGraphMeta early = meta("agg", FIRST, 0, 60_000);
        RedisGraphMeta late = meta("agg", SECOND, 60_000, 120_000);
        persistPair(early, "A", "B", "e1");
        persistPair(late, "A", "C", "e2");
        GraphAggregationRequest request = new GraphAggregationRequest();
        request.setMetaToAggregate(List.of(early, late, OTHER_META));
        request.setDestinationMeta(meta("agg", FIRST, 0, 120_000));

        GraphAggregationResponse<Boolean> response = graphService.aggregate(request);

        assertEquals(Map.of(early, true, late, true, OTHER_META, false), response.getLocationsResults());
        GraphMeta destination = onlyMeta(graphService.getMetas(metaRequest("agg", false, TimeRange.of(0, 120_000))), TimeRange.of(0, 120_000));
        Graph<GraphNode, GraphEdge> aggregated = new GraphServiceImpl(destination).fetchAll(new GraphQueryRequest<>()).getGraph();
        GraphNode a = GraphJobsTest.only(aggregated.getRoot().getChildren());
        assertEquals("A", a.getId());
        assertEquals(Map.of("e1", "B", "e2", "C"), Map.of("e1", a.getChildren().get("e1").getId(), "e2", a.getChildren().get("e2").getId()));
    }

    /**
     * Stores parent -edgeId-> child in the graph of the given meta, with geid_ plus the edge id as
     * the geid and cnt 1.
     */
    static void persistPair(RedisGraphMeta meta, String parentId, String childId, String edgeId) {
        ZalmerioGraph graph = new ZalmerioGraph();
        ZalmerioGraphNode parent = new ZalmerioGraphNode(parentId);
        graph.getRoot().addChild("rootTo" + parentId, parent);
        parent.addChild(edgeId, new ZalmerioGraphNode(childId));
        graph.addEdge(edge(edgeId, "geid_" + edgeId, 1));
        new GraphServiceImpl(meta, true).persist(request(graph));
    }

    /**
     * Asks for the memory section. The first host's answer is parsed into that section alone, with
     * a positive used_memory, and OTHER_META is kept as a key with a null value.
     */
    @Test
    void infoParsesTheAskedSectionsPerLocation() {
        Map<GraphMeta, List<String>> sections = new HashMap<>();
        RedisGraphMeta first = meta("info", FIRST, 0, 0);
        sections.put(first, List.of("memory"));
        sections.put(OTHER_META, List.of("memory"));
        GraphInfoRequest request = new GraphInfoRequest();
        request.setMetaToInfoSections(sections);

        Map<GraphMeta, Map<String, Map<String, String>>> info = graphService.info(request).getLocationsResults();

        assertEquals(Set.of("memory"), info.get(first).keySet());
        assertTrue(Long.parseLong(info.get(first).get("memory").get("used_memory")) > 0);
        assertTrue(info.containsKey(OTHER_META));
        assertNull(info.get(OTHER_META));
    }

    /**
     * Redis answers OK to a foreground save and Background saving started to a background one,
     * while OTHER_META gets an error text instead.
     */
    @Test
    void saveAnswersPerLocation() {
        RedisGraphMeta first = meta("save", FIRST, 0, 0);
        GraphAdminSaveRequest request = new GraphAdminSaveRequest();
        request.setLocations(List.of(first, OTHER_META));

        assertEquals("OK", graphService.save(request).getLocationsResults().get(first));
        request.setSaveOnBackground(true);
        Map<GraphMeta, String> results = graphService.save(request).getLocationsResults();
        assertEquals("Background saving started", results.get(first));
        assertTrue(results.get(OTHER_META).endsWith("is not of class [RedisGraphMeta]"), results.get(OTHER_META));
    }

    /**
     * Deleting the stored meta and its graph straight on the server does not change getMetas while
     * the META cache holds the meta; only after that cache is cleared does the lookup come back
     * empty. Clearing CONNECTION_POOLS empties the shared pool map.
     */
    @Test
    void clearCacheForgetsMetasAndPools() {
        TimeRange range = TimeRange.of(0, 60_000);
        graphService.getMetas(metaRequest("cached", true, range));
        GraphMeta stored = onlyMeta(graphService.getMetas(metaRequest("cached", false, range)), range);
        new UtilityServiceImpl(((RedisGraphMeta) stored).getHostAndPort()).deleteMetaAndGraph(stored);

        assertEquals(stored, onlyMeta(graphService.getMetas(metaRequest("cached", false, range)), range));
        graphService.clearCache(cacheRequest(CacheType.META));
        assertTrue(graphService.getMetas(metaRequest("cached", false, range)).getGraphMetas().isEmpty());

        graphService.clearCache(cacheRequest(CacheType.CONNECTION_POOLS));
        assertTrue(ConnectionPoolFactory.getInstance().getHostAndPortVsPool().isEmpty());
    }

    /**
     * The inside meta gets a persisted graph, and both meta hashes are written by hand under the
     * key built by getMetaNameWithRange.
     */
    @Test
    void utilityServiceListsFindsAndDeletesMetas() {
        UtilityServiceImpl utilityService = new UtilityServiceImpl(FIRST);
        RedisGraphMeta inside = meta("util", FIRST, 60_000, 120_000);
        RedisGraphMeta overlapping = meta("util", FIRST, 100_000, 200_000);
        persistPair(inside, "X", "Y", "xy");
        try (Jedis jedis = ConnectionPoolFactory.getInstance().getConnectionPool(FIRST).getResource()) {
            for (RedisGraphMeta meta : List.of(inside, overlapping)) {
                jedis.hmset(Util.getMetaNameWithRange("util", meta.getTimeRange()), Util.objToFlatMap(meta));
            }
        }

        assertEquals(Set.of(inside, overlapping), Set.copyOf(utilityService.getAllMetas("util")));
        // The old lookup over 110000 to 150000 returns both ranges, which overlap that span. The
        // newer one over 60000 to 150000 returns only 60000 to 120000, the range lying wholly in
        // it, and not 100000 to 200000.
        assertEquals(Set.of(inside.getTimeRange(), overlapping.getTimeRange()), utilityService.getMetasForRangeOld("util", 110_000, 150_000).keySet());
        assertEquals(Set.of(inside.getTimeRange()), utilityService.getMetasForRange("util", 60_000, 150_000).keySet());

        // deleteMetaAndGraph removes the meta hash and the graph key, leaving only the overlapping
        // meta listed.
        utilityService.deleteMetaAndGraph(inside);
        assertEquals(List.of(overlapping), List.copyOf(utilityService.getAllMetas("util")));
        try (Jedis jedis = ConnectionPoolFactory.getInstance().getConnectionPool(FIRST).getResource()) {
            assertTrue(jedis.keys(inside.getActualGraphName()).isEmpty());
        }
    }
}

/*
 * Finds which Redis hosts hold a named graph's data ("metas") for given time ranges, and places
 * new ranges on the hosts using the least memory. getCurrentMetasAndAllocateMissing asks every
 * pooled host, through UtilityServiceImpl, for the metas of each requested range and keeps the
 * answers in a static Guava cache shared by all instances. It then either allocates the requested
 * ranges no host returned or drops overlapping ranges. Allocation writes the meta as a Redis hash,
 * builds the id and type indexes, and invalidates the whole cache. addMetas and removeMetas
 * register or close pools in ConnectionPoolFactory, which sets the hosts that later lookups and
 * allocations use.
 */
package com.zalmerio.redisgraph.service.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.pojos.comms.GraphAdminRequest;
import com.zalmerio.graph.pojos.comms.GraphAdminResponse;
import com.zalmerio.graph.pojos.comms.GraphMetaRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaResponse;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.util.ConnectionPoolFactory;
import com.zalmerio.redisgraph.infrastructure.util.Util;
import com.zalmerio.redisgraph.meta.RedisGraphMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class MetaServiceImpl {
    private static Logger log = Logger.getLogger(MetaServiceImpl.class);
    /**
     * Bounds the shared cache: at most 1000 entries, and an entry not read or written for 5
     * minutes is evicted.
     */
    private static final int MAX_NUM_OF_ENTRIES = 1000;
    private static final int EXPIRATION_TIME = 5;
    private static final TimeUnit EXPIRATION_TIME_UNIT = TimeUnit.MINUTES;

    private static final String INFO_MEMORY_ATT = "memory";
    /**
     * Limits the INFO query to the single memory section, so only one section needs parsing per
     * host.
     */
    private static final List<String> MEMORY_SECTIONS_LIST = CommonGraphUtil.asLinkedList(INFO_MEMORY_ATT);

    /**
     * Field of the memory section that is parsed as a long and used to rank hosts.
     */
    private static final String MEMORY_VALUE_ATT = "used_memory";

    /**
     * Holder class: the cache is built on the first metasCache call, and JVM class initialisation
     * makes that first build thread-safe.
     */
    private static class CacheHolder {
        /**
         * Key is a meta built from graph name, host and requested range; value is the
         * range-to-meta map that one host returned for that request.
         */
        private static Cache<GraphMeta, Map<TimeRange, GraphMeta>> instance =
                CacheBuilder.newBuilder().
                        maximumSize(MAX_NUM_OF_ENTRIES).
                        expireAfterAccess(EXPIRATION_TIME, EXPIRATION_TIME_UNIT).// keep getting alive if in use
                                build();
    }

    private static Cache<GraphMeta, Map<TimeRange,GraphMeta>> metasCache() {
        return CacheHolder.instance;
    }

    private void addToCache(GraphMeta metaForRangeAndName, Map<TimeRange, GraphMeta> timeRangesToMetas) {
        metasCache().put(metaForRangeAndName,timeRangesToMetas);
    }

    private Map<TimeRange,GraphMeta> getFromCache(GraphMeta metaForRangeAndName) {
        return metasCache().getIfPresent(metaForRangeAndName);
    }

    /**
     * Drops entries for every graph name and host, not just the one that changed.
     */
    public void clearMetasCache() {
        metasCache().invalidateAll();
    }

    /**
     * Collects the metas of all hosts for the requested ranges. Ranges not found are
     * allocated when the request asks for it, otherwise overlapping ranges are dropped.
     */
    public GraphMetaResponse getCurrentMetasAndAllocateMissing(GraphMetaRequest graphMetaRequest) {
        String commonGraphName = graphMetaRequest.getCommonGraphName();
        // Only hosts that currently have a pool in ConnectionPoolFactory are queried, so a host
        // removed by removeMetas is skipped.
        Set<HostAndPort> hostsAndPorts = ConnectionPoolFactory.getInstance().getHostAndPortVsPool().keySet();
        // Keys are kept in TIME_RANGE_COMPARATOR order, which the overlap pruning in
        // useOnlyOptimizedMetas walks through.
        TreeMap<TimeRange, Set<GraphMeta>> timeRangeToMetas = new TreeMap<>(UtilityServiceImpl.TIME_RANGE_COMPARATOR);

        Set<TimeRange> rangesOfInterest = graphMetaRequest.getRanges();
        for (TimeRange rangeOfInterest : rangesOfInterest) {
            long rangeOfInterestStartTime = rangeOfInterest.getStartTime();
            long rangeOfInterestEndTime = rangeOfInterest.getEndTime();
            for (HostAndPort hostAndPort: hostsAndPorts) {
                // Serves only as the cache key for this host and requested range.
                GraphMeta metaForRangeOfInterestAndName = new RedisGraphMeta(commonGraphName, hostAndPort, rangeOfInterest);
                Map<TimeRange, GraphMeta> timeRangesToMetasForOneRangeOfInterest = getFromCache(metaForRangeOfInterestAndName);

                if(timeRangesToMetasForOneRangeOfInterest == null) {
                    // didn't find in cache -> fall back to utility service
                    UtilityServiceImpl utilityService = new UtilityServiceImpl(hostAndPort);
                    timeRangesToMetasForOneRangeOfInterest = utilityService.getMetasForRange(commonGraphName, rangeOfInterestStartTime, rangeOfInterestEndTime);
                    // The answer is cached even when it is empty, so that host is not asked again
                    // for this range until the entry expires or the cache is cleared.
                    addToCache(metaForRangeOfInterestAndName,timeRangesToMetasForOneRangeOfInterest);
                    if(log.isDebugEnabled())
                        log.debug("adding meta to cache " + metaForRangeOfInterestAndName + " " + Arrays.toString(timeRangesToMetasForOneRangeOfInterest.entrySet().toArray()));
                }

                // populate timeRangesToMetas using metasForRange of current host and port and current rangeOfInterest
                for (Map.Entry<TimeRange, GraphMeta> timeRangeVsMeta : timeRangesToMetasForOneRangeOfInterest.entrySet()) {
                    TimeRange timeRangeForMeta = timeRangeVsMeta.getKey();
                    GraphMeta meta = timeRangeVsMeta.getValue();
                    // Several hosts can report the same range; their metas are merged into one set
                    // under that key.
                    timeRangeToMetas.computeIfAbsent(timeRangeForMeta, k -> new HashSet<>()).add(meta);
                }
            }
        }

        boolean shouldClearCache = false;
        // update missing time ranges with new allocation if necessary
        if(graphMetaRequest.isCreateRangesIfAbsent()) {
            // A requested range counts as found only when some host returned a range equal to it
            // under the comparator. For example, a request for [100,200] is still allocated when a
            // host returned only [50,250].
            List<TimeRange> notFoundRanges = rangesOfInterest.stream().filter(rangeOfInterest -> !timeRangeToMetas.containsKey(rangeOfInterest)).collect(Collectors.toList());
            // New ranges are put into timeRangeToMetas, so the response also lists the metas just
            // allocated.
            shouldClearCache = allocateNewMetas(commonGraphName, timeRangeToMetas, notFoundRanges);
        } else {
            // remove overlapping ranges
            useOnlyOptimizedMetas(timeRangeToMetas,rangesOfInterest);
        }

        GraphMetaResponse graphMetaResponse = new GraphMetaResponse();
        graphMetaResponse.setGraphMetas(timeRangeToMetas);
        // True only when at least one range was allocated, which also means the shared cache was
        // invalidated.
        graphMetaResponse.setShouldClearCache(shouldClearCache);
        return graphMetaResponse;
    }

    public boolean allocateNewMetas(String commonGraphName, Map<TimeRange, Set<GraphMeta>> timeRangeToMetas, TimeRange rangeToCreate) {
        return allocateNewMetas(commonGraphName, timeRangeToMetas, CommonGraphUtil.asLinkedList(rangeToCreate));
    }

    public boolean allocateNewMetas(String commonGraphName, Map<TimeRange, Set<GraphMeta>> timeRangeToMetas, List<TimeRange> rangesToCreate) {
        boolean shouldClearCache = false;
        if(CollectionUtils.isEmpty(rangesToCreate))
            return shouldClearCache;
        // hosts ordered by used memory, least used first; ranges are spread over them round robin
        Map<HostAndPort, Long> memoryInfo = getMemoryInfo();

        // The list keeps that order, so index 0 is the host using the least memory.
        List<HostAndPort> hostAndPorts = new ArrayList<>(memoryInfo.keySet());

        int i = 0;
        for(TimeRange range: rangesToCreate) {
            // Round robin from the least used host: with hosts A (10 MB) and B (20 MB), three
            // ranges go to A, B, A. With no pooled hosts, get(0) throws IndexOutOfBoundsException.
            HostAndPort hostAndPort = hostAndPorts.get(i);
            i = (i+1) % hostAndPorts.size();

            GraphMeta meta = allocateNewMetaAndIndexProps(commonGraphName, range, hostAndPort);
            shouldClearCache = true;
            // just created new range -> clear cached metas
            clearMetasCache();

            // A caller may pass null when it only needs the allocation side effects.
            if(timeRangeToMetas != null) {
                Set<GraphMeta> metas = new HashSet<>();
                metas.add(meta);
                // Replaces any set already stored under this range with the single new meta.
                timeRangeToMetas.put(range, metas);
            }
        }
        return shouldClearCache;
    }

    /**
     * Walks ranges in the map's comparator order and keeps a range only if it starts after the end
     * of the last kept range. For example, [0,10], [5,20], [11,30] keeps [0,10] and [11,30] and
     * drops [5,20] because 5 <= 10.
     */
    private void useOnlyOptimizedMetas(TreeMap<TimeRange,Set<GraphMeta>> timeRangesToMeta, Set<TimeRange> rangesOfInterest) {
        Iterator<TimeRange> iterator = timeRangesToMeta.keySet().iterator();
        // An empty map, for example when no host returned any range, is logged and left unchanged.
        if(!iterator.hasNext()) {
            log.error("Error, no time ranges in map");
            return;
        }
        Set<TimeRange> timeRangesToRemove = new HashSet<>();
        TimeRange lastAddedTimeRange = iterator.next();
        while(iterator.hasNext()) {
            TimeRange timeRange = iterator.next();
            // The check is inclusive, so a range that starts exactly where the last kept one ends
            // is also dropped.
            if(timeRange.getStartTime() <= lastAddedTimeRange.getEndTime()) {
                // overlaps the last kept range -> remove current timeRange
                timeRangesToRemove.add(timeRange);

                continue;
            }
            lastAddedTimeRange = timeRange;
        }

        // Keys are removed after the loop, because map.remove during key-set iteration would make
        // the iterator fail fast.
        timeRangesToRemove.forEach(timeRangesToMeta::remove);
    }

    private Map<HostAndPort,Long> getMemoryInfo() {
        ConnectionPoolFactory poolFactory = ConnectionPoolFactory.getInstance();
        Map<HostAndPort, Long> hostAndPortVsMemoryValue = new HashMap<>();

        poolFactory.getHostAndPortVsPool().forEach((hostAndPort,pool) -> {
            UtilityServiceImpl utilityService = new UtilityServiceImpl(hostAndPort);
            Map<String, Map<String, String>> info = utilityService.getInfo(MEMORY_SECTIONS_LIST);
            Map<String, String> memoryStats = info.get(INFO_MEMORY_ATT);
            // parseLong throws NumberFormatException if the field is missing or not numeric, which
            // aborts the whole allocation.
            hostAndPortVsMemoryValue.put(hostAndPort,Long.parseLong(memoryStats.get(MEMORY_VALUE_ATT)));
        });

        // Sorts ascending by used memory. LinkedHashMap keeps that order; the merge function never
        // runs because the keys come from a HashMap and are unique.
        Map<HostAndPort, Long> sortedHostAndPortVsMemoryValue = hostAndPortVsMemoryValue.entrySet().stream()
                .sorted(Map.Entry.<HostAndPort, Long>comparingByValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (e1, e2) -> e2, LinkedHashMap::new));

        return sortedHostAndPortVsMemoryValue;
    }


    private GraphMeta allocateNewMetaAndIndexProps(String name, TimeRange range, HostAndPort hostAndPort) {
        RedisGraphMeta meta = new RedisGraphMeta(name, hostAndPort, range.getStartTime(), range.getEndTime());
        // The connection is returned by try-with-resources before index creation, which opens its
        // own access through GraphServiceImpl.
        try(Jedis jedis = ConnectionPoolFactory.getInstance().getConnectionPool(hostAndPort).getResource()) {
            Map<String, String> properties = Util.objToFlatMap(meta);

            String metaNameWithRange = Util.getMetaNameWithRange(name, range);
            if(log.isDebugEnabled())
                log.debug("Allocating new meta " +metaNameWithRange);
            // Stores the meta's flattened fields as a hash under a key made from the graph name
            // and range.
            jedis.hmset(metaNameWithRange, properties);
        }
        // Index failures are only logged; the meta is still returned and used, so its range can
        // exist without the id and type indexes.
        try {
            // create the id and type indexes with the help of a temporary dummy node
            createDummyNodeAndIndex(meta);
        } catch (Exception ex) {
            log.error("could not create dummy node and index", ex);
        }
        return meta;
    }

    /**
     * Persists one temporary node, creates the id and type indexes on the meta's graph, then
     * deletes the node. The deletion comes last, after both index calls.
     */
    private void createDummyNodeAndIndex(GraphMeta meta) {
        GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
        GraphService<GraphNode, GraphEdge> graphService = new GraphServiceImpl(meta, false);

        Graph<GraphNode, GraphEdge> dummyGraph = new ZalmerioGraph();
        // The id joins a counter value with the current time, so repeated allocations do not reuse
        // a dummy id.
        GraphNode dummyNode = new ZalmerioGraphNode(nextDummyId());
        String dummyTypeProp = "dummyTypeProp";
        dummyNode.addProperty("type", dummyTypeProp);
        dummyGraph.getRoot().addChild("dummyEdgeEdge4134rewq", dummyNode);
        // add to given meta
        graphQueryRequest.setGraph(dummyGraph);
        graphService.persist(graphQueryRequest);
        // create dummy Id index
        graphQueryRequest.setPropertyToIndex("id");
        graphService.createIndex(graphQueryRequest);
        // create dummy type index
        graphQueryRequest.setPropertyToIndex("type");
        graphService.createIndex(graphQueryRequest);
        // remove dummy
        graphService.delete(dummyNode);
    }

    private String nextDummyId() {
        return "dummyId_"+CommonGraphUtil.nextEntityId()+"_"+System.currentTimeMillis();
    }

    /**
     * Reports true for each Redis meta and false for any other GraphMeta implementation.
     */
    public GraphAdminResponse<Boolean> addMetas(GraphAdminRequest graphAdminRequest) {
        GraphAdminResponse<Boolean> graphAdminResponse = new GraphAdminResponse<>();
        Map<GraphMeta, Boolean> locationsResults = new HashMap<>();
        ConnectionPoolFactory connectionPoolFactory = ConnectionPoolFactory.getInstance();
        graphAdminRequest.getLocations().forEach(graphMeta -> {
            if(graphMeta instanceof RedisGraphMeta) {
                RedisGraphMeta redisGraphMeta = (RedisGraphMeta) graphMeta;
                // The returned pool is discarded; the call is made so the host gets a registered
                // pool and is used by later lookups and allocations.
                connectionPoolFactory.getConnectionPool(redisGraphMeta.getHostAndPort());
                locationsResults.put(graphMeta,true);
            } else {
                locationsResults.put(graphMeta,false);
            }
        });
        graphAdminResponse.setLocationsResults(locationsResults);
        return graphAdminResponse;
    }

    public GraphAdminResponse<Boolean> removeMetas(GraphAdminRequest graphAdminRequest) {
        GraphAdminResponse<Boolean> graphAdminResponse = new GraphAdminResponse<>();
        Map<GraphMeta, Boolean> locationsResults = new HashMap<>();
        ConnectionPoolFactory connectionPoolFactory = ConnectionPoolFactory.getInstance();
        // This is the live map, so removals here take the host out of every later lookup and
        // allocation.
        Map<HostAndPort, JedisPool> hostAndPortVsPool = connectionPoolFactory.getHostAndPortVsPool();
        graphAdminRequest.getLocations().forEach(graphMeta -> {
            if(graphMeta instanceof RedisGraphMeta) {
                RedisGraphMeta redisGraphMeta = (RedisGraphMeta) graphMeta;
                // The pool leaves the live map, so the host is no longer known and a later
                // addMetas gives it a new pool.
                JedisPool jedisPool = hostAndPortVsPool.remove(redisGraphMeta.getHostAndPort());
                try {
                    // A host without a pool gives null and is still reported as true.
                    if(jedisPool != null)
                        jedisPool.close();
                    locationsResults.put(graphMeta,true);
                } catch (Throwable t) {
                    log.error("Could not close jedis pool for hostAndPort = "+redisGraphMeta.getHostAndPort());
                    locationsResults.put(graphMeta,false);
                }

            } else {
                locationsResults.put(graphMeta,false);
            }
        });
        graphAdminResponse.setLocationsResults(locationsResults);
        return graphAdminResponse;
    }

    /**
     * Allocates one meta named "mtest" for the last second on the default host, which also runs
     * the index creation.
     */
    public static void main(String[] args) {
        MetaServiceImpl metaService = new MetaServiceImpl();

        long currDate = new Date().getTime();
        metaService.allocateNewMetaAndIndexProps("mtest", TimeRange.of(currDate - 1000, currDate), HostAndPort.of(ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT));
    }
}

/*
 * Writes an in-memory graph into RedisGraph. persist gathers every node and edge below the root,
 * merges each node by its "id" property, and then, for each edge, either creates the relation or
 * adds to its "cnt" property. Two process-wide Guava caches, keyed by graph name, hold node id to
 * internal ID() and (geid, parent id, child id) edge triples, so that repeated persists can match
 * nodes by internal id and skip count queries. Nodes must be merged before edges, because the edge
 * queries read the node cache those merges fill. Processed ids, errors, call counts and timings go
 * into CommitResults and the static accumulators.
 */
package com.zalmerio.redisgraph.service.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.redislabs.redisgraph.Record;
import com.redislabs.redisgraph.RedisGraph;
import com.redislabs.redisgraph.ResultSet;
import com.redislabs.redisgraph.Statistics;
import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.CommitResults;
import com.zalmerio.graph.pojos.SourceTargetPair;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.QZalmerioGraphNode;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.infrastructure.RelationDefinition;
import com.zalmerio.redisgraph.infrastructure.create.CreateDefinition;
import com.zalmerio.redisgraph.infrastructure.match.MatchDefinition;
import com.zalmerio.redisgraph.infrastructure.merge.MergeDefinition;
import com.zalmerio.redisgraph.infrastructure.query.Query;
import com.zalmerio.redisgraph.infrastructure.util.AtomicFloat;
import com.zalmerio.redisgraph.infrastructure.util.Util;
import com.zalmerio.redisgraph.service.pojos.EdgeCacheInfo;

import iot.jcypher.query.api.pattern.Node;
import iot.jcypher.query.api.predicate.Concatenator;
import iot.jcypher.query.factories.clause.DO;
import iot.jcypher.query.factories.clause.RETURN;
import iot.jcypher.query.factories.clause.WHERE;
import iot.jcypher.query.values.JcElement;
import iot.jcypher.query.values.ValueElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.exceptions.JedisException;

public class PersistenceServiceImpl extends AbstractService {

    /**
     * The bound applies to cache keys, which are graph names, not to the inner maps and sets; a
     * single graph's entry can hold any number of ids.
     */
    private static final int MAX_ENTRIES = 100_000_000;
    /**
     * These static accumulators are shared by every instance and are never reset here. The merge
     * total adds whatever printTime returns, the edge total adds elapsed milliseconds, and
     * redisTotalTime adds the first token of the server's reported execution time.
     */
    public static AtomicFloat totalTimeForMergingNodes = new AtomicFloat(0f);
    public static AtomicFloat totalTimeForCreatingEdges = new AtomicFloat(0f);
    public static AtomicFloat redisTotalTime = new AtomicFloat(0f);

    /**
     * As a static nested holder, the caches are built when this class is first touched and are
     * shared by all instances; each instance reads and writes only the entry under its own
     * actualGraphName.
     */
    private static class CacheHolder {
        private static Cache<String, Map<String, Integer>> nodesCache = CacheBuilder.newBuilder().maximumSize(MAX_ENTRIES).build();
        private static Cache<String, Set<EdgeCacheInfo>> edgesCache = CacheBuilder.newBuilder().maximumSize(MAX_ENTRIES).build();
        // {graphName_1, {key_1, internalNodeId_1}}, {graphName_2, {key_2, internalNodeId_2}}, ...
    }

    /**
     * A null result means either that the graph has no map yet or that the id is unknown; callers
     * then match the node by its "id" property instead of by ID().
     */
    private Integer getFromNodeCache(String nodeId) {
        Map<String, Integer> nodeIdVsInternalID = nodeIdsCache().getIfPresent(actualGraphName);
        if (nodeIdVsInternalID != null) {
            return nodeIdVsInternalID.get(nodeId);
        }
        return null;
    }

    /**
     * The new map is put into the cache before it is filled. Because the cache holds that same
     * instance, later puts are visible through getIfPresent. If the graph's key is evicted, all of
     * its ids are dropped at once.
     */
    private void addToNodeCache(String nodeId, Integer internalID) {
        Map<String, Integer> nodeIdVsInternalID = nodeIdsCache().getIfPresent(actualGraphName);
        if (nodeIdVsInternalID == null) {
            nodeIdVsInternalID = new HashMap<>();
            nodeIdsCache().put(actualGraphName, nodeIdVsInternalID);
        }
        nodeIdVsInternalID.put(nodeId, internalID);
    }

    /**
     * Membership relies on the set's contains, so it depends on how EdgeCacheInfo defines equality
     * over geid, parent id and child id.
     */
    private boolean isGeidInCache(EdgeCacheInfo geid) {
        Set<EdgeCacheInfo> geids = geidsCache().getIfPresent(actualGraphName);
        if (geids != null) {
            return geids.contains(geid);
        }
        return false;
    }

    private void addGeidToCache(EdgeCacheInfo edgeCacheInfo) {
        Set<EdgeCacheInfo> edgeCacheInfos = geidsCache().getIfPresent(actualGraphName);
        if (edgeCacheInfos == null) {
            edgeCacheInfos = new HashSet<>();
            geidsCache().put(actualGraphName, edgeCacheInfos);
        }
        edgeCacheInfos.add(edgeCacheInfo);
    }

    /**
     * nodeIdsCache and geidsCache are the only access paths to the holder, so the caches are
     * created only when first used.
     */
    private static Cache<String, Map<String, Integer>> nodeIdsCache() {
        return CacheHolder.nodesCache;
    }

    private static Cache<String, Set<EdgeCacheInfo>> geidsCache() {
        return CacheHolder.edgesCache;
    }

    /**
     * Invalidates the node-id maps and the edge sets of every graph, not only actualGraphName,
     * because the caches are static.
     */
    public void clearCache() {
        nodeIdsCache().invalidateAll();
        geidsCache().invalidateAll();
    }

    /**
     * actualGraphName is kept by the superclass and selects this instance's entries in both static
     * caches.
     */
    public PersistenceServiceImpl(RedisGraph api, String actualGraphName) {
        super(api, actualGraphName);
    }

    /**
     * The node loop catches its own failures, but the edge loop does not. A JedisException
     * rethrown by tryExecute for an edge ends the remaining edges and lands here, and the partly
     * filled CommitResults is still returned.
     */
    public CommitResults persist(Graph<GraphNode, GraphEdge> graph) {
        CommitResults commitResults = new CommitResults();

        try {
            long startTime = System.currentTimeMillis();
            createAllNodesWithMerge(graph, commitResults);
            CommonGraphUtil.printTime("createAllNodesWithMerge", startTime);
        } catch (Exception e) {
            Util.printPoolCurrentUsage(e);
            log.error("Could not persist graph", e);
        }

        return commitResults;
    }

    private void createAllNodesWithMerge(Graph<GraphNode, GraphEdge> graph, CommitResults commitResults) {
        // Both early returns leave commitResults untouched, so its status is whatever
        // CommitResults starts with.
        if (graph.getRoot() == null) {
            System.out.println("graph.getRoot() is null");
            return;
        }
        if (graph.getRoot().getChildren() == null) {
            System.out.println("graph.getRoot().getChildren() is null");
            return;
        }
        Set<GraphNode> nodes = new HashSet<>();
        Map<String, SourceTargetPair> edgesIdToNodes = new HashMap<>();
        // Each child subtree is walked with the same set and map, so a node reached from several
        // branches is merged once and each edge id appears once.
        graph.getRoot().getChildren().forEach((edgeId, child) -> {
            CommonGraphUtil.collectSubTreeNodes(null, child, null, nodes, edgesIdToNodes);
        });

        nodes.remove(graph.getRoot()); // Dont save the root
        // This unaliased definition is reused for every node merge, because each merge runs as its
        // own query.
        NodeDefinition<QZalmerioGraphNode> nodeDef = new NodeDefinition<>(QZalmerioGraphNode.zalmerioGraphNode);

        long numOfNewNodes = 0;
        long time = System.currentTimeMillis();
        for (GraphNode node : nodes) {
            try {
                String nodeId = node.getId();

                // A cached node is reported as processed without any query, so changed properties
                // on an already cached node are not written again.
                Integer nodeInternalId = getFromNodeCache(nodeId);
                if (nodeInternalId != null) {
                    commitResults.addProcessedId(nodeId);
                    continue;
                }

                Node mergeNode = MergeDefinition.builder().node(nodeDef)
                        .withProperties(node.getProperties()).withId(nodeId).build();

                // The counter rises before the query runs, so it counts attempted merges,
                // including any that fail.
                numOfNewNodes++;
                String query = Query.builder().merge(mergeNode).build();
                // The ANSI escape codes colour the printed merge query yellow and then reset the
                // colour.
                CommonGraphUtil.debugPrint("\u001B[33m" + query + "\u001B[0m", true);
                tryExecute(Collections.singletonList(nodeId), commitResults, query);
                // The internal id is cached so that later edge queries can match on ID() instead
                // of the "id" property. A lookup that found none (-1) is not cached, so the node
                // is matched by its "id" property and merged again on the next persist.
                nodeInternalId = getNodeInternalId(nodeId);
                if (nodeInternalId >= 0) {
                    addToNodeCache(nodeId, nodeInternalId);
                }
            } catch (Exception e) {
                // One node that fails is reported and the loop goes on with the others.
                String msg = "can't persist nodes. number of persisted nodes: " + numOfNewNodes;
                System.err.println(msg);
                log.error(msg, e);
                commitResults.setErrorMessage(e.getLocalizedMessage());
                commitResults.setStatus(CommitResults.Status.ERROR);
            }
        }
        totalTimeForMergingNodes.add(CommonGraphUtil.printTime("create and write new [" + numOfNewNodes + "] nodes", time));

        long timeToWriteEdges = System.currentTimeMillis();
        // Each edge gets three fresh aliases, for parent, child and relation, so the names never
        // clash within a query. nodeEdgeNode is the MATCH pattern parent-[rel {geid}]->child,
        // which both the existence count and the update branch use.
        for (Map.Entry<String, SourceTargetPair> entry : edgesIdToNodes.entrySet()) {
            String edgeId = entry.getKey();
            SourceTargetPair pair = entry.getValue();
            GraphNode parent = pair.getParent();
            GraphNode child = pair.getChild();
            String parentAlias = CommonGraphUtil.getNextAlias();
            String childAlias = CommonGraphUtil.getNextAlias();
            NodeDefinition<QZalmerioGraphNode> parentNodeDef = new NodeDefinition<>(parentAlias, QZalmerioGraphNode.zalmerioGraphNode);
            NodeDefinition<QZalmerioGraphNode> childNodeDef = new NodeDefinition<>(childAlias, QZalmerioGraphNode.zalmerioGraphNode);
            // If the edge id is not in graph.getEdges(), getValueAsString is called on null. The
            // exception ends this loop and is caught in persist.
            GraphEdge graphEdge = graph.getEdges().get(edgeId);
            String edgeAliasStr = CommonGraphUtil.getNextAlias();
            RelationDefinition edgeAliasDef = new RelationDefinition(edgeAliasStr);
            String geid = graphEdge.getValueAsString("geid");
            Node nodeEdgeNode = MatchDefinition.builder().node(parentNodeDef)
                    .withRelation(edgeAliasStr)
                    .withProperties(ImmutableMap.of("geid", geid))
                    .toNode(childNodeDef).build();
            createEdgeIfNeededAndUpdateIt(parentNodeDef, childNodeDef, edgeAliasDef, parent, child, edgeId, graphEdge, geid, nodeEdgeNode, commitResults);
        }

        totalTimeForCreatingEdges.add(System.currentTimeMillis() - timeToWriteEdges);
    }

    /**
     * The cnt value defaults to 1. For example, a new edge is created with cnt = 1, while an
     * existing edge holding cnt = 3 that meets an incoming cnt of 2 gets SET cnt = cnt + 2, which
     * gives 5. The create branch adds a MATCH for each node alias. The update branch adds none,
     * because nodeEdgeNode already binds the aliases, and it also filters on geid.
     */
    private void createEdgeIfNeededAndUpdateIt(NodeDefinition<QZalmerioGraphNode> parentNodeDef, NodeDefinition<QZalmerioGraphNode> childNodeDef, RelationDefinition edgeAliasDef, GraphNode parent,
                                               GraphNode child, String edgeId, GraphEdge graphEdge, String geid, Node nodeEdgeNode, CommitResults commitResults) {
        boolean shouldCreateEdge = shouldCreateEdge(parent, child, parentNodeDef, childNodeDef, edgeAliasDef, geid, nodeEdgeNode);
        Integer cntValue = graphEdge.getValueAsInt("cnt");
        if (cntValue == null) {
            cntValue = 1;
        }

        Query queryBuilder = Query.builder();
        String query;
        Concatenator where = null;
        if (shouldCreateEdge) {
            where = updateWhereClauseToMatchUsingID(queryBuilder, parent, parentNodeDef, where, true);
            where = updateWhereClauseToMatchUsingID(queryBuilder, child, childNodeDef, where, true);
            queryBuilder.where(where);
            // The count is written into the edge's own property map, so graphEdge itself is
            // changed, and CREATE stores cnt together with its other properties.
            graphEdge.getProperties().put("cnt", cntValue);
            Node edge = CreateDefinition.builder().node(parentNodeDef)
                    .withRelation(CommonGraphUtil.getNextAlias())
                    .withProperties(graphEdge.getProperties()).withId(edgeId)
                    .toNode(childNodeDef, true).build();
            queryBuilder.create(edge);
        } else {
            queryBuilder.match(nodeEdgeNode);
            where = updateWhereClauseToMatchUsingID(queryBuilder, parent, parentNodeDef, where, false);
            where = updateWhereClauseToMatchUsingID(queryBuilder, child, childNodeDef, where, false);
            where = addEqualsToWhere(where, edgeAliasDef, "geid", graphEdge.getValueAsString("geid"));
            queryBuilder.where(where);
            queryBuilder.set(
                    DO.SET(edgeAliasDef.property("cnt"))
                            .byExpression(edgeAliasDef.numberProperty("cnt").plus(cntValue))
            );
        }
        query = queryBuilder.build();
        CommonGraphUtil.debugPrint("\u001B[36m" + query + "\u001B[0m", true);
        tryExecute(Collections.singletonList(edgeId), commitResults, query);
    }

    /**
     * There are three outcomes. A cache hit means update. A count above 0 means update. A count of
     * exactly 0 caches the triple and means create. A count of -1, which is unreadable, means
     * create without caching. The triple is cached at decision time, before the CREATE query runs.
     */
    private boolean shouldCreateEdge(GraphNode parent, GraphNode child, NodeDefinition<QZalmerioGraphNode> parentNodeDef, NodeDefinition<QZalmerioGraphNode> childNodeDef, RelationDefinition edgeAliasDef, String geid, Node nodeEdgeNode) {
        // check if should create a new edge or update it instead
        EdgeCacheInfo edgeCacheInfo = EdgeCacheInfo.of(geid, parent.getId(), child.getId());
        if (isGeidInCache(edgeCacheInfo)) {
            return false;
        }

        Query queryBuilder = Query.builder();
        Concatenator where = null;
        where = updateWhereClauseToMatchUsingID(queryBuilder, parent, parentNodeDef, where, false);
        where = updateWhereClauseToMatchUsingID(queryBuilder, child, childNodeDef, where, false);
        queryBuilder.match(nodeEdgeNode).where(where).returning(RETURN.count().value(edgeAliasDef));

        int edgeCount = getIntResponseFromDB(queryBuilder.build());
        boolean isEdgeInGraph = edgeCount > 0;
        if (isEdgeInGraph) {
            return false;
        }
        // Recorded so that later occurrences in this process skip the count query and go to the
        // update branch. After an unreadable count it is not recorded, so the next one counts again.
        if (edgeCount == 0) {
            addGeidToCache(edgeCacheInfo);
        }
        return true;
    }

    /**
     * Appends a single equality to the WHERE chain: ID(alias) = internal id when the node is
     * cached, otherwise alias.id = node id. With parent cached as 17 and child "x" uncached, the
     * result is (ID(p) = 17) AND (c.id = 'x'). addMatchClause is true only where no pattern binds
     * the alias yet.
     */
    private Concatenator updateWhereClauseToMatchUsingID(Query queryBuilder, GraphNode node, NodeDefinition<QZalmerioGraphNode> nodeDef, Concatenator where, boolean addMatchClause) {
        if (addMatchClause) {
            queryBuilder.match(MatchDefinition.builder().node(nodeDef).build());
        }

        Integer nodeInternalId = getFromNodeCache(node.getId());
        if (nodeInternalId == null) {
            where = addEqualsToWhere(where, nodeDef, "id", node.getId());
        } else {
            where = addEqualsToWhere(where, nodeDef.id(), nodeInternalId);
        }

        return where;
    }

    public static <T> Concatenator addEqualsToWhere(Concatenator where, JcElement entityDefinition, String property, T equalsTo) {
        return addEqualsToWhere(where, entityDefinition.property(property), equalsTo);
    }

    /**
     * A null chain starts a new bracketed WHERE. Otherwise AND is appended to the existing
     * concatenator in place, and the same object is returned. Callers must always pass the
     * returned value into the next call.
     */
    public static <T> Concatenator addEqualsToWhere(Concatenator where, ValueElement valueOf, T equalsTo) {
        if (where == null) {
            where = WHERE.BR_OPEN().valueOf(valueOf).EQUALS(equalsTo).BR_CLOSE();
        } else {
            where.AND().BR_OPEN().valueOf(valueOf).EQUALS(equalsTo).BR_CLOSE();
        }

        return where;
    }

    /**
     * Uses the fixed alias "a", matches the node by its "id" property and returns ID(a). When no
     * row or no Integer comes back, the result is -1.
     */
    private int getNodeInternalId(String nodeId) {
        NodeDefinition<EntityPathBase> nodeAlias = new NodeDefinition<>("a", QZalmerioGraphNode.zalmerioGraphNode);
        Node matchNode = MatchDefinition.builder().node(nodeAlias).withId(nodeId).build();
        String query = Query.builder().match(matchNode).returning(RETURN.value(nodeAlias.id())).build();
        return getIntResponseFromDB(query, "response for ID() of node with id = " + nodeId + " is empty");
    }

    private int getIntResponseFromDB(String query) {
        return getIntResponseFromDB(query, null);
    }

    /**
     * Only the first column of the first record counts, and only if it is an Integer. Any other
     * shape, a null result set or an empty row yields -1, and errorMsg is logged only when it is
     * non-empty.
     */
    private int getIntResponseFromDB(String query, String errorMsg) {
        ResultSet resultSet = executeQuery(query);
        if (resultSet != null && resultSet.hasNext()) {
            Record next = resultSet.next();
            List<Object> values = next.values();
            if (CollectionUtils.isNotEmpty(values)) {
                Object countAsObj = values.get(0);
                if (countAsObj instanceof Integer) {
                    return (Integer) countAsObj;
                }
            }
        }
        if (StringUtils.isNotEmpty(errorMsg)) {
            log.error(errorMsg);
        }
        return -1;
    }

    /**
     * The finally block counts every attempt as an API call, failed ones included. A
     * JedisException marks the results as an error and is rethrown to the caller. Other exceptions
     * from executeQuery propagate without changing the status.
     */
    private CommitResults tryExecute(Collection<String> entityIds, CommitResults commitResults, String query) {
        try {
            ResultSet resultSet = executeQuery(query);
            // executeQuery logs a failed query and gives null; its ids are not processed.
            if (resultSet == null) {
                commitResults.setErrorMessage("error executing query: " + query);
                commitResults.setStatus(CommitResults.Status.ERROR);
                return commitResults;
            }
            try {
                String stringValue = resultSet.getStatistics().getStringValue(Statistics.Label.QUERY_INTERNAL_EXECUTION_TIME);
                // Only the first space-separated token is parsed, so "0.5 milliseconds" adds 0.5.
                // A missing or malformed value is swallowed by the catch below.
                redisTotalTime.add(Float.parseFloat(stringValue.split(" ")[0]));
            } catch (Exception e) {
                // ignore, the execution time may be missing from the statistics
            }
        } catch (JedisException e) {
            Util.printPoolCurrentUsage(e);
            commitResults.setErrorMessage(e.getLocalizedMessage());
            commitResults.setStatus(CommitResults.Status.ERROR);
            throw e;
        } finally {
            commitResults.incrementApiCallsNumber();
        }
        // Reached only when the query ran, so only successful ids are reported as processed.
        commitResults.addProcessedId(entityIds);
        return commitResults;
    }

    /**
     * Connects using the default host and port constants, builds a graph whose root has one child
     * node reached by edge "edgeId", and persists it into the graph named by graphName.
     */
    public static void main(String[] args) {
        String graphName = "log4j";
        GraphServiceImpl graphService = new GraphServiceImpl(graphName, ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT, false);
        RedisGraph api = graphService.getApi();
        PersistenceServiceImpl persistenceService = new PersistenceServiceImpl(api, graphName);

        ZalmerioGraph graph = new ZalmerioGraph();
        graph.getRoot().addChild("edgeId", new ZalmerioGraphNode("nodeId"));
        persistenceService.persist(graph);
        System.out.println("finished");
    }
}

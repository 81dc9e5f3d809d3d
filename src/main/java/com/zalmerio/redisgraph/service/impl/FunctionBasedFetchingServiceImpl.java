/*
 * Turns a criterion graph, a chain of predicate nodes hanging under a root and joined by edges,
 * into a Cypher MATCH/WHERE/RETURN query, runs it on RedisGraph, and rebuilds the result rows into
 * a graph of the same chain shape. unwindNode and unwindEdge call each other along the first child
 * of each node. They collect the match pattern, predicates, return elements and relation aliases
 * into a BuildQueryRequest. While unwinding, they also fill instance fields that formResultGraph
 * later reads to map result columns back to aliases. Because of that shared state, an instance
 * serves one query at a time, and each fetch resets it before unwinding.
 */
package com.zalmerio.redisgraph.service.impl;

import com.google.common.collect.Iterators;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.redislabs.redisgraph.Header;
import com.redislabs.redisgraph.Header.ResultSetColumnTypes;
import com.redislabs.redisgraph.Record;
import com.redislabs.redisgraph.impl.api.RedisGraph;
import com.redislabs.redisgraph.ResultSet;
import com.redislabs.redisgraph.Statistics;
import com.redislabs.redisgraph.graph_entities.Edge;
import com.redislabs.redisgraph.graph_entities.Node;
import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.enums.EntityType;
import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphEntity;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.EntityDescription;
import com.zalmerio.redisgraph.infrastructure.NodeBuilder;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.infrastructure.RelationBuilder;
import com.zalmerio.redisgraph.infrastructure.RelationDefinition;
import com.zalmerio.redisgraph.infrastructure.match.MatchDefinition;
import com.zalmerio.redisgraph.infrastructure.query.Query;
import com.zalmerio.redisgraph.infrastructure.relation.RelationLabel;
import com.zalmerio.redisgraph.infrastructure.relation.RelationType;
import com.zalmerio.redisgraph.service.helpers.FunctionResolver;
import com.zalmerio.redisgraph.service.pojos.BuildQueryRequest;

import iot.jcypher.query.api.predicate.Concatenator;
import iot.jcypher.query.api.returns.RElement;
import iot.jcypher.query.factories.clause.RETURN;
import iot.jcypher.query.values.JcElement;
import iot.jcypher.query.values.JcProperty;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import static java.util.Objects.requireNonNull;

/**
 * Executes queries and logs through members inherited from AbstractService (executeQuery,
 * printDebug, log, actualGraphName).
 */
public class FunctionBasedFetchingServiceImpl extends AbstractService {
    /**
     * buildQuery rewrites the builder's " <> " inequality into " != ", but only when some entity
     * asked for NOT_EQUALS; LITERAL makes the surrounding spaces match as plain text.
     */
    private static String NOT_EQUALS_JCYPHER = " <> ";
    private static String NOT_EQUALS_REDIS = " != ";
    private static Pattern NOT_EQUALS_PATTERN = Pattern.compile(NOT_EQUALS_JCYPHER, Pattern.LITERAL);
    /**
     * Prefixed to an edge id to make its relation alias; isEdgeAlias tells node aliases from edge
     * aliases by this prefix alone, so a node id beginning with it would be treated as an edge.
     */
    private static String EDGE_PREFIX = "edgeAliasPrefix_";

    /**
     * Set during unwinding if any entity, returned or not, holds a NOT_EQUALS filter; read by
     * buildQuery.
     */
    private boolean hasNotEqual = false;
    /**
     * The graph of the current query, kept so unwindNode can look up each edge by the child key
     * that leads to it.
     */
    private Graph<GraphNode, GraphEdge> criterion;
    /**
     * Result column name to entity description, filled in the same order as the RETURN items: the
     * alias itself for a whole entity, the count key for a count, "sum(alias.prop)" per summed
     * property. Column i of a record is mapped to the i-th key, so this order must match the
     * RETURN order.
     */
    private LinkedHashMap<String, EntityDescription> keyPrefixToEntityAlias = new LinkedHashMap<>();
    /**
     * Snapshot of the keys above as an array, so a column position indexes straight into it.
     */
    private String[] keyPrefixes = null;


    /**
     * One flag per edge in chain order, true when that edge is returned; edge i joins node i and
     * node i + 1.
     */
    private List<Boolean> returnEdgesInOrder = new LinkedList<>();
    /**
     * One flag per node in chain order, true unless the node was marked shouldNotReturn.
     */
    private List<Boolean> returnNodesInOrder = new LinkedList<>();

    public FunctionBasedFetchingServiceImpl(RedisGraph api, String actualGraphName) {
        super(api, actualGraphName);
    }

    /**
     * A criterion entity's properties split by role: the type goes into the match pattern, the
     * aggregate flags and sum list shape the RETURN items, and all other properties are predicates
     * for FunctionResolver.
     */
    private static class EntityProps {
        Entry<String, Object> typeProp;
        Entry<String, Object> sumProp;
        Map<String, Object> predicateProps;
        boolean isCount = false;
        boolean isSum = false;
        boolean hasNotEqual = false;
        boolean dontReturn = false;
    }

    /**
     * A null entity yields empty predicates and all flags false, so it is returned whole and
     * filters nothing.
     */
    private static EntityProps getEntityProperties(GraphEntity entity) {
        EntityProps entityProps = new EntityProps();
        entityProps.predicateProps = new HashMap<>();
        if (entity != null) {
            for (Entry<String, Object> entry : entity.getProperties().entrySet()) {
                Object value = entry.getValue();

                // determine if contains not equal
                try {
                    // A List value is taken to hold GraphEntityFilter items; if the items are of
                    // another type, the element cast fails inside the loop and the catch below
                    // skips the check. Once one NOT_EQUALS is found, later properties are not
                    // scanned.
                    if (!entityProps.hasNotEqual && value instanceof List) {
                        for (GraphEntityFilter graphEntityFilter : (List<GraphEntityFilter>) value) {
                            if (GraphFilterFuncName.NOT_EQUALS == graphEntityFilter.getFuncName()) {
                                entityProps.hasNotEqual = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // means it is not GraphEntityFilter
                }

                String propertyName = entry.getKey();
                // The type goes into the MATCH pattern as an inline property rather than into
                // WHERE.
                if ("type".equals(propertyName)) {
                    entityProps.typeProp = entry;
                    continue;
                } else if ("aggregate".equals(propertyName)) {
                    // Only COUNT and SUM in the list set flags; other function names and a
                    // non-list value are dropped, and the aggregate entry never becomes a
                    // predicate.
                    if (value instanceof List) {
                        for (GraphFilterFuncName aggregateFunc : (List<GraphFilterFuncName>) value) {
                            if (aggregateFunc == GraphFilterFuncName.COUNT) {
                                entityProps.isCount = true;
                            } else if (aggregateFunc == GraphFilterFuncName.SUM) {
                                entityProps.isSum = true;
                            }
                        }
                    }
                    continue;
                } else if (GraphFilterFuncName.SUM.name().equalsIgnoreCase(propertyName)) {
                    entityProps.sumProp = entry;
                    continue;
                } else if ("shouldNotReturn".equals(propertyName)) {
                    // Only Boolean.TRUE hides the entity; a string "true" or a null leaves it
                    // returned.
                    entityProps.dontReturn = Boolean.TRUE.equals(entry.getValue());
                    continue;
                }
                // Everything else, filter lists included, becomes a WHERE predicate.
                entityProps.predicateProps.put(entry.getKey(), entry.getValue());
            }
        }
        return entityProps;
    }

    /**
     * Follows the first child at each step, starting below the root, so the root is not listed;
     * for root to a to b the result is [a, b]. Which child is first depends on the children map's
     * iteration order.
     */
    private List<String> getNodeAliases(Graph<GraphNode, GraphEdge> criterion) {
        List<String> result = new LinkedList<>();
        GraphNode node = criterion.getRoot();
        while (MapUtils.isNotEmpty(node.getChildren())) {
            node = node.getChildren().values().iterator().next();
            result.add(getNodeAlias(node));
        }
        return result;
    }

    /**
     * One alias per entry in the criterion's edge map, whether or not that edge id sits on the
     * chain that is unwound.
     */
    private List<String> getEdgeAliases(Graph<GraphNode, GraphEdge> criterion) {
        return criterion.getEdges().keySet().stream().map(this::getRelationAlias).collect(Collectors.toList());
    }

    /**
     * Wraps the criterion in a request that has only the graph set.
     */
    public Graph<GraphNode, GraphEdge> fetch(Graph<GraphNode, GraphEdge> criterion) {
        GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
        graphQueryRequest.setGraph(criterion);
        return fetch(graphQueryRequest);
    }

    /**
     * Steps run in a fixed order: reset state, check the root and its children, unwind the chain,
     * add the path filter, build the text, optionally rewrite counts, execute, then rebuild the
     * result.
     */
    public Graph<GraphNode, GraphEdge> fetch(GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest) {
        clearQueryState();
        this.criterion = graphQueryRequest.getGraph();
        requireNonNull(criterion);
        requireNonNull(criterion.getRoot());
        Map<String, GraphNode> children = criterion.getRoot().getChildren();
        // An empty children map passes this check but fails at iterator().next() below with
        // NoSuchElementException.
        requireNonNull(children);
        // Only prints a warning on a node and edge count mismatch; the fetch goes on regardless.
        checkAliases();
        GraphNode first = children.values().iterator().next();
        BuildQueryRequest buildQueryRequest = new BuildQueryRequest();
        // A null node builder marks the first node, which starts a new MATCH; the where clause
        // starts as null and the two lists are filled during the recursion.
        unwindNode(first, null, new LinkedList<>(), null, new LinkedList<>(), buildQueryRequest);
        buildQueryRequest.setPropertyToFilterAsPath(graphQueryRequest.getPropertyToFilterAsPath());
        // Runs after unwinding because it needs every relation alias the chain produced.
        updateWhereToFilterAsPath(buildQueryRequest);
        String query = buildQuery(buildQueryRequest);

        boolean isOverrideCount = graphQueryRequest.isOverrideCount();
        if (isOverrideCount) {
            // A plain text replace: "RETURN count(a)" becomes "RETURN distinct id(a)", so rows
            // carry distinct ids instead of one aggregate. Only occurrences preceded by a space
            // are changed.
            query = query.replace(" count(", " distinct id(");
        }

        printDebug("\u001b[34m", query);
        printQuery(graphQueryRequest, query);
        ResultSet resultSet = executeQuery(query);

        Graph<GraphNode, GraphEdge> resultGraph = null;
        if (isOverrideCount) {
            // With counts rewritten, the rows are counted rather than parsed into entities.
            resultGraph = formResultGraphWhenOverridingCount(resultSet);
        } else {
            resultGraph = formResultGraph(resultSet);
        }
        return resultGraph;
    }

    /**
     * Same steps as fetch, except the result is always parsed by formResultGraph, even when
     * isOverrideCount rewrote the count.
     */
    public Graph<GraphNode, GraphEdge> fetchNew(GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest) {
        clearQueryState();
        this.criterion = graphQueryRequest.getGraph();
        requireNonNull(criterion);
        requireNonNull(criterion.getRoot());
        Map<String, GraphNode> children = criterion.getRoot().getChildren();
        requireNonNull(children);
        checkAliases();
        GraphNode first = children.values().iterator().next();
        BuildQueryRequest buildQueryRequest = new BuildQueryRequest();
        unwindNode(first, null, new LinkedList<>(), null, new LinkedList<>(), buildQueryRequest);
        buildQueryRequest.setPropertyToFilterAsPath(graphQueryRequest.getPropertyToFilterAsPath());
        updateWhereToFilterAsPath(buildQueryRequest);
        String query = buildQuery(buildQueryRequest);

        boolean isOverrideCount = graphQueryRequest.isOverrideCount();
        if (isOverrideCount) {
            query = query.replace(" count(", " distinct id(");
        }

        printDebug("\u001b[34m", query);
        printQuery(graphQueryRequest, query);
        ResultSet resultSet = executeQuery(query);

        return formResultGraph(resultSet);
    }

    /**
     * Empties what the previous query filled, so each fetch on this instance starts as the first.
     */
    private void clearQueryState() {
        // criterion and keyPrefixes are not cleared here; fetch assigns criterion right after, and
        // formResultGraph rebuilds keyPrefixes before reading it.
        hasNotEqual = false;
        keyPrefixToEntityAlias.clear();
        returnEdgesInOrder.clear();
        returnNodesInOrder.clear();
    }

    /**
     * A null property leaves the where clause untouched; otherwise FunctionResolver extends it
     * with a comparison over all collected relation aliases.
     */
    private void updateWhereToFilterAsPath(BuildQueryRequest buildQueryRequest) {
        String propertyToFilterAsPath = buildQueryRequest.getPropertyToFilterAsPath();
        if (propertyToFilterAsPath != null) {
            Concatenator whereClause = buildQueryRequest.getWhereClause();
            List<RelationDefinition> relationAliases = buildQueryRequest.getRelationAliases();
            whereClause = FunctionResolver.updateWhereWithEdgeComparison(whereClause, relationAliases, propertyToFilterAsPath);
            buildQueryRequest.setWhereClause(whereClause);
        }
    }

    private void updateReturns(EntityProps entityProps, List<RElement> returns, JcElement entityAlias, String entityId) {
        // Collected before the dontReturn check, because a hidden entity's predicates still go
        // into WHERE.
        hasNotEqual |= entityProps.hasNotEqual;
        if (entityProps.dontReturn) {
            return;
        }
        Entry aggProp = entityProps.sumProp;
        boolean isCount = entityProps.isCount;
        boolean isSum = entityProps.isSum;
        // Count and sum can both be added, count first, which fixes their column order; with
        // aggregate [SUM, COUNT] and sum ["time"] on id1 the columns are count(id1) then
        // sum(id1.time). The whole entity is returned only when neither is asked for.
        if (isCount) {
            addCountToReturns(returns, entityAlias, entityId);
        }
        if (isSum) {
            addSumToReturns(returns, aggProp, entityAlias, entityId);
        }
        if (!isCount && !isSum) {
            addWholeEntityToReturns(returns, entityAlias, entityId);
        }
    }

    private void addWholeEntityToReturns(List<RElement> returns, JcElement entityAlias, String entityId) {
        // Whether the key is a node or an edge is decided by the edge alias prefix, not by the
        // entity's class.
        boolean isNode = !isEdgeAlias(entityId);
        keyPrefixToEntityAlias.put(entityId, EntityDescription.of(entityId, EntityType.WHOLE_ENTITY, isNode));
        returns.add(RETURN.value(entityAlias));
    }

    private void addCountToReturns(List<RElement> returns, JcElement entityAlias, String entityId) {
        boolean isNode = !isEdgeAlias(entityId);
        // The key joins the COUNT type's value with the alias in parentheses, matching the column
        // name the count produces.
        keyPrefixToEntityAlias.put(EntityType.COUNT.getValue() + "(" + entityId + ")", EntityDescription.of(entityId, EntityType.COUNT, isNode));
        returns.add(RETURN.count().value(entityAlias));
    }

    private void addSumToReturns(List<RElement> returns, Entry aggProp, JcElement entityAlias, String entityId) {
        Object value = aggProp.getValue();
        boolean isNode = !isEdgeAlias(entityId);
        // Each listed property adds its own RETURN item and key; for alias id1 and ["time"] the
        // key is "sum(id1.time)". A value that is not a List adds nothing.
        if (value instanceof List) {
            for (String property : (List<String>) value) {
                keyPrefixToEntityAlias.put("sum(" + entityId + "." + property + ")", EntityDescription.of(entityId, EntityType.SUM, property, isNode));
                JcProperty jcProperty = entityAlias.property(property);
                returns.add(RETURN.aggregate().sum(jcProperty));
            }
        }
    }

    /**
     * Anything that is not a GraphNode, including a null edge, lands in the edge list, which keeps
     * one flag per chain edge even when the criterion has no entry for it.
     */
    private void updateEntityIdsLists(GraphEntity graphEntity, EntityProps entityProps) {
        boolean hasEntity = !entityProps.dontReturn;
        if (graphEntity instanceof GraphNode) {
            returnNodesInOrder.add(hasEntity);
        } else {
            returnEdgesInOrder.add(hasEntity);
        }
    }

    /**
     * Adds an outgoing relation with the default label from the current node, records its alias,
     * returns and predicates, then hands the resulting node builder to unwindNode for the child.
     */
    private void unwindEdge(GraphEdge predicateEdge, String edgeIdToChildNode, GraphNode graphNode, RelationBuilder relationBuilder, List<RElement> returns, Concatenator whereClause, List<RelationDefinition> relationAliases, BuildQueryRequest buildQueryRequest) {
        String relationId = getRelationAlias(edgeIdToChildNode);
        // The relation alias is derived from the child key, not from the edge object, so it exists
        // even when predicateEdge is null.
        NodeBuilder nodeBuilder = relationBuilder.withRelation(relationId, RelationType.OUT, RelationLabel.DEFAULT);
        RelationDefinition relationAlias = new RelationDefinition(relationId);
        relationAliases.add(relationAlias);

        EntityProps edgeProperties = getEntityProperties(predicateEdge);
        updateReturns(edgeProperties, returns, relationAlias, relationId);

        // An edge id with no entry in the criterion's edge map is still returned as a whole
        // relation, with its entry in returnEdgesInOrder, but gets no predicates.
        updateEntityIdsLists(predicateEdge, edgeProperties);
        if (predicateEdge != null) {
            whereClause = FunctionResolver.resolveWhereClause(relationAlias, edgeProperties.predicateProps, whereClause);
        }

        unwindNode(graphNode, nodeBuilder, returns, whereClause, relationAliases, buildQueryRequest);
    }

    /**
     * Registers the node's flag and returns, attaches it to the pattern and adds its predicates,
     * then follows the first child only; any further children of a node are left out of the query.
     * The node's id is used directly as its alias.
     */
    private void unwindNode(GraphNode predicateNode, NodeBuilder nodeBuilder, List<RElement> returns, Concatenator whereClause, List<RelationDefinition> relationAliases, BuildQueryRequest buildQueryRequest) {
        EntityProps nodeProperties = getEntityProperties(predicateNode);
        NodeDefinition<EntityPathBase> nodeAlias = new NodeDefinition<>(predicateNode.getId());
        updateEntityIdsLists(predicateNode, nodeProperties);
        updateReturns(nodeProperties, returns, nodeAlias, predicateNode.getId());

        RelationBuilder relationBuilder;
        // No builder means this is the first node of the chain, so a fresh MATCH starts here.
        if (nodeBuilder == null) {
            relationBuilder = MatchDefinition.builder().node(nodeAlias);
        } else {
            relationBuilder = nodeBuilder.toNode(nodeAlias);
        }
        if (nodeProperties.typeProp != null) {
            relationBuilder.withProperty(nodeProperties.typeProp);
        }
        // resolveWhereClause returns the extended clause, which is threaded forward through the
        // recursion; dropping the reassignment would lose this node's predicates.
        whereClause = FunctionResolver.resolveWhereClause(nodeAlias, nodeProperties.predicateProps, whereClause);

        Map<String, GraphNode> children = predicateNode.getChildren();
        Iterator<String> edgeIdIterator = children.keySet().iterator();
        GraphNode childPredicateNode = null;
        String edgeIdToChild = null;
        GraphEdge predicateEdge = null;
        if (edgeIdIterator.hasNext()) {
            edgeIdToChild = edgeIdIterator.next();
            // May be null when the criterion has no edge under this child key; unwindEdge then
            // returns the relation unfiltered.
            predicateEdge = criterion.getEdges().get(edgeIdToChild);
            childPredicateNode = children.get(edgeIdToChild);
        }

        // A node with no children ends the chain, so the finished builder and collected parts are
        // stored for buildQuery.
        if (edgeIdToChild == null) {
            buildQueryRequest.setRelationBuilder(relationBuilder);
            buildQueryRequest.setReturns(returns);
            buildQueryRequest.setWhereClause(whereClause);
            buildQueryRequest.setRelationAliases(relationAliases);
            return;
        }

        unwindEdge(predicateEdge, edgeIdToChild, childPredicateNode, relationBuilder, returns, whereClause, relationAliases, buildQueryRequest);
    }


    private String buildQuery(BuildQueryRequest buildQueryRequest) {
        String query =
                Query.builder()
                        .match(buildQueryRequest.getRelationBuilder().build())
                        .where(buildQueryRequest.getWhereClause())
                        .returning(buildQueryRequest.getReturns())
                        .build();

        // The rewrite is skipped when no NOT_EQUALS was seen, leaving any " <> " produced by other
        // filters unchanged.
        if (hasNotEqual) {
            System.out.println(String.format("replacing jCypher's '%s' with RedisGraph's '%s'", NOT_EQUALS_JCYPHER, NOT_EQUALS_REDIS));
            query = NOT_EQUALS_PATTERN.matcher(query).replaceAll(NOT_EQUALS_REDIS);
        }

        return query;
    }

    private String getNodeAlias(GraphNode node) {
        return node.getId();
    }

    private String getRelationAlias(String edgeIdToChildNode) {
        // An edge id "e1" becomes the alias "edgeAliasPrefix_e1".
        return EDGE_PREFIX + edgeIdToChildNode;
    }

    private boolean isEdgeAlias(String alias) {
        return alias.startsWith(EDGE_PREFIX);
    }

    private Graph<GraphNode, GraphEdge> formResultGraphWhenOverridingCount(ResultSet result) {
        Graph<GraphNode, GraphEdge> graph = new ZalmerioGraph();
        // Iterators.size consumes the result set while counting, so three rows give 3.
        int numOfRecords = Iterators.size(result);
        // The whole result is one node under the root carrying the row count under the COUNT
        // type's value.
        GraphNode node = new ZalmerioGraphNode("nodeId", EntityType.COUNT.getValue(), numOfRecords);
        graph.getRoot().addChild("edgeId", node);
        return graph;
    }

    /**
     * Each record is parsed into alias-to-entity maps, entities already seen in earlier rows are
     * swapped for their cached objects, and the returned nodes are chained under the root. Because
     * cached objects are reused, a node met in several rows is the same instance each time, and
     * addChild is called on it for every row it appears in.
     */
    private Graph<GraphNode, GraphEdge> formResultGraph(ResultSet result) {
        Header header = result.getHeader();

        Map<String, Map<String, GraphNode>> alreadyMetNodes = new HashMap<>();
        Map<String, Map<String, GraphEdge>> alreadyMetEdges = new HashMap<>();
        // One cache per alias, keyed later by entity id; aggregate aliases get a cache too.
        keyPrefixToEntityAlias.forEach((keyPrefix, entityDescription) -> {
            if (entityDescription.isNode()) {
                // node alias name mapped to this node's cache
                alreadyMetNodes.put(entityDescription.getEntityAlias(), new HashMap<>());
            } else {
                alreadyMetEdges.put(entityDescription.getEntityAlias(), new HashMap<>());
            }
        });

        // Taken after every return was registered, so position i matches column i of each record.
        keyPrefixes = keyPrefixToEntityAlias.keySet().toArray(new String[0]);

        List<ResultSetColumnTypes> schemaTypes = header.getSchemaTypes();
        printStatistics(result);

        ZalmerioGraph zalmerioGraph = new ZalmerioGraph();
        GraphNode root = zalmerioGraph.getRoot();
        while (result.hasNext()) {                          // for each record in resultset
            Record record = result.next();

            // parse record into lists of entities
            LinkedHashMap<String, GraphNode> aliasNameVsNode = new LinkedHashMap<>();
            LinkedHashMap<String, GraphEdge> aliasNameVsEdge = new LinkedHashMap<>();
            parseRecordIntoMaps(record, aliasNameVsNode, aliasNameVsEdge, schemaTypes);

            // check for repeating nodes
            List<String> nodeAliasesFromRecord = new ArrayList<>(aliasNameVsNode.keySet());
            for (String nodeAlias : nodeAliasesFromRecord) {
                GraphNode graphNode = aliasNameVsNode.get(nodeAlias);
                String nodeId = graphNode.getId();
                // Every alias coming from a record was registered in keyPrefixToEntityAlias, so
                // its cache exists here.
                Map<String, GraphNode> nodeIdToNode = alreadyMetNodes.get(nodeAlias);
                GraphNode possiblyAlreadyFetchedNode = nodeIdToNode.get(nodeId);
                if (possiblyAlreadyFetchedNode == null) {       // means it's the 1st time we're meeting this node
                    nodeIdToNode.put(nodeId, graphNode);        // we add it to our cache
                } else {                                        // means we've already met this node
                    aliasNameVsNode.put(nodeAlias, possiblyAlreadyFetchedNode); // so we use our cached node instead
                }
            }

            // check for all repeating edges
            List<String> edgeAliasesFromRecord = new ArrayList<>(aliasNameVsEdge.keySet());
            for (String edgeAlias : edgeAliasesFromRecord) {
                GraphEdge graphEdge = aliasNameVsEdge.get(edgeAlias);
                String graphEdgeId = graphEdge.getId();
                Map<String, GraphEdge> edgeIdToEdge = alreadyMetEdges.get(edgeAlias);
                GraphEdge possiblyAlreadyFetchedEdge = edgeIdToEdge.get(graphEdgeId);
                if (possiblyAlreadyFetchedEdge == null) {       // means it's the 1st time we're meeting this edge
                    edgeIdToEdge.put(graphEdgeId, graphEdge);       // we add it to our cache
                } else {                                        // means we've already met this edge
                    aliasNameVsEdge.put(edgeAlias, possiblyAlreadyFetchedEdge); // so we use our cached edge instead
                }
            }

            // When no node but at least one edge is returned, the edges go straight into the edge
            // map keyed by alias name, so a later row replaces an earlier row's edge for the same
            // alias.
            boolean returnOnlyEdges = isReturnOnlyEdges();
            if (returnOnlyEdges) {
                // then, add the edges in order to the result graph's edges map
                zalmerioGraph.getEdges().putAll(aliasNameVsEdge);
                continue;
            }

            // Both iterators follow column order, which is chain order because returns were
            // registered while walking the chain.
            Iterator<GraphNode> nodesIter = aliasNameVsNode.values().iterator();
            Iterator<GraphEdge> edgesIter = aliasNameVsEdge.values().iterator();
            int nodeIndex = getFirstPositiveIndex(returnNodesInOrder);
            // Edge i joins node i and node i + 1, so the edges before the first returned node
            // lead to no returned node and are passed over.
            int edgeIndex = nodeIndex;
            // With node flags [F, T, T] and edge flags [T, T], nodeIndex is 1, edge 0 is read and
            // dropped, and edgeIndex starts at 1.
            for (int i = 0; i < nodeIndex && i < returnEdgesInOrder.size(); i++) {
                if (returnEdgesInOrder.get(i)) {
                    edgesIter.next();
                }
            }

            GraphNode parentNode = root;
            boolean isParentRoot = true;
            // The first returned node hangs under the root by a generated id; each later returned
            // node hangs under the previous returned node by edge edgeIndex if that edge is
            // returned, else by a generated id. With nodes [T, F, T] and edges [T, T], node 0 goes
            // under the root, edge 0 is dropped while skipping node 1, and node 2 hangs under node
            // 0 by edge 1's id.
            for (int i = nodeIndex; i < returnNodesInOrder.size(); i++) {            // gather all nodes and only required edges
                GraphNode childNode = null;
                Boolean shouldReturnNode = returnNodesInOrder.get(i);
                // A node that is not returned still advances edgeIndex and consumes the edge of the
                // row that leads to it, if that edge is returned.
                if (!shouldReturnNode) {
                    if (returnEdgesInOrder.get(edgeIndex)) {
                        edgesIter.next();
                    }
                    edgeIndex++;
                    continue;
                }

                childNode = nodesIter.next();
                String edgeId = null;
                if (isParentRoot) {
                    // The root link has no database edge, so it gets a fresh id and does not
                    // consume an edge or advance edgeIndex.
                    edgeId = CommonGraphUtil.nextEntityId();
                    isParentRoot = false;
                } else {
                    boolean shouldReturnEdge = returnEdgesInOrder.get(edgeIndex);
                    if (shouldReturnEdge) {
                        GraphEdge edge = edgesIter.next();
                        edgeId = edge.getId();
                        // Only edges actually used to link two returned nodes are added to the
                        // result's edge map.
                        zalmerioGraph.addEdge(edge);
                    } else {
                        edgeId = CommonGraphUtil.nextEntityId();
                    }
                    edgeIndex++;
                }

                parentNode.addChild(edgeId, childNode);
                parentNode = childNode;
            }

        }
        return zalmerioGraph;
    }

    /**
     * Failures to read the execution time are logged and never stop the fetch.
     */
    private void printStatistics(ResultSet result) {
        try {
            String msg = "redis time to run query: " + result.getStatistics().getStringValue(Statistics.Label.QUERY_INTERNAL_EXECUTION_TIME) + ", starting to build result graph...";
            printDebug("\u001b[32m", msg);
            if (log.isDebugEnabled()) {
                log.debug(msg);
            }
        } catch (Exception e) {
            log.error("error printing redis statistics", e);
        }
    }

    private void printQuery(GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest, String query) {
        try {
            // Prints the query as a one-line GRAPH.QUERY command for the graph name: newlines
            // become spaces and each run of exactly five spaces is removed, so ten spaces vanish
            // while seven leave two. Any exception is swallowed.
            String msg = "GRAPH.QUERY " + actualGraphName + " \"" + query.replaceAll("\n", " ").replaceAll(" {5}", "") + "\"";
            printDebug("\u001b[37m", msg);
            log.debug(msg);
        } catch (Exception ignore) {

        }
    }

    private void checkAliases() {
        List<String> nodeAliases = getNodeAliases(criterion);
        List<String> edgeAliases = getEdgeAliases(criterion);
        // Counts chain nodes below the root against all entries in the edge map; two nodes with
        // two edges gives 0 and prints the warning, nothing is thrown.
        if (nodeAliases.size() - edgeAliases.size() < 1) {
            String msg = String.format("number of nodes[%d] should be higher by 1 than number of edges[%d].", nodeAliases.size(), edgeAliases.size());
            printDebug("\u001b[31m", msg);
        }
    }

    /**
     * Index of the first true flag, or the list size when none is true: [F, F, T] gives 2 and [F,
     * F] also gives 2.
     */
    private int getFirstPositiveIndex(List<Boolean> returnEntitiesInOrder) {
        int entityIndex = 0;
        for (Boolean shouldReturnEntity : returnEntitiesInOrder) {
            if (shouldReturnEntity) {
                break;
            }
            entityIndex++;
        }
        return entityIndex;
    }

    /**
     * True only when no node is flagged as returned and at least one edge is.
     */
    private boolean isReturnOnlyEdges() {
        for (Boolean shouldReturnNode : returnNodesInOrder) {
            if (shouldReturnNode) {
                return false;
            }
        }

        for (Boolean shouldReturnEdge: returnEdgesInOrder) {
            if (shouldReturnEdge) {
                return true;
            }
        }

        return false;
    }

    /**
     * Column i is read with schema type i and description keyPrefixes[i], which assumes the
     * record's columns follow the RETURN registration order. Node and relation columns are
     * converted from their properties; column types other than node, relation and scalar are
     * ignored.
     */
    private void parseRecordIntoMaps(Record record, LinkedHashMap<String, GraphNode> aliasNameVsNode, LinkedHashMap<String, GraphEdge> aliasNameVsEdge, List<ResultSetColumnTypes> schemaTypes) {
        Object[] values = record.values().toArray(new Object[0]);

        for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
            Object value = values[valueIndex];
            ResultSetColumnTypes columnType = schemaTypes.get(valueIndex);
            EntityDescription entityDescription = this.keyPrefixToEntityAlias.get(keyPrefixes[valueIndex]);
            String entityAliasName = entityDescription.getEntityAlias();


            if (columnType == ResultSetColumnTypes.COLUMN_NODE) {
                GraphNode graphNode = convertNode((Node) value);
                // putIfAbsent keeps the first column met for an alias.
                aliasNameVsNode.putIfAbsent(entityAliasName, graphNode);
            } else if (columnType == ResultSetColumnTypes.COLUMN_RELATION) {
                GraphEdge graphEdge = convertEdge((Edge) value);
                aliasNameVsEdge.putIfAbsent(entityAliasName, graphEdge);
            } else if (columnType == ResultSetColumnTypes.COLUMN_SCALAR) {
                // A scalar column becomes an entity whose id is the alias name, holding the value
                // under the entity type's value, since an aggregate has no database id. An entity
                // asking for both count and sum gets both on that one entity: with aggregate [SUM,
                // COUNT] and sum ["time"] on alias id1, the columns count(id1) and sum(id1.time)
                // give one entity holding count and sum.
                if (entityDescription.isNode()) {
                    // computeIfAbsent passes the alias as the constructor argument and reuses an
                    // entity already created for this alias in the same record.
                    aliasNameVsNode.computeIfAbsent(entityAliasName, ZalmerioGraphNode::new).addProperty(entityDescription.getEntityType().getValue(), value);
                } else {
                    aliasNameVsEdge.computeIfAbsent(entityAliasName, ZalmerioGraphEdge::new).addProperty(entityDescription.getEntityType().getValue(), value);
                }
            }

        }
    }

    /**
     * A property named "id" becomes the entity's id instead of a property; entities with no such
     * property keep the id their no-argument constructor gives.
     */
    private void addPropertyToEntity(String propertyName, Object propertyValue, GraphEntity entityInFocus) {
        if ("id".equals(propertyName)) {
            entityInFocus.setId((String) propertyValue);
        } else {
            entityInFocus.addProperty(propertyName, propertyValue);
        }
    }

    private GraphNode convertNode(com.redislabs.redisgraph.graph_entities.GraphEntity redisEntity) {
        return convertEntity(new ZalmerioGraphNode(), redisEntity);
    }

    private GraphEdge convertEdge(com.redislabs.redisgraph.graph_entities.GraphEntity redisEntity) {
        return convertEntity(new ZalmerioGraphEdge(), redisEntity);
    }

    /**
     * Copies every property the database entity reports onto the given instance and returns that
     * same instance; the database's own entity id is not copied.
     */
    private <T extends GraphEntity> T convertEntity(T graphEntity, com.redislabs.redisgraph.graph_entities.GraphEntity redisEntity) {
        redisEntity.getEntityPropertyNames().forEach(
                propertyName -> addPropertyToEntity(propertyName, redisEntity.getProperty(propertyName).getValue(), graphEntity)
        );
        return graphEntity;
    }

    //========================== test methods

    public static void main(String[] args) {
        // The name here is only printed; testNewClient names its own graph.
        String graphName = "audit";
        System.out.println(graphName);

        testNewClient();
    }

    private static void testNewClient() {
        // Connects to the default host and port from ZalmerioGraphConsts.
        FunctionBasedFetchingServiceImpl fetchingService = new FunctionBasedFetchingServiceImpl(new RedisGraph(ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT), "audit");
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        // Both nodes carry NOT_EQUALS filters and are hidden, so only the edge count is returned
        // and the " != " rewrite runs.
        GraphNode userFilterNode = CommonGraphUtil.getFilterNode("user", "user", GraphFilterFuncName.NOT_EQUALS, "asdkj");
        CommonGraphUtil.markAsDontReturn(userFilterNode);
        queryGraph.getRoot().addChild("rootToUser", userFilterNode);
        GraphNode userGroupFilterNode = CommonGraphUtil.getFilterNode("usergroup", "usergroup", GraphFilterFuncName.NOT_EQUALS, "asdkj");
        userFilterNode.addChild("userToUserGroup", userGroupFilterNode);
        CommonGraphUtil.markAsDontReturn(userGroupFilterNode);
        GraphEdge userToUserGroupEdge = CommonGraphUtil.createCountEdge();
        // The edge id and its map key equal the child key, since unwindNode finds an edge by the
        // key that leads to the child.
        userToUserGroupEdge.setId("userToUserGroup");
        queryGraph.getEdges().put("userToUserGroup", userToUserGroupEdge);
        GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
        graphQueryRequest.setGraph(queryGraph);
        graphQueryRequest.setActualGraphName("audit");
        // Uses fetchNew directly on this instance; the returned graph is discarded.
        fetchingService.fetchNew(graphQueryRequest);
        System.out.println();
    }

    /**
     * Builds a three-node chain with a NOT_EQUALS filter on each node and fetches it through
     * graphService; each edge is registered under the same id used as the child key.
     */
    private static void testFetchByBuildingQueryGraph(GraphServiceImpl graphService) {
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        GraphNode node1 = CommonGraphUtil.getFilterNode("time", "time", GraphFilterFuncName.NOT_EQUALS, "123");
        queryGraph.getRoot().addChild("edgeIdFromRoot", node1);
        String edgeId1 = "edgeId1";
        ZalmerioGraphEdge edge1 = new ZalmerioGraphEdge(edgeId1);
        queryGraph.addEdge(edge1);
        GraphNode node2 = CommonGraphUtil.getFilterNode("user", "user", GraphFilterFuncName.NOT_EQUALS, "user");
        node1.addChild(edgeId1, node2);
        String edgeId2 = "edgeId2";
        ZalmerioGraphEdge edge2 = new ZalmerioGraphEdge(edgeId2);
        queryGraph.addEdge(edge2);
        GraphNode node3 = CommonGraphUtil.getFilterNode("usergroup", "usergroup", GraphFilterFuncName.NOT_EQUALS, "user group");
        node2.addChild(edgeId2, node3);
        CommonGraphUtil.fetchAndGetGraph(graphService, queryGraph);
        System.out.println("finished");
    }

    /**
     * Loads a criterion graph from a JSON file on the local disk and fetches it through
     * graphService.
     */
    private static void testFetchUsingCriterionJson(GraphServiceImpl graphService) {
        ZalmerioGraph criterion = CommonGraphUtil.readFromJson(ZalmerioGraph.class, "C:\\Users\\devuser\\Desktop\\junk\\graph\\criterion.json");
        CommonGraphUtil.fetchAndGetGraph(graphService, criterion);
        System.out.println("finished");
    }

    private static void testFetch3Nodes2Edges(GraphServiceImpl graphService) {
        // Measures the wall time of fetching a three-node chain through graphService and prints it
        // in milliseconds.
        long time = System.currentTimeMillis();
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        GraphNode node1 = new ZalmerioGraphNode(CommonGraphUtil.nextEntityId(), "priority");
        queryGraph.getRoot().addChild("edgeIdFromRoot", node1);
        String edgeId1 = "edgeId1";
        ZalmerioGraphEdge edge1 = new ZalmerioGraphEdge(edgeId1);
        queryGraph.addEdge(edge1);
        GraphNode node2 = new ZalmerioGraphNode(CommonGraphUtil.nextEntityId(), "thread");
        node1.addChild(edgeId1, node2);
        String edgeId2 = "edgeId2";
        ZalmerioGraphEdge edge2 = new ZalmerioGraphEdge(edgeId2);
        queryGraph.addEdge(edge2);
        GraphNode node3 = new ZalmerioGraphNode(CommonGraphUtil.nextEntityId(), "class");
        node2.addChild(edgeId2, node3);
        Graph<GraphNode, GraphEdge> graph = CommonGraphUtil.fetchAndGetGraph(graphService, queryGraph);
        time = System.currentTimeMillis() - time;
        System.out.println("time = " + time);

        CommonGraphUtil.getNodeIdsToNodes(graph);
        System.out.println("finished");
    }

    private static void testFetchTwoNodesOneEdgeCount(GraphServiceImpl graphService) {
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        GraphNode node1 = CommonGraphUtil.getFilterNode("priority", GraphFilterFuncName.EQUALS, "INFO", "DEBUG");
        queryGraph.getRoot().addChild("edgeIdFromRoot", node1);
        String edgeId1 = "edgeId1";
        ZalmerioGraphEdge edge1 = new ZalmerioGraphEdge(edgeId1);
        // The edge asks only for a count, so it is returned as a count column instead of a whole
        // relation.
        edge1.addProperty("aggregate", Collections.singletonList(GraphFilterFuncName.COUNT));
        queryGraph.addEdge(edge1);
        GraphNode node2 = CommonGraphUtil.getFilterNode("thread", GraphFilterFuncName.RANGE, "ZalmeRio", "ZalmeRioU");
        node1.addChild(edgeId1, node2);
        Graph<GraphNode, GraphEdge> graph = CommonGraphUtil.fetchAndGetGraph(graphService, queryGraph);
        Map<String, GraphNode> nodeIdToNode = CommonGraphUtil.getNodeIdsToNodes(graph);
        nodeIdToNode.forEach((nodeId, node) -> printEntity(nodeId, node, true));
        graph.getEdges().forEach((edgeId, edge) -> printEntity(edgeId, edge, false));
        System.out.println("finished");
    }

    private static void testFetchTwoNodesOneEdge(GraphServiceImpl graphService) {
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        GraphNode node1 = CommonGraphUtil.getFilterNode("priority", "priority", GraphFilterFuncName.NOT_EQUALS, "INFO", "DEBUG");
        queryGraph.getRoot().addChild("edgeIdFromRoot", node1);
        String edgeId1 = "edgeId1";
        ZalmerioGraphEdge edge1 = new ZalmerioGraphEdge(edgeId1);
        queryGraph.addEdge(edge1);
        GraphNode node2 = CommonGraphUtil.getFilterNode("thread", "thread", GraphFilterFuncName.RANGE, "ZalmeRio", "ZalmeRioU");
        node1.addChild(edgeId1, node2);
        Graph<GraphNode, GraphEdge> graph = CommonGraphUtil.fetchAndGetGraph(graphService, queryGraph);
        Map<String, GraphNode> nodeIdToNode = CommonGraphUtil.getNodeIdsToNodes(graph);
        nodeIdToNode.forEach((nodeId, node) -> printEntity(nodeId, node, true));
        graph.getEdges().forEach((edgeId, edge) -> printEntity(edgeId, edge, false));
        System.out.println("finished");
    }

    /**
     * Skips entities with no properties, then prints the rest sorted by name, leaving out values
     * equal to the string "NULL".
     */
    private static void printEntity(String entityId, GraphEntity entity, boolean isNode) {
        if (entity.getProperties().isEmpty()) {
            return;
        }
        System.out.println((isNode ? "node" : "edge") + "Id: " + entityId);
        Map<String, Object> sortedProperties = new TreeMap<>(entity.getProperties());
        sortedProperties.entrySet().stream().filter(entry -> !"NULL".equals(entry.getValue())).forEach(p -> System.out.println(p.getKey() + ": " + p.getValue()));
    }

    private static void testFetchTwoNodes(GraphServiceImpl graphService) {
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        GraphNode node1 = CommonGraphUtil.getFilterNode("priority", GraphFilterFuncName.EQUALS, "INFO", "DEBUG");
        queryGraph.getRoot().addChild("edgeIdFromRoot", node1);
        // edgeId1 is used only as a child key and never added to the edge map, so unwindEdge
        // returns that relation whole with no predicates.
        String edgeId1 = "edgeId1";
        GraphNode node2 = CommonGraphUtil.getFilterNode("thread", GraphFilterFuncName.RANGE, "ZalmeRio", "ZalmeRioU");
        node1.addChild(edgeId1, node2);
        Graph<GraphNode, GraphEdge> graph = CommonGraphUtil.fetchAndGetGraph(graphService, queryGraph);
        Map<String, GraphNode> nodeIdToNode = CommonGraphUtil.getNodeIdsToNodes(graph);
        nodeIdToNode.forEach((nodeId, node) -> {
            System.out.println("\nnodeId: " + nodeId);
            node.getProperties().entrySet().forEach(property -> System.out.println(property.getKey() + ": " + property.getValue()));
        });
        System.out.println("finished");
    }

    private static int testCount(GraphServiceImpl graphService) {
        // A null from getNumberOfNodes is reported as -1.
        Integer count = getNumberOfNodes(graphService);
        if (count == null) {
            count = -1;
        }
        System.out.println("count = " + count);
        return count;
    }

    /**
     * Returns null on any failure or when no property name starts with "count". The count is read
     * as text and parsed through Float, so 42 and "42.0" both give 42.
     */
    public static Integer getNumberOfNodes(GraphServiceImpl graphService) {
        try {
            ZalmerioGraph queryGraph = new ZalmerioGraph();
            // A single node aliased n with aggregate [COUNT] yields one scalar count column, which
            // comes back as a property on entity n.
            ZalmerioGraphNode node = new ZalmerioGraphNode("n", "aggregate", Arrays.asList(GraphFilterFuncName.COUNT));
            queryGraph.getRoot().addChild("1", node);
            GraphQueryRequest<GraphNode, GraphEdge> request = new GraphQueryRequest<>();
            request.setGraph(queryGraph);
            request.setActualGraphName(graphService.getActualGraphName());
            GraphQueryResponse<GraphNode, GraphEdge> response = graphService.fetch(request);
            Collection<GraphNode> values = response.getGraph().getRoot().getChildren().values();
            Map<String, Object> properties = values.iterator().next().getProperties();
            for (Entry<String, Object> property : properties.entrySet()) {
                // Matches any property whose name starts with the lowercase COUNT name.
                if (property.getKey().startsWith(GraphFilterFuncName.COUNT.name().toLowerCase())) {
                    return Float.valueOf(String.valueOf(property.getValue())).intValue();
                }
            }
        } catch (Exception e) {
            System.err.println("could not get number of nodes for graph " + graphService.getActualGraphName());
            e.printStackTrace();
        }
        return null;
    }

    private static void testSumAndCount(GraphServiceImpl graphService) {
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        // Asks for both SUM and COUNT on id1, with "time" as the property to sum.
        ZalmerioGraphNode node = new ZalmerioGraphNode("id1", "aggregate", Arrays.asList(GraphFilterFuncName.SUM, GraphFilterFuncName.COUNT));
        node.addProperty("sum", Arrays.asList("time"));
        queryGraph.getRoot().addChild("1", node);
        Graph<GraphNode, GraphEdge> graph = CommonGraphUtil.fetchAndGetGraph(graphService, queryGraph);
        graph.getRoot().getChildren().values().stream().findFirst().ifPresent(child -> child.getProperties().forEach((name, val) -> System.out.println(name + ": " + val)));
        System.out.println("finished");
    }

    private static void testFetchAll(GraphServiceImpl graphService) {
        // CommonGraphUtil supplies the criterion for this fetch.
        ZalmerioGraph zalmerioGraph = CommonGraphUtil.getQueryGraphToFetchAll();
        CommonGraphUtil.fetchAndGetGraph(graphService, zalmerioGraph);
        System.out.println("finished");
    }

    private static void testOnlyEdgeCount(GraphServiceImpl graphService) {
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        ZalmerioGraphNode node1 = new ZalmerioGraphNode("nodeId1");
        // Both nodes are hidden and only the edge count is asked for, which drives
        // formResultGraph's edges-only branch.
        node1.addProperty("shouldNotReturn", true);
        queryGraph.getRoot().addChild("edgeIdFromRoot", node1);
        String edgeId1 = "edgeId1";
        ZalmerioGraphEdge edge = new ZalmerioGraphEdge(edgeId1);
        edge.addProperty("aggregate", Collections.singletonList(GraphFilterFuncName.COUNT));
        queryGraph.addEdge(edge);
        ZalmerioGraphNode node2 = new ZalmerioGraphNode("nodeId2");
        node2.addProperty("shouldNotReturn", true);
        node1.addChild(edgeId1, node2);
        Graph<GraphNode, GraphEdge> graph = CommonGraphUtil.fetchAndGetGraph(graphService, queryGraph);
        graph.getRoot().getChildren().values().stream().findFirst().ifPresent(child -> child.getProperties().forEach((name, val) -> System.out.println(name + ": " + val)));
        System.out.println("finished");
    }

    private static void testNodesValsAndEdgeCount(GraphServiceImpl graphService) {
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        ZalmerioGraphNode node1 = new ZalmerioGraphNode("nodeId1");
        // Adds a property with a null name and value; getEntityProperties passes it on as a
        // predicate entry, while the node itself is still returned whole.
        node1.addProperty(new AbstractMap.SimpleEntry<>(null, null));
        queryGraph.getRoot().addChild("edgeIdFromRoot", node1);
        String edgeId1 = "edgeId1";
        ZalmerioGraphEdge edge = new ZalmerioGraphEdge(edgeId1);
        edge.addProperty("aggregate", Collections.singletonList(GraphFilterFuncName.COUNT));
        queryGraph.addEdge(edge);
        ZalmerioGraphNode node2 = new ZalmerioGraphNode("nodeId2");
        // Only the edge count and the first node come back; the second node is hidden.
        node2.addProperty("shouldNotReturn", true);
        node1.addChild(edgeId1, node2);
        Graph<GraphNode, GraphEdge> graph = CommonGraphUtil.fetchAndGetGraph(graphService, queryGraph);
        graph.getRoot().getChildren().values().stream().findFirst().ifPresent(child -> child.getProperties().forEach((name, val) -> System.out.println(name + ": " + val)));
        System.out.println("finished");
    }

}

/*
 * Loads every parent-edge-child triple from a RedisGraph graph and rebuilds it as a tree of
 * GraphNode objects hung under the graph's root. fetchAll builds and runs one MATCH query that
 * returns the parent, edge and child aliases. fetchGraph walks the rows: toAliasPropertyColumns
 * flattens each row into "alias.property" keys, and setProperties copies them onto fresh edge and
 * node objects. Parents that never appear as a child become roots, and findAndAttachChildNodes
 * then attaches descendants depth-first from each root. The alias constants tie the query's return
 * columns to the prefixes used when reading rows back.
 */
package com.zalmerio.redisgraph.service.impl;

import com.google.common.collect.Lists;
import com.redislabs.redisgraph.Record;
import com.redislabs.redisgraph.RedisGraph;
import com.redislabs.redisgraph.ResultSet;
import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphEntity;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.QZalmerioGraphNode;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.infrastructure.RelationDefinition;
import com.zalmerio.redisgraph.infrastructure.match.MatchDefinition;
import com.zalmerio.redisgraph.infrastructure.query.Query;
import com.zalmerio.redisgraph.infrastructure.relation.RelationType;
import com.zalmerio.redisgraph.infrastructure.util.Util;

import iot.jcypher.query.api.pattern.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javafx.util.Pair;

public class SimpleFetchingServiceImpl extends AbstractService {

    /**
     * Marker that toAliasPropertyColumns writes for a null column value; fetchGraph skips any key
     * whose value equals it, so such columns never become properties.
     */
    public static final String NULL = "NULL";
    /**
     * Query aliases. The same strings with a trailing dot are the column prefixes fetchGraph uses
     * to route each value to the edge, child or parent object.
     */
    private static final String PARENT = "parent";
    private static final String CHILD = "child";
    private static final String EDGE = "edge";
    /**
     * Key that carries a parent's id in a flattened row.
     */
    private static final String PARENT_ID_COLUMN = PARENT + ".id";

    private static final String PARENT_COLUMN = PARENT + ".";
    private static final String CHILD_COLUMN = CHILD + ".";
    private static final String EDGE_COLUMN = EDGE + ".";

    /**
     * Prefix of the synthetic edge ids that link each top-level node to the graph's root.
     */
    private static final String EDGE_PREFIX = "edgeIdPrefix_";

    private static Pattern parentPattern = Pattern.compile(PARENT_COLUMN);
    private static Pattern childPattern = Pattern.compile(CHILD_COLUMN);
    private static Pattern edgePattern = Pattern.compile(EDGE_COLUMN);

    /**
     * Keyed by the three column prefixes. setProperties looks up its entityType here, so
     * entityType must be one of those registered prefixes.
     */
    public static Map<String, Pattern> patterns = new HashMap<String, Pattern>();

    static {
        patterns.put(PARENT_COLUMN, parentPattern);
        patterns.put(CHILD_COLUMN, childPattern);
        patterns.put(EDGE_COLUMN, edgePattern);
    }

    public SimpleFetchingServiceImpl(RedisGraph api, String actualGraphName) {
        super(api, actualGraphName);
    }

    public Graph<GraphNode, GraphEdge> fetchAll(GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest) {
        // Both ends use the same node type and differ only by alias; the relation is directed out
        // of parent into child.
        NodeDefinition<QZalmerioGraphNode> parent = new NodeDefinition<>(PARENT, QZalmerioGraphNode.zalmerioGraphNode);
        NodeDefinition<QZalmerioGraphNode> child = new NodeDefinition<>(CHILD, QZalmerioGraphNode.zalmerioGraphNode);
        RelationDefinition edge = new RelationDefinition(EDGE);
        Node matchDef = MatchDefinition.builder()
                .node(parent)
                .withRelation(edge, RelationType.OUT, null)
                .toAliasedNode(child).build();

        // The three returned aliases are the column names toAliasPropertyColumns later expands
        // into "parent.*", "edge.*" and "child.*" keys.
        String query = Query.builder()
                .match(matchDef)
                .where(Util.getDummyWhereClause(parent))
                .returning(
                        parent,
                        edge,
                        child
                )
                .build();

        System.err.println(query);
        ResultSet result = executeQuery(query);
        return fetchGraph(result);
    }

    /**
     * param entity set properties values in entity param
     * from tableKey and tableValue
     */
    private void setProperties(GraphEntity entity, String entityType, String tableKey, String tableValue) {
        // Removes the first match of the prefix pattern, so "child.name" becomes "name". The
        // property called "id" becomes the entity's id rather than an ordinary property.
        String propertyKey = patterns.get(entityType).matcher(tableKey).replaceFirst("");
        if (propertyKey.equals("id"))
            entity.setId(tableValue);
        else entity.addProperty(propertyKey, tableValue);
    }

    private Graph<GraphNode, GraphEdge> fetchGraph(ResultSet resultSet) {
        // Numbers the synthetic root edges, starting at 0.
        AtomicLong rootEdgeCounter = new AtomicLong(0);
        Map<String, GraphEdge> edges = new HashMap<>();
        Map<String, List<GraphNode>> parentsToChildrenMapping = new HashMap<>();
        Map<String, List<String>> nodesToEdgesMapping = new HashMap<>();

        Map<String, GraphNode> parentIdToNodeMapping = new HashMap<>();
        Map<String, GraphNode> childIdToNodeMapping = new HashMap<>();

        // Parent id mapped to (edge id, child node) pairs, one pair per row; this is the adjacency
        // that findAndAttachChildNodes walks.
        Map<String, List<Pair<String, GraphNode>>> parentToEdgeIdAndChildNode = new HashMap<>();

        resultSet.forEachRemaining(record -> {

            // A new edge and pair of nodes is built per row, so a node seen in several rows is
            // represented by several objects; the id maps below keep only the first one per id.
            ZalmerioGraphEdge edge = new ZalmerioGraphEdge();
            ZalmerioGraphNode childNode = new ZalmerioGraphNode();
            ZalmerioGraphNode parentNode = new ZalmerioGraphNode();

            List<String> keys = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            toAliasPropertyColumns(record, keys, values);
            for (int counter = 0; counter < keys.size(); counter++) {
                String propertyKey = keys.get(counter);
                // The cast holds because toAliasPropertyColumns stores only strings.
                String propertyValue = (String) values.get(counter);

                if (propertyKey.startsWith(EDGE_COLUMN) && !propertyValue.equals(NULL)) {
                    setProperties(edge, EDGE_COLUMN, propertyKey, propertyValue);
                }
                if (propertyKey.startsWith(CHILD_COLUMN) && !propertyValue.equals(NULL)) {
                    setProperties(childNode, CHILD_COLUMN, propertyKey, propertyValue);
                }
                if (propertyKey.startsWith(PARENT_COLUMN) && !propertyValue.equals(NULL)) {
                    setProperties(parentNode, PARENT_COLUMN, propertyKey, propertyValue);
                    if (propertyKey.equals(PARENT_ID_COLUMN)) {
                        if (parentsToChildrenMapping.containsKey(propertyValue)) {
                            parentsToChildrenMapping.get(propertyValue).add(childNode);
                        } else {
                            parentsToChildrenMapping.put(propertyValue, Lists.newArrayList(childNode));
                        }
                    }
                }
            }
            // Rows are grouped by the parent id read from the row, so a parent with several
            // outgoing edges collects one pair per row.
            parentToEdgeIdAndChildNode.computeIfAbsent(parentNode.getId(), k -> new ArrayList<>());
            parentToEdgeIdAndChildNode.get(parentNode.getId())
                    .add(new Pair<>(edge.getId(), childNode));

            // Edges are stored by id; a later row with the same edge id replaces the earlier edge
            // object.
            edges.put(edge.getId(), edge);

            nodesToEdgesMapping.computeIfAbsent(childNode.getId(), k -> new ArrayList<>());
            nodesToEdgesMapping.get(childNode.getId()).add(edge.getId());

            // putIfAbsent keeps the first object seen for each id, so the roots hung on the graph
            // are those first-row objects.
            parentIdToNodeMapping.putIfAbsent(parentNode.getId(), parentNode);
            childIdToNodeMapping.putIfAbsent(childNode.getId(), childNode);
        });

        Graph<GraphNode, GraphEdge> graph = new ZalmerioGraph();
        // Roots are the parent ids never seen as a child. Example: rows A->B and B->C give parents
        // {A,B}, children {B,C}, roots {A}. If every parent is also a child, as in a cycle
        // A->B->A, no root is found and only the edge map is set.
        Set<String> parentIds = new HashSet<>(parentIdToNodeMapping.keySet());
        Set<String> childIds = new HashSet<>(childIdToNodeMapping.keySet());
        parentIds.removeAll(childIds);

        for (String parentId : parentIds) {
            // For a first root A this gives "edgeIdPrefix_0_A". The numbering follows the
            // HashSet's iteration order.
            String edgeId = EDGE_PREFIX + rootEdgeCounter.getAndIncrement() + "_" + parentId;
            graph.getRoot().addChild(edgeId, parentIdToNodeMapping.get(parentId));
        }

        graph.setEdges(edges);

        // Each root starts with an empty path set, so cycle detection is per root.
        graph.getRoot().getChildren().values().forEach(child -> {
            findAndAttachChildNodes(child, parentToEdgeIdAndChildNode, new HashSet<>());
        });
        return graph;
    }

    /**
     * The client returns whole nodes and edges in columns named by their alias; each of their
     * properties becomes an "alias.property" column holding the value's text.
     */
    private void toAliasPropertyColumns(Record record, List<String> keys, List<Object> values) {
        for (int column = 0; column < record.size(); column++) {
            Object value = record.values().get(column);
            if (value instanceof com.redislabs.redisgraph.graph_entities.GraphEntity) {
                com.redislabs.redisgraph.graph_entities.GraphEntity entity = (com.redislabs.redisgraph.graph_entities.GraphEntity) value;
                // Example: a column "child" holding a node with properties id and name yields keys
                // "child.id" and "child.name". The stored property named id, not the engine's
                // internal id, later becomes the node id.
                for (String propertyName : entity.getEntityPropertyNames()) {
                    keys.add(record.keys().get(column) + "." + propertyName);
                    values.add(String.valueOf(entity.getProperty(propertyName).getValue()));
                }
            } else {
                keys.add(record.keys().get(column));
                // Plain values keep the bare column name as key; null becomes NULL so that
                // fetchGraph can skip it.
                values.add(value == null ? NULL : String.valueOf(value));
            }
        }
    }

    /**
     * idsOnPath holds the ids from the top node down to parent. A child already on it closes a
     * cycle, so it is attached but not walked again.
     */
    private void findAndAttachChildNodes(GraphNode parent, Map<String, List<Pair<String, GraphNode>>> parentToEdgeIdAndChildNode, Set<String> idsOnPath) {
        Optional.ofNullable(parentToEdgeIdAndChildNode.get(parent.getId())).ifPresent(childNodePairs -> {
            // The id is added before the children and removed after them, so the set holds only
            // the current chain. A node reachable along two paths, such as A->B->D and A->C->D, is
            // attached and walked under each.
            idsOnPath.add(parent.getId());
            childNodePairs.forEach(childNodePair -> {
                String edgeKey = childNodePair.getKey();
                GraphNode childNode = childNodePair.getValue();
                parent.addChild(edgeKey, childNode);

                // go deep and attach as much as possible

                if (parentToEdgeIdAndChildNode.containsKey(childNode.getId()) && !idsOnPath.contains(childNode.getId())) {
                    findAndAttachChildNodes(childNode, parentToEdgeIdAndChildNode, idsOnPath);
                }
            });
            idsOnPath.remove(parent.getId());
        });
    }

    /**
     * Connects to the graph named "audit" at the default host and port and runs fetchAllTest1
     * against it.
     */
    public static void main(String[] args) {
        String graphName = "audit";
        GraphServiceImpl graphService = new GraphServiceImpl(graphName, ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT, false);
        fetchAllTest1(graphService);
    }

    public static void fetchAllTest1(GraphServiceImpl graphService) {
        // Builds a request holding the fetch-all query graph and the service's graph name, runs
        // fetchAll through GraphServiceImpl, and prints "finished" once it returns.
        ZalmerioGraph zalmerioGraph = CommonGraphUtil.getQueryGraphToFetchAll();
        GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
        graphQueryRequest.setGraph(zalmerioGraph);
        graphQueryRequest.setActualGraphName(graphService.getActualGraphName());
        GraphQueryResponse<GraphNode, GraphEdge> fetchAllResponse = graphService.fetchAll(graphQueryRequest);
        Graph<GraphNode, GraphEdge> graph = fetchAllResponse.getGraph();
        System.out.println("finished");
    }


}

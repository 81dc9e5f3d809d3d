package com.zalmerio.graph.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphEntity;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.graph.pojos.SourceTargetPair;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Helpers shared by the graph adapters: property maps, ids and aliases, tree walks and criterion
 * graphs.
 */
public class CommonGraphUtil {

    private static Logger log = Logger.getLogger(CommonGraphUtil.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    private static final AtomicLong entityIdCounter = new AtomicLong();
    private static final AtomicLong aliasCounter = new AtomicLong();

    public static Map<String, Object> getMapWithProperty(Map.Entry<String, Object> property) {
        return getMapWithProperty(property.getKey(), property.getValue());
    }

    public static Map<String, Object> getMapWithProperty(String name, Object value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(name, value);
        return properties;
    }

    public static void debugPrint(String msg) {
        debugPrint(msg, true);
    }

    /**
     * Prints msg to the console when shouldPrint is set, and logs it at debug level.
     */
    public static void debugPrint(String msg, boolean shouldPrint) {
        if (shouldPrint) {
            System.out.println(msg);
        }
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
    }

    /**
     * Prints the time elapsed since startMillis under the label and returns it in milliseconds.
     */
    public static long printTime(String label, long startMillis) {
        long elapsed = System.currentTimeMillis() - startMillis;
        debugPrint(label + ": " + elapsed + " ms");
        return elapsed;
    }

    @SafeVarargs
    public static <T> List<T> asLinkedList(T... items) {
        return new LinkedList<>(Arrays.asList(items));
    }

    /**
     * A new id on each call.
     */
    public static String nextEntityId() {
        return "entity_" + entityIdCounter.getAndIncrement();
    }

    /**
     * A new alias on each call, usable as a Cypher variable name.
     */
    public static String getNextAlias() {
        return "alias" + aliasCounter.getAndIncrement();
    }

    /**
     * Adds node and every node below it to nodes, and each edge id below parent to the pair of
     * nodes it joins. A null parent or edge id records no edge for node itself.
     */
    public static void collectSubTreeNodes(GraphNode parent, GraphNode node, String edgeId, Set<GraphNode> nodes,
                                           Map<String, SourceTargetPair> edgeIdToPair) {
        nodes.add(node);
        if (parent != null && edgeId != null) {
            edgeIdToPair.put(edgeId, new SourceTargetPair(parent, node));
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach((childEdgeId, child) -> collectSubTreeNodes(node, child, childEdgeId, nodes, edgeIdToPair));
        }
    }

    /**
     * Every node below the root, by id.
     */
    public static Map<String, GraphNode> getNodeIdsToNodes(Graph<GraphNode, GraphEdge> graph) {
        Map<String, GraphNode> nodeIdsToNodes = new LinkedHashMap<>();
        LinkedList<GraphNode> toVisit = new LinkedList<>(graph.getRoot().getChildren().values());
        while (!toVisit.isEmpty()) {
            GraphNode node = toVisit.poll();
            if (nodeIdsToNodes.putIfAbsent(node.getId(), node) == null && node.getChildren() != null) {
                toVisit.addAll(node.getChildren().values());
            }
        }
        return nodeIdsToNodes;
    }

    /**
     * A criterion of one parent, edge and child, with no filters, so it matches every triple.
     */
    public static ZalmerioGraph getQueryGraphToFetchAll() {
        ZalmerioGraph queryGraph = new ZalmerioGraph();
        ZalmerioGraphNode parent = new ZalmerioGraphNode("parent");
        queryGraph.getRoot().addChild("rootToParent", parent);
        parent.addChild("parentToChild", new ZalmerioGraphNode("child"));
        queryGraph.addEdge(new ZalmerioGraphEdge("parentToChild"));
        return queryGraph;
    }

    public static Graph<GraphNode, GraphEdge> fetchAndGetGraph(GraphService<GraphNode, GraphEdge> graphService,
                                                               Graph<GraphNode, GraphEdge> criterion) {
        GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
        graphQueryRequest.setGraph(criterion);
        return graphService.fetch(graphQueryRequest).getGraph();
    }

    public static GraphNode getFilterNode(String property, GraphFilterFuncName funcName, Object... params) {
        return getFilterNode(nextEntityId(), property, funcName, params);
    }

    /**
     * A criterion node whose property holds one filter of funcName with the given params.
     */
    public static GraphNode getFilterNode(String nodeId, String property, GraphFilterFuncName funcName, Object... params) {
        GraphEntityFilter<Object> filter = new GraphEntityFilter<>(funcName, Arrays.asList(params));
        return new ZalmerioGraphNode(nodeId, property, Collections.singletonList(filter));
    }

    public static void markAsDontReturn(GraphEntity entity) {
        entity.addProperty("shouldNotReturn", true);
    }

    public static GraphEdge createCountEdge() {
        return new ZalmerioGraphEdge(nextEntityId(), "aggregate", Collections.singletonList(GraphFilterFuncName.COUNT));
    }

    /**
     * Null when the file can't be read as c.
     */
    public static <T> T readFromJson(Class<T> c, String pathToFile) {
        try {
            return objectMapper.readValue(new File(pathToFile), c);
        } catch (IOException e) {
            log.error("could not read " + c.getSimpleName() + " from " + pathToFile, e);
            return null;
        }
    }

    public static void writeObjectToJsonFile(Object object, String pathToFile, boolean pretty, boolean append) {
        ObjectWriter writer = pretty ? objectMapper.writerWithDefaultPrettyPrinter() : objectMapper.writer();
        try (Writer fileWriter = new FileWriter(pathToFile, append)) {
            writer.writeValue(fileWriter, object);
        } catch (IOException e) {
            log.error("could not write json to " + pathToFile, e);
        }
    }
}

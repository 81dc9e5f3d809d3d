/*
 * Runs persist, fetch, fetchAll, createIndex and delete of GraphServiceImpl against a local server
 * started by StandInServer, each test on its own graph name so their data stays apart. Most tests
 * begin from persisted, which stores the three-node chain built by sampleGraph, node and edge.
 * They then run one job and check the result either through the returned graph or through raw
 * Cypher counts read by count.
 */
package com.zalmerio.redisgraph;

import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_HOST;
import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_PORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.CommitResults;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The graph jobs of GraphServiceImpl, each run as a caller runs it, on the stand-in.
 */
class GraphJobsTest {

    /**
     * Runs once before any test in the class, because every test needs the server up before it
     * builds a GraphServiceImpl.
     */
    @BeforeAll
    static void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * A (user, 30) -e1-> B (host, 40) -e2-> C (cat, 50), with e1 = (g1, cnt 2) and e2 = (g2, cnt 1).
     */
    static ZalmerioGraph sampleGraph() {
        // Only e1 and e2 are added to the edge map; the root link rootToA has no entry, and
        // fetchAll later reports two edges, not three.
        ZalmerioGraph graph = new ZalmerioGraph();
        ZalmerioGraphNode a = node("A", "user", 30);
        ZalmerioGraphNode b = node("B", "host", 40);
        ZalmerioGraphNode c = node("C", "cat", 50);
        graph.getRoot().addChild("rootToA", a);
        a.addChild("e1", b);
        b.addChild("e2", c);
        graph.addEdge(edge("e1", "g1", 2));
        graph.addEdge(edge("e2", "g2", 1));
        return graph;
    }

    static ZalmerioGraphNode node(String id, String type, int age) {
        ZalmerioGraphNode node = new ZalmerioGraphNode(id, type);
        node.addProperty("age", age);
        return node;
    }

    /**
     * The geid decides whether a repeat persist adds to an existing edge: the same geid between
     * the same two nodes raises cnt, as the first test checks, while a new geid makes a second
     * edge.
     */
    static ZalmerioGraphEdge edge(String id, String geid, int cnt) {
        ZalmerioGraphEdge edge = new ZalmerioGraphEdge(id, "geid", geid);
        edge.addProperty("cnt", cnt);
        return edge;
    }

    static GraphQueryRequest<GraphNode, GraphEdge> request(Graph<GraphNode, GraphEdge> graph) {
        GraphQueryRequest<GraphNode, GraphEdge> request = new GraphQueryRequest<>();
        request.setGraph(graph);
        return request;
    }

    static GraphServiceImpl persisted(String graphName) {
        GraphServiceImpl graphService = new GraphServiceImpl(graphName, DEFAULT_HOST, DEFAULT_PORT, true);
        graphService.persist(request(sampleGraph()));
        return graphService;
    }

    /**
     * Fails with the whole map in the message unless there is exactly one node, then returns that
     * node.
     */
    static GraphNode only(Map<String, GraphNode> nodes) {
        assertEquals(1, nodes.size(), "nodes: " + nodes);
        return nodes.values().iterator().next();
    }

    /**
     * Reads the first column of the first row, so the query must return one row whose value is an
     * integer, as a count or a cnt is.
     */
    static int count(GraphServiceImpl graphService, String query) {
        return graphService.getApi().query(graphService.getActualGraphName(), query).next().getValue(0);
    }

    /**
     * Persisting the same graph twice keeps three nodes and two edges but sums cnt: e1 goes 2 + 2
     * = 4 and e2 goes 1 + 1 = 2. A null status on the first commit means it reported no error.
     */
    @Test
    void persistStoresEachNodeOnceAndAddsCntOnRepeat() {
        GraphServiceImpl graphService = new GraphServiceImpl("jobs_persist", DEFAULT_HOST, DEFAULT_PORT, true);

        CommitResults first = graphService.persist(request(sampleGraph())).getCommitResults();
        graphService.persist(request(sampleGraph()));

        assertTrue(first.getProcessedIds().containsAll(List.of("A", "B", "C", "e1", "e2")), first.toString());
        assertNull(first.getStatus());
        assertEquals(3, count(graphService, "MATCH (n:ZalmerioGraphNode) RETURN count(n)"));
        assertEquals(2, count(graphService, "MATCH (a)-[e:r]->(b) RETURN count(e)"));
        assertEquals(4, count(graphService, "MATCH (a {id:'A'})-[e:r {geid:'g1'}]->(b {id:'B'}) RETURN e.cnt"));
        assertEquals(2, count(graphService, "MATCH (a {id:'B'})-[e:r {geid:'g2'}]->(b {id:'C'}) RETURN e.cnt"));
    }

    /**
     * The criterion asks for a node older than 35 with an outgoing edge to any node. B (40) and C
     * (50) pass the age test, but only B has an outgoing edge, so the result is B under the root,
     * with C under the stored edge id e2 and e2 keeping its cnt of 1.
     */
    @Test
    void fetchRebuildsTheMatchingChainUnderTheRoot() {
        GraphServiceImpl graphService = persisted("jobs_fetch");
        ZalmerioGraph criterion = new ZalmerioGraph();
        GraphNode older = CommonGraphUtil.getFilterNode("older", "age", GraphFilterFuncName.GREATER_THAN, 35);
        criterion.getRoot().addChild("rootToOlder", older);
        older.addChild("link", new ZalmerioGraphNode("next"));
        criterion.addEdge(new ZalmerioGraphEdge("link"));

        Graph<GraphNode, GraphEdge> fetched = graphService.fetch(request(criterion)).getGraph();

        GraphNode b = only(fetched.getRoot().getChildren());
        assertEquals("B", b.getId());
        assertEquals(40, b.getProperties().get("age"));
        assertEquals("C", b.getChildren().get("e2").getId());
        assertEquals(1, fetched.getEdges().get("e2").getProperties().get("cnt"));
    }

    /**
     * Only A comes back directly under the root, and the rest of the chain hangs below it by the
     * stored edge ids.
     */
    @Test
    void fetchAllReturnsTheStoredTree() {
        GraphServiceImpl graphService = persisted("jobs_fetch_all");

        Graph<GraphNode, GraphEdge> fetched = graphService.fetchAll(new GraphQueryRequest<>()).getGraph();

        GraphNode a = only(fetched.getRoot().getChildren());
        assertEquals("A", a.getId());
        assertEquals("user", a.getProperties().get("type"));
        GraphNode b = a.getChildren().get("e1");
        assertEquals("B", b.getId());
        assertEquals("C", b.getChildren().get("e2").getId());
        assertEquals("g2", fetched.getEdges().get("e2").getProperties().get("geid"));
        assertEquals(2, fetched.getEdges().size());
    }

    /**
     * An empty property name reports failure rather than creating an index.
     */
    @Test
    void createIndexMakesTheIndexAndRefusesAnEmptyProperty() {
        GraphServiceImpl graphService = persisted("jobs_index");
        GraphQueryRequest<GraphNode, GraphEdge> indexRequest = new GraphQueryRequest<>();

        indexRequest.setPropertyToIndex("age");
        assertTrue(graphService.createIndex(indexRequest).isIndexingSuccessful());
        indexRequest.setPropertyToIndex("");
        assertFalse(graphService.createIndex(indexRequest).isIndexingSuccessful());

        // the index exists already, so creating it again creates none
        assertEquals(0, graphService.getApi().query("jobs_index", "CREATE INDEX ON :ZalmerioGraphNode(age)").getStatistics().indicesAdded());
    }

    @Test
    void deleteRemovesTheMatchingNodeWithItsEdges() {
        GraphServiceImpl graphService = persisted("jobs_delete");

        graphService.delete(node("C", "cat", 50));

        Graph<GraphNode, GraphEdge> fetched = graphService.fetchAll(new GraphQueryRequest<>()).getGraph();
        assertEquals(List.of("A", "B"), List.copyOf(CommonGraphUtil.getNodeIdsToNodes(fetched).keySet()));
        assertEquals(List.of("e1"), List.copyOf(fetched.getEdges().keySet()));
    }
}

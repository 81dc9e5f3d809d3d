/*
 * Checks the rules the jobs of GraphServiceImpl rest on, each test on its own graph name against
 * the server from StandInServer and most of them starting from the sample chain of GraphJobsTest.
 * The tests cover how persist matches edges by geid, that a persist which reached no server leaves
 * nothing behind, how a not-equal filter is written, counting aggregates, hidden nodes with a path
 * property, edges missing from the criterion's edge map, cycles in fetchAll and delete by id.
 */
package com.zalmerio.redisgraph;

import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_HOST;
import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_PORT;
import static com.zalmerio.redisgraph.GraphJobsTest.count;
import static com.zalmerio.redisgraph.GraphJobsTest.edge;
import static com.zalmerio.redisgraph.GraphJobsTest.node;
import static com.zalmerio.redisgraph.GraphJobsTest.persisted;
import static com.zalmerio.redisgraph.GraphJobsTest.request;
import static com.zalmerio.redisgraph.GraphJobsTest.sampleGraph;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerio.graph.enums.CacheType;
import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.CommitResults;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.comms.GraphCacheRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.infrastructure.util.ConnectionPoolFactory;
import com.zalmerio.redisgraph.service.impl.FunctionBasedFetchingServiceImpl;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the graph jobs rest on: creating or updating edges, the not-equal rewrite and the
 * fetch options.
 */
class GraphRulesTest {

    @BeforeAll
    static void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * Counts every r edge from A to B, whatever its geid.
     */
    private static final String EDGES_A_TO_B = "MATCH (a {id:'A'})-[e:r]->(b {id:'B'}) RETURN count(e)";

    /**
     * The g9 edge joins the g1 edge between A and B as a second edge because its geid differs. A
     * new service on the same graph name, with the PERSIST cache cleared, then persists the sample
     * again, and the counts match a fresh store: one A to B edge with cnt 2, so neither the g9
     * edge nor the earlier cnt is kept.
     */
    @Test
    void edgesAreCreatedPerGeidAndRecreatedAfterTheGraphAndCacheAreCleared() {
        GraphServiceImpl graphService = persisted("rules_edges");
        ZalmerioGraph otherGeid = new ZalmerioGraph();
        ZalmerioGraphNode a = node("A", "user", 30);
        otherGeid.getRoot().addChild("rootToA", a);
        a.addChild("e9", node("B", "host", 40));
        otherGeid.addEdge(edge("e9", "g9", 3));

        graphService.persist(request(otherGeid));
        assertEquals(2, count(graphService, EDGES_A_TO_B));

        GraphServiceImpl cleared = new GraphServiceImpl("rules_edges", DEFAULT_HOST, DEFAULT_PORT, true);
        GraphCacheRequest cacheRequest = new GraphCacheRequest();
        cacheRequest.setCacheTypes(List.of(CacheType.PERSIST));
        cleared.clearCache(cacheRequest);
        cleared.persist(request(sampleGraph()));

        assertEquals(1, count(cleared, EDGES_A_TO_B));
        assertEquals(2, count(cleared, "MATCH (a {id:'A'})-[e:r]->(b {id:'B'}) RETURN e.cnt"));
    }

    @Test
    void aPersistThatReachedNoServerLeavesTheNextOneWhole() throws Exception {
        // Binding port 0 takes a free port, and closing the socket at once leaves that port with
        // nothing listening on it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The persist must report ERROR with no processed ids when it cannot reach a server.
        CommitResults failed = new GraphServiceImpl("rules_unreachable", DEFAULT_HOST, closedPort, false).persist(request(sampleGraph())).getCommitResults();
        assertEquals(CommitResults.Status.ERROR, failed.getStatus());
        assertTrue(failed.getProcessedIds().isEmpty(), failed.toString());
        // The shared pool factory keeps one pool per host and port, so the pool made for the
        // closed port is dropped here to keep it out of later tests.
        ConnectionPoolFactory.getInstance().getHostAndPortVsPool().remove(HostAndPort.of(DEFAULT_HOST, closedPort));

        // Persisting the sample under the same graph name on the live server then stores all three
        // nodes and both edges, so the failed call left nothing that cuts the next one short.
        GraphServiceImpl graphService = persisted("rules_unreachable");

        assertEquals(3, count(graphService, "MATCH (n:ZalmerioGraphNode) RETURN count(n)"));
        assertEquals(2, count(graphService, "MATCH (a)-[e:r]->(b) RETURN count(e)"));
    }

    /**
     * The query text is printed to standard output, so it is captured to check that not-equal is
     * written as != and not as <>. Filtering out age 40 leaves A (30) and C (50).
     */
    @Test
    void notEqualsIsWrittenForRedisGraphAndFiltersOut() {
        GraphServiceImpl graphService = persisted("rules_not_equals");
        ZalmerioGraph criterion = new ZalmerioGraph();
        criterion.getRoot().addChild("rootToN", CommonGraphUtil.getFilterNode("n", "age", GraphFilterFuncName.NOT_EQUALS, 40));
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        Graph<GraphNode, GraphEdge> fetched;
        // The finally block restores the console even when fetch throws, so later tests print
        // normally.
        System.setOut(new PrintStream(printed, true));
        try {
            fetched = graphService.fetch(request(criterion)).getGraph();
        } finally {
            System.setOut(console);
        }

        assertTrue(printed.toString().contains("(n.age != 40)"), printed.toString());
        assertFalse(printed.toString().contains("(n.age <> 40)"));
        assertEquals(Set.of("A", "C"), CommonGraphUtil.getNodeIdsToNodes(fetched).keySet());
    }

    /**
     * Counting host nodes finds only B, so count is 1. The second criterion asks for SUM and COUNT
     * and names age for the sum: 30 + 40 + 50 = 120 over three nodes, and these two are the node's
     * only properties. Setting overrideCount leaves the host count at 1.
     */
    @Test
    void aggregatesAndOverrideCountCountTheMatches() {
        GraphServiceImpl graphService = persisted("rules_aggregates");
        ZalmerioGraph counted = new ZalmerioGraph();
        ZalmerioGraphNode hosts = new ZalmerioGraphNode("n", "host");
        hosts.addProperty("aggregate", List.of(GraphFilterFuncName.COUNT));
        counted.getRoot().addChild("rootToN", hosts);
        ZalmerioGraph summed = new ZalmerioGraph();
        ZalmerioGraphNode ages = new ZalmerioGraphNode("n", "aggregate", List.of(GraphFilterFuncName.SUM, GraphFilterFuncName.COUNT));
        ages.addProperty("sum", List.of("age"));
        summed.getRoot().addChild("rootToN", ages);

        assertEquals(1, GraphJobsTest.only(graphService.fetch(request(counted)).getGraph().getRoot().getChildren()).getProperties().get("count"));
        assertEquals(Map.of("count", 3, "sum", 120), GraphJobsTest.only(graphService.fetch(request(summed)).getGraph().getRoot().getChildren()).getProperties());
        var overridden = request(counted);
        overridden.setOverrideCount(true);
        assertEquals(1, GraphJobsTest.only(graphService.fetch(overridden).getGraph().getRoot().getChildren()).getProperties().get("count"));
    }

    /**
     * The second persist adds A -e3-> D -e4-> C, with g3 as the geid of both edges. With geid as
     * the path property, a chain must keep one geid along its edges: A-e1-B-e2-C fails (g1 then
     * g2) while A-e3-D-e4-C passes. The first node is marked not to be returned, so D takes its
     * place under the root, with C below it by e4.
     */
    @Test
    void hiddenNodesAndPathPropertyShapeTheResult() {
        GraphServiceImpl graphService = persisted("rules_path");
        ZalmerioGraph sameGeid = new ZalmerioGraph();
        ZalmerioGraphNode a = node("A", "user", 30);
        sameGeid.getRoot().addChild("rootToA", a);
        ZalmerioGraphNode d = node("D", "host", 60);
        a.addChild("e3", d);
        d.addChild("e4", node("C", "cat", 50));
        sameGeid.addEdge(edge("e3", "g3", 1));
        sameGeid.addEdge(edge("e4", "g3", 1));
        graphService.persist(request(sameGeid));

        ZalmerioGraph criterion = new ZalmerioGraph();
        ZalmerioGraphNode first = new ZalmerioGraphNode("first");
        CommonGraphUtil.markAsDontReturn(first);
        criterion.getRoot().addChild("rootToFirst", first);
        ZalmerioGraphNode middle = new ZalmerioGraphNode("middle");
        first.addChild("q1", middle);
        middle.addChild("q2", new ZalmerioGraphNode("last"));
        criterion.addEdge(new ZalmerioGraphEdge("q1"));
        criterion.addEdge(new ZalmerioGraphEdge("q2"));
        var byGeid = request(criterion);
        byGeid.setPropertyToFilterAsPath("geid");

        Graph<GraphNode, GraphEdge> fetched = graphService.fetch(byGeid).getGraph();

        GraphNode middleNode = GraphJobsTest.only(fetched.getRoot().getChildren());
        assertEquals("D", middleNode.getId());
        assertEquals(Arrays.asList("e4"), List.copyOf(middleNode.getChildren().keySet()));
        assertEquals("C", middleNode.getChildren().get("e4").getId());
    }

    /**
     * The criterion's link edge is never added to its edge map, yet each fetch still links B to C
     * by the stored e2 and reports e2 as the only edge. The fetch runs twice on one
     * FunctionBasedFetchingServiceImpl to show that the second result matches the first.
     */
    @Test
    void aChainEdgeMissingFromTheEdgeMapLinksItsNodesOnEveryFetch() {
        GraphServiceImpl graphService = persisted("rules_no_edge_entry");
        FunctionBasedFetchingServiceImpl fetchingService = new FunctionBasedFetchingServiceImpl(graphService.getApi(), "rules_no_edge_entry");
        ZalmerioGraph criterion = new ZalmerioGraph();
        GraphNode older = CommonGraphUtil.getFilterNode("older", "age", GraphFilterFuncName.GREATER_THAN, 35);
        criterion.getRoot().addChild("rootToOlder", older);
        older.addChild("link", new ZalmerioGraphNode("next"));

        for (int fetch = 0; fetch < 2; fetch++) {
            Graph<GraphNode, GraphEdge> fetched = fetchingService.fetch(criterion);

            GraphNode b = GraphJobsTest.only(fetched.getRoot().getChildren());
            assertEquals("C", b.getChildren().get("e2").getId());
            assertEquals(Set.of("e2"), fetched.getEdges().keySet());
        }
    }

    /**
     * Adding C -e3-> B closes the loop B to C to B. fetchAll still shows B a second time, under C
     * by e3, but with no children, so the walk does not go round again.
     */
    @Test
    void fetchAllStopsWhereAPathMeetsItsOwnNodeAgain() {
        ZalmerioGraph cycle = sampleGraph();
        GraphNode b = cycle.getRoot().getChildren().get("rootToA").getChildren().get("e1");
        b.getChildren().get("e2").addChild("e3", node("B", "host", 40));
        cycle.addEdge(edge("e3", "g3", 1));
        GraphServiceImpl graphService = new GraphServiceImpl("rules_cycle", DEFAULT_HOST, DEFAULT_PORT, true);
        graphService.persist(request(cycle));

        Graph<GraphNode, GraphEdge> fetched = graphService.fetchAll(new GraphQueryRequest<>()).getGraph();

        GraphNode bAgain = GraphJobsTest.only(fetched.getRoot().getChildren()).getChildren().get("e1").getChildren().get("e2").getChildren().get("e3");
        assertEquals("B", bAgain.getId());
        assertTrue(bAgain.getChildren().isEmpty());
    }

    /**
     * A node given only the id B deletes B alone, leaving A and C.
     */
    @Test
    void deleteByIdLeavesNodesWithOtherIds() {
        GraphServiceImpl graphService = persisted("rules_delete_id");

        graphService.delete(new ZalmerioGraphNode("B"));

        assertEquals(2, count(graphService, "MATCH (n:ZalmerioGraphNode) RETURN count(n)"));
        assertEquals(0, count(graphService, "MATCH (n {id:'B'}) RETURN count(n)"));
    }
}

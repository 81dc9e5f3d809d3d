package com.zalmerio.redisgraph;

import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_HOST;
import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_PORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.redisgraph.infrastructure.util.Util;
import com.zalmerio.redisgraph.playground.AudityNode;
import com.zalmerio.redisgraph.playground.SearchPlayground;
import com.zalmerio.redisgraph.service.impl.FunctionBasedFetchingServiceImpl;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The playground calls that compute a result from their input.
 */
class PlaygroundTest {

    @BeforeAll
    static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    void generateIdJoinsThePropertiesInOrder() {
        AudityNode node = new AudityNode();
        // With no properties the id is the empty string, not null.
        assertEquals("", SearchPlayground.generateId(node));

        node.getProperties().put("user", "alice");
        node.getProperties().put("host", "web01");
        // Each property becomes key:value, and the pairs are joined with commas in the order they
        // were put in.
        assertEquals("user:alice,host:web01", SearchPlayground.generateId(node));
    }

    @Test
    void getNumberOfNodesCountsTheStoredNodes() {
        GraphServiceImpl graphService = new GraphServiceImpl("playground_count", DEFAULT_HOST, DEFAULT_PORT, true);
        // The sample graph from GraphJobsTest is persisted into playground_count, which both
        // counts below read.
        graphService.persist(GraphJobsTest.request(GraphJobsTest.sampleGraph()));

        // The name-based lookup and the service-based count must both report the three nodes the
        // sample graph is expected to hold.
        assertEquals(3, SearchPlayground.getNumberOfNodes("playground_count"));
        assertEquals(3, FunctionBasedFetchingServiceImpl.getNumberOfNodes(graphService));
    }

    @Test
    void loadQueryGraphFromJsonFetchesUsersAndTheirHostsFromTest2() throws Exception {
        // persistToGraph must run first, because loadQueryGraphFromJson queries test2, which would
        // otherwise have nothing to find.
        SearchPlayground.persistToGraph("test2", false);
        SearchPlayground.loadQueryGraphFromJson("test2");

        // the criterion it read from the working folder matches test2's user to host edges
        ZalmerioGraph criterion = (ZalmerioGraph) Util.readFromJson(ZalmerioGraph.class, "src/main/resources/queryGraph.json");
        // A fetch through the service with the same criterion gives a result the test can inspect.
        GraphServiceImpl graphService = new GraphServiceImpl("test2", DEFAULT_HOST, DEFAULT_PORT, false);
        Graph<GraphNode, GraphEdge> fetched = graphService.fetch(GraphJobsTest.request((Graph) criterion)).getGraph();
        // Each child of the root is a user and each of its children a host. The pairs are written
        // as user->host so the set can be compared with literals.
        Set<String> userToHost = fetched.getRoot().getChildren().values().stream()
                .flatMap(user -> user.getChildren().values().stream().map(host -> user.getId() + "->" + host.getId())).collect(Collectors.toSet());
        assertEquals(Set.of("alice->web01", "alice->db01"), userToHost);
    }

    @Test
    void setIntersectionMatchesTheInsertedSets() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // testIntersection reports by printing, so System.out is swapped for a buffer. Autoflush
        // makes each println reach the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            SearchPlayground.testIntersection(true, true, 10, 3);
        } finally {
            // The console is put back in finally, even if the run throws.
            System.setOut(console);
        }

        // A mismatch shows up as 'not equal' in the printout, and the printout is also the failure
        // message.
        assertFalse(printed.toString().contains("not equal"), printed.toString());
        // The sets stay in the store after the run, so their sizes can be read back by name.
        assertEquals(10, SearchPlayground.getSet("s0").size());
        assertEquals(14, SearchPlayground.getSet("s2").size());
    }
}

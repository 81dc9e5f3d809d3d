package com.zalmerio.redisgraph.playground;

import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_HOST;
import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_PORT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.redislabs.redisgraph.ResultSet;
import com.zalmerio.redisgraph.StandInServer;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * PerformanceTesting's run, on the stand-in: the random events it makes are what it writes.
 */
class PerformanceTestingTest {

    @Test
    void mainWritesTheIdsItDrewIntoPerf() throws Exception {
        StandInServer.start();
        PerformanceTesting.main(new String[0]);

        GraphServiceImpl graphService = new GraphServiceImpl("perf", DEFAULT_HOST, DEFAULT_PORT, false);
        // The expected nodes are the union of the source, target and log ids main drew, and
        // duplicates collapse in the set.
        Set<String> nodeIds = new HashSet<>(PerformanceTesting.srcs);
        nodeIds.addAll(PerformanceTesting.trgs);
        nodeIds.addAll(PerformanceTesting.logIds);
        assertEquals(nodeIds, column(graphService, "MATCH (n:ZalmerioGraphNode) RETURN n.id"));
        // Edge ids read back must equal the recorded edges exactly.
        assertEquals(PerformanceTesting.edges, column(graphService, "MATCH (a:ZalmerioGraphNode)-[e:r]->(b:ZalmerioGraphNode) RETURN e.id"));
        // A set of one element: every node reached from an xauser node has the XA_HOST type.
        assertEquals(Set.of(AudityEvent.XA_HOST), column(graphService, "MATCH (a)-[e:r]->(b) WHERE (a.type = 'xauser') RETURN b.type"));
    }

    @Test
    void anEventKeepsItsIdAcrossReads() {
        AudityEvent event = new AudityEvent();

        // Two calls on one event must give the same id.
        assertEquals(event.getGEID(), event.getGEID());
    }

    private static Set<String> column(GraphServiceImpl graphService, String query) {
        Set<String> values = new HashSet<>();
        ResultSet resultSet = graphService.getApi().query("perf", query);
        // Only the first column of each record is kept, and equal values collapse in the set.
        resultSet.forEachRemaining(record -> values.add(record.getValue(0)));
        return values;
    }
}

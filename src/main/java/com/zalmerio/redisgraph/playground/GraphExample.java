/*
 * Runs against the server at DEFAULT_HOST and DEFAULT_PORT, persisting a tree from one user to two
 * hosts, then fetching with a criterion whose edge carries a cnt filter and printing each match.
 */
package com.zalmerio.redisgraph.playground;

import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_HOST;
import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_PORT;

import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;

import java.util.List;

/**
 * The library in short: builds a small graph, persists it, fetches the hosts a user reached more
 * than once and prints them.
 */
public class GraphExample {

	public static void main(String[] args) {
		GraphServiceImpl graphService = new GraphServiceImpl("example", DEFAULT_HOST, DEFAULT_PORT, true);

		// alice -> web01 (3 times) and alice -> db01 (once)
		ZalmerioGraph graph = new ZalmerioGraph();
		ZalmerioGraphNode alice = new ZalmerioGraphNode("alice", "xauser");
		graph.getRoot().addChild("rootToAlice", alice);
		alice.addChild("aliceToWeb01", new ZalmerioGraphNode("web01", "xahost"));
		alice.addChild("aliceToDb01", new ZalmerioGraphNode("db01", "xahost"));
		// The edge id repeats the children-map key aliceToWeb01, which pairs these edge properties
		// with the alice-to-web01 link.
		ZalmerioGraphEdge toWeb01 = new ZalmerioGraphEdge("aliceToWeb01", "geid", "login");
		// Only this edge holds cnt, with the value 3, which is greater than the 1 in the filter
		// below; aliceToDb01 gets no cnt.
		toWeb01.addProperty("cnt", 3);
		graph.addEdge(toWeb01);
		graph.addEdge(new ZalmerioGraphEdge("aliceToDb01", "geid", "login"));
		GraphQueryRequest<GraphNode, GraphEdge> persistRequest = new GraphQueryRequest<>();
		persistRequest.setGraph(graph);
		// Prints the CommitResults text: status, error message, processed ids and call count.
		System.out.println("persisted: " + graphService.persist(persistRequest).getCommitResults());

		// criterion: a user -[cnt > 1]-> a host
		ZalmerioGraph criterion = new ZalmerioGraph();
		ZalmerioGraphNode user = new ZalmerioGraphNode("user", "xauser");
		criterion.getRoot().addChild("rootToUser", user);
		user.addChild("reached", new ZalmerioGraphNode("host", "xahost"));
		// The cnt property holds a list with one GreaterThan filter whose single parameter is 1.
		criterion.addEdge(new ZalmerioGraphEdge("reached", "cnt", List.of(new GraphEntityFilter<>(GraphFilterFuncName.GREATER_THAN, List.of(1)))));
		GraphQueryRequest<GraphNode, GraphEdge> fetchRequest = new GraphQueryRequest<>();
		fetchRequest.setGraph(criterion);

		// Walks the returned tree two levels down, from root to users to hosts, printing one line
		// per user-host pair in the form user -[edgeId]-> host.
		graphService.fetch(fetchRequest).getGraph().getRoot().getChildren().values().forEach(fetchedUser ->
				fetchedUser.getChildren().forEach((edgeId, host) ->
						System.out.println(fetchedUser.getId() + " -[" + edgeId + "]-> " + host.getId())));
	}
}

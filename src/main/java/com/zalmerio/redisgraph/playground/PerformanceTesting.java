/*
 * Generates random audit-style events, turns them into a ZalmerioGraph, and times writing that
 * graph to a Redis graph through GraphServiceImpl. It then prints per-step and total timings and
 * the ids it drew. Each iteration creates the events, converts them so that repeated node ids
 * merge into one node, persists the graph and sleeps. After the first iteration it adds an index
 * on node id through redis-cli. Random ids come from static sets that every iteration shares, so
 * later events can reuse earlier ids. The same sets feed the closing statistics.
 */
package com.zalmerio.redisgraph.playground;

import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.event.GraphEvent;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.util.Util;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;
import com.zalmerio.redisgraph.service.impl.PersistenceServiceImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import static com.zalmerio.graph.utils.CommonGraphUtil.debugPrint;

public class PerformanceTesting {
	
	private static int MAX_NUM_OF_WRITES_TO_DB = 1;
	private static int NUM_OF_EVENTS = 13;
	private static int NUM_OF_TIMES_TO_WRITE_ONE_GRAPH = 1;
	/**
	 * A percentage drawn in 0..99 reuses an existing id when it is at most this value, so 30 gives
	 * 31 chances in 100.
	 */
	public static final int PERCENT_OF_DUPLICATES = 30;
	private static int TIME_TO_SLEEP = 50;
	/**
	 * With one write this is 10 * 100 * 1 * 1 = 1000, so random numbers fall in 0..999; the floor
	 * of 5 applies only when the product is below 5.
	 */
	public static final int RAND_BOUND = Math.max(5,  10 * 100 * MAX_NUM_OF_WRITES_TO_DB * MAX_NUM_OF_WRITES_TO_DB);
	
	/**
	 * Sums MAX_NUM_OF_WRITES_TO_DB terms that start at NUM_OF_EVENTS and grow by 20 each; with the
	 * values above, (1 * (26 + 0)) / 2 = 13.
	 */
	public static int totalNumOfEvents = (MAX_NUM_OF_WRITES_TO_DB * (2 * NUM_OF_EVENTS + (MAX_NUM_OF_WRITES_TO_DB - 1)*20))/2;

	public static boolean DEBUG_PRINT = true;
	
	public static String FILE_NAME = "C:\\Users\\demo.user\\Desktop\\All\\Graph\\xpologGraph";

	public static void main(String[] args) {

		createBigRandomGraph("perf");

	}

	/**
	 * Repeats the write loop of createBigRandomGraph without timing or indexing, then fetches the
	 * whole graph through a service built with clear set to false.
	 */
	private static void barsTest(String graphName, int graphSize) {
		for (int i = 0; i < MAX_NUM_OF_WRITES_TO_DB; i++) {
			List<GraphEvent> randomAudityEvents = createRandomAudityEvents();
			Graph<GraphNode, GraphEdge> graph = convertAudityEventsToGraph(randomAudityEvents);
			for (int j = 0; j < NUM_OF_TIMES_TO_WRITE_ONE_GRAPH; j++) {
				writeToRedisAndIndex(graph, randomAudityEvents, graphName, j + i <= 0 );
			}
			GraphService<GraphNode, GraphEdge> graphService = new GraphServiceImpl(graphName, ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT, false);
			GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
			graphQueryRequest.setActualGraphName(graphName);
			
			graphService.fetchAll(graphQueryRequest);
		}
	}

	public static void createBigRandomGraph(String graphName) {
		// Prints the expected sizes: 13 * 1 * 4 = 52, then totalNumOfEvents, which is 13.
		System.err.println(NUM_OF_EVENTS * MAX_NUM_OF_WRITES_TO_DB * 4);
		System.err.println(totalNumOfEvents);
		long totalTime = System.currentTimeMillis();
		long stepStart = 0;
		float createRandomEvents = 0;
		float convertToGraph = 0;
		for (int i = 0; i < MAX_NUM_OF_WRITES_TO_DB; i++) {
			debugPrint("---------------------\niteration number " + (i+1));
			stepStart = System.currentTimeMillis();
			
			List<GraphEvent> randomAudityEvents = createRandomAudityEvents();
			// printTime returns the duration of the step, and that value is summed per step across
			// all iterations.
			createRandomEvents += CommonGraphUtil.printTime("create random events", stepStart);
			stepStart = System.currentTimeMillis();
			Graph<GraphNode, GraphEdge> graph = convertAudityEventsToGraph(randomAudityEvents);
			convertToGraph += CommonGraphUtil.printTime("convert events to graph", stepStart);
			for (int j = 0; j < NUM_OF_TIMES_TO_WRITE_ONE_GRAPH; j++) {
				// j + i <= 0 holds only for i = 0 and j = 0, so only the very first write of the
				// run passes clear as true.
				writeToRedisAndIndex(graph, randomAudityEvents, graphName, j + i <= 0);
			}
			// index is created only after the first write
			if (i <= 0) {
				createIndexUsingCMD(graphName);
			}
		}
		// The escape codes turn the line red and then reset the colour; redisTotalTime is the
		// total that PersistenceServiceImpl gathers across writes.
		debugPrint("\u001b[31m"
				+ "\nTOTAL TIME TO create random events = " 
							+ createRandomEvents 
							+ ", convert events to graph = " + convertToGraph
							+ ", actual Redis time to write = " + PersistenceServiceImpl.redisTotalTime.get()
						+ "\u001b[0m");
		CommonGraphUtil.printTime("total time running", totalTime);
		// Passing null prints only the id sets and skips the node and edge counts.
		printStatistics(null);
	}
		
		
	public static void createIndexUsingCMD(String graphName) {
		Runtime runtime = Runtime.getRuntime();
		try {
			// Each argument is passed whole, so the query reaches redis-cli as one argument.
			Process p = runtime.exec(new String[] {"redis-cli", "-h", ZalmerioGraphConsts.DEFAULT_HOST, "-p", String.valueOf(ZalmerioGraphConsts.DEFAULT_PORT),
					"GRAPH.QUERY", graphName, "CREATE INDEX ON :ZalmerioGraphNode(id)"});
			// Reads stdout to its end, then stderr, and joins lines with no separator; waitFor
			// runs only after both streams are drained.
			BufferedReader outReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			StringBuilder out = new StringBuilder();
			StringBuilder err = new StringBuilder();
			String line;
			while ((line = outReader.readLine()) != null) {
				out.append(line);
			}
			while ((line = errReader.readLine()) != null) {
				err.append(line);
			}
			outReader.close();
			errReader.close();
			p.waitFor();
			debugPrint("\u001b[34m" + "Indexing:" + "\nout:" + out.toString() + "\nerr:" + err.toString() + "\u001b[0m");
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new GraphServiceImpl for each write, persists the graph and then pauses; it creates
	 * no index itself.
	 */
	private static void writeToRedisAndIndex(Graph<GraphNode, GraphEdge> zalmerioGraph, 
					List<GraphEvent> audityEvents, String graphName, boolean clear) {
		long time = System.currentTimeMillis();
		GraphService<GraphNode, GraphEdge> graphService = new GraphServiceImpl(graphName, ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT, clear);
		GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
		graphQueryRequest.setActualGraphName(graphName);
		graphQueryRequest.setGraph(zalmerioGraph);
		try {
			// The timer restarts here so that the measured span covers persist alone and not the
			// building of the service.
			time = System.currentTimeMillis();
			graphService.persist(graphQueryRequest);
			time = System.currentTimeMillis() - time;
			debugPrint("time to persist " + (time/1000.0f));

			// For example, a 120 ms persist waits 120 ms, and a 20 ms persist waits the 50 ms
			// minimum.
			sleep(time);
		} catch (Exception e) {
			System.err.println("NUM_OF_EVENTS = " + NUM_OF_EVENTS);
			Util.printPoolCurrentUsage(e);
		}
	}

	// waits at least TIME_TO_SLEEP millis, or as long as the last write took
	private static void sleep(long time) {
		try {
			long timeToWait = Math.max(TIME_TO_SLEEP, time);
			debugPrint("\u001b[35m" + "waiting " + timeToWait + " milliseconds" + "\u001b[0m");
			Thread.sleep(timeToWait);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds NUM_OF_EVENTS events, each with three nodes and two edges; 13 events give 39 node
	 * entries and 26 edges.
	 */
	private static List<GraphEvent> createRandomAudityEvents() {
		List<GraphEvent> audityEvents = new ArrayList<>();
		// With unique false, clearSets does nothing and times may repeat, so the shared sets keep
		// growing over all iterations.
		boolean unique = false;
		clearSets(unique);
		for (int i = 0; i < NUM_OF_EVENTS; i++) {
			AudityEvent audityEvent = new AudityEvent();
			// the event's id is the geid of all its edges
			String geid = audityEvent.getGEID();
			// One Long in 0..RAND_BOUND-1, stored on both edges of this event.
			Long time = getNextRand(times, null, unique);
			// a user reaches a host under a category: src -> trg -> logId
			String[] ids = {createRandomIdentifier(srcs, "_src"), createRandomIdentifier(trgs, "_trg"), createRandomIdentifier(logIds, "_logId")};
			String[] nodeTypes = {AudityEvent.XA_USER, AudityEvent.XA_HOST, AudityEvent.XA_CATEGORY};
			List<AudityNode> audityNodes = new ArrayList<>();
			List<AudityEdge> audityEdges = new ArrayList<>();
			for (int n = 0; n < ids.length; n++) {
				AudityNode audityNode = new AudityNode();
				audityNode.getProperties().put("id", ids[n]);
				audityNode.getProperties().put("type", nodeTypes[n]);
				audityNodes.add(audityNode);
				// edge n - 1 joins node n - 1 to node n
				if (n > 0) {
					AudityEdge audityEdge = new AudityEdge();
					// Edge ids are drawn unique against the edges set, e.g. "edge_417";
					// getNextRand redraws until it finds an unseen id.
					audityEdge.getProperties().put("id", getNextRand(edges, "edge_", true));
					audityEdge.getProperties().put("geid", geid);
					audityEdge.getProperties().put("time", time);
					audityEdges.add(audityEdge);
				}
			}
			audityEvent.setNodes(audityNodes);
			audityEvent.setEdges(audityEdges);
			audityEvents.add(audityEvent);
		}
		return audityEvents;
	}

	/**
	 * Each event's first node hangs under the root and each of its edges joins a node to the next.
	 * A node id drawn again is one graph node, which gathers the children of every event it is in.
	 */
	private static Graph<GraphNode, GraphEdge> convertAudityEventsToGraph(List<GraphEvent> audityEvents) {
		ZalmerioGraph zalmerioGraph = new ZalmerioGraph();
		Map<String, GraphNode> graphNodes = new HashMap<>();
		for (GraphEvent<AudityNode, AudityEdge> audityEvent : audityEvents) {
			GraphNode parent = zalmerioGraph.getRoot();
			for (int n = 0; n < audityEvent.getNodes().size(); n++) {
				Map<String, Object> nodeProperties = audityEvent.getNodes().get(n).getProperties();
				// The first event that draws an id creates its node with that event's type; later
				// events that draw the same id get the same node object.
				GraphNode node = graphNodes.computeIfAbsent((String) nodeProperties.get("id"), id -> new ZalmerioGraphNode(id, "type", nodeProperties.get("type")));
				// The first node hangs under the root by an id such as "rootToQ7K_src"; only the
				// edges between event nodes are registered through addEdge.
				String edgeId = "rootTo" + node.getId();
				if (n > 0) {
					Map<String, Object> edgeProperties = audityEvent.getEdges().get(n - 1).getProperties();
					edgeId = (String) edgeProperties.get("id");
					ZalmerioGraphEdge edge = new ZalmerioGraphEdge(edgeId, "geid", edgeProperties.get("geid"));
					edge.addProperty("time", edgeProperties.get("time"));
					zalmerioGraph.addEdge(edge);
				}
				parent.addChild(edgeId, node);
				parent = node;
			}
		}
		return zalmerioGraph;
	}


	/**
	 * Shared by every iteration and read back by printStatistics; the LinkedHashSets keep ids in
	 * the order they were drawn.
	 */
	static Set<Long> times = new HashSet<>();
	static Set<String> logIds = new LinkedHashSet<>();
	static Set<String> srcs = new LinkedHashSet<>();
	static Set<String> trgs = new LinkedHashSet<>();
	static Set<String> edges = new LinkedHashSet<>();


	/**
	 * The only caller passes false, so in practice the ids accumulate for the whole run.
	 */
	public static void clearSets(boolean unique) {
		if (unique) {
			times.clear();
			logIds.clear();
			srcs.clear();
			trgs.clear();
			edges.clear();
		}
	}

	static Random rand = new Random();
	private static String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static Map<Integer, String> identifiers = new HashMap<>();
	private static AtomicInteger atomicInteger = new AtomicInteger(0);

	/**
	 * Returns either an id already in the set or a new unique id, which it adds to the set.
	 */
	public static String createRandomIdentifier(Set<String> set, String postfix) {
		StringBuilder builder = new StringBuilder();
		while (builder.toString().length() == 0) {
			// Three to five characters, picked from the 36-character charset.
			int length = rand.nextInt(3) + 3;
			int percentage = rand.nextInt(100);
			// return a duplicate
			if (percentage <= PERCENT_OF_DUPLICATES && !set.isEmpty()) {
				// Copies the set into a list on every duplicate pick and chooses an index
				// uniformly, so each stored id is equally likely.
				String id = new ArrayList<>(set).get(rand.nextInt(Math.max(1, set.size())));
				if (id != null) {
					return id;
				}
			}

			for (int i = 0; i < length; i++) {
				builder.append(charset.charAt(rand.nextInt(charset.length())));
			}

			// For example, "Q7K" plus "_src" gives "Q7K_src".
			builder.append(postfix);
			// On a collision the builder is emptied, so the while loop draws again, and that new
			// draw may take the duplicate branch.
			if (set.contains(builder.toString())) {
				builder = new StringBuilder();
			} else {
				set.add(builder.toString());
			}

		}
		return builder.toString();
	}

	private static List<String> logIdsList = new ArrayList<>();
	private static List<String> srcsList = new ArrayList<String>();
	private static List<String> trgsList = new ArrayList<String>();
	private static final int logIdType = 0;
	private static final int srcType = 1;
	private static final int trgType = 2;

	/**
	 * Fills the three lists from one set of words of length 3, then 4 and so on. The set stops
	 * after holding one word more than asked; for 2 it ends with "AAA", "AAB" and "AAC".
	 */
	public static void fillSets(int numOfUniqueIds) {
		Set<String> set = new HashSet<>();
		int i = 3;
		while (set.size() <= numOfUniqueIds) {
			permute(i, "" , set, numOfUniqueIds);
			i++;
		}
		System.out.println("");
		set.forEach(word -> {
			logIdsList.add(word + " _logIds");
			srcsList.add(word + "_src");
			trgsList.add(word + "_trg");
		});
	}

	/**
	 * Enumerates words of the given length depth-first in charset order and stops descending once
	 * the set has reached numOfUniqueIds.
	 */
	private static void permute(int level, String word, Set<String> set, int numOfUniqueIds) {
		if (level == 0 || set.size() >= numOfUniqueIds) {
			set.add(word);
			return;
		}

		for (int i = 0; i < charset.length() && set.size() <= numOfUniqueIds; i++) {
			permute(level - 1, word + charset.charAt(i), set, numOfUniqueIds);
		}
	}

	/**
	 * fillSets must run first: on an empty list, nextInt(1) gives 0 and get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public static String createRandomIdentifier2(int idType) {
		switch (idType) {
		case logIdType:
			return logIdsList.get(rand.nextInt(Math.max(1, logIdsList.size())));
		case srcType:
			return srcsList.get(rand.nextInt(Math.max(1, srcsList.size())));
		case trgType:
			return trgsList.get(rand.nextInt(Math.max(1, trgsList.size())));
		default:
			return "";
		}
	}

	/**
	 * With a null prefix it returns a Long, otherwise the prefix followed by the number, e.g.
	 * "edge_" + 417. The unchecked casts rely on the set's element type matching that choice. The
	 * result is always added to the set.
	 */
	private static <T> T getNextRand(Set<T> set, String prefix, boolean unique) {
		T res = prefix == null ? (T) Long.valueOf(getRandInt()) : (T) (prefix + String.valueOf(getRandInt()));
		while (set.contains(res) && unique) {
			res = prefix == null ? (T)Long.valueOf(getRandInt()) : (T)(prefix + String.valueOf(getRandInt()));
		}
		set.add(res);
		return res;
	}

	/**
	 * A value in 0..RAND_BOUND-1.
	 */
	private static int getRandInt() {
		return rand.nextInt(RAND_BOUND);
	}

	/**
	 * Natural order: numeric for the Long times and lexical for the string ids.
	 */
	public static Set sortSet(Set set) {
		return new TreeSet(set);
	}

	/**
	 * Orders edge ids by their numeric suffix, so "edge_9" comes before "edge_10", where lexical
	 * order would put "edge_10" first.
	 */
	public static List<String> sortEdgesSet(Set<String> set) {
		List<String> l = new ArrayList<>(set);
		Collections.sort(l, new MyIDComparator());
		return l;
	}

	public static class MyIDComparator implements Comparator<String> {

		/**
		 * Each string needs an "_" followed by an integer; the prefixes are compared first, and
		 * the parsed numbers only break ties.
		 */
		@Override
		public int compare(String o1, String o2) {
			String sep = "_";
			String[] split1 = o1.split(sep);
			String[] split2 = o2.split(sep);
			int diff = split1[0].compareTo(split2[0]);
			if (diff == 0) {
				return Integer.parseInt(split1[1]) - Integer.parseInt(split2[1]);
			}
			return diff;
		}
	}

	// prints the collected ids to check that nodes and edges added to the graph were unique
	private static void printStatistics(Graph<GraphNode, GraphEdge> graph) {
		debugPrint(String.format("times  [%d] : %s", times.size(), sortSet(times)));
		debugPrint(String.format("logIds [%d] : %s", logIds.size(), sortSet(logIds)));
		debugPrint(String.format("srcs   [%d] : %s", srcs.size(), sortSet(srcs)));
		debugPrint(String.format("trgs   [%d] : %s", trgs.size(), sortSet(trgs)));
		debugPrint(String.format("edges  [%d] : %s", edges.size(), sortEdgesSet(edges)));
		// The path used by createBigRandomGraph passes null and stops here.
		if (graph == null) {
			return;
		}
		Set<String> allNodeIds = CommonGraphUtil.getNodeIdsToNodes(graph).keySet();
		Set<String> allEdgeIds = graph.getEdges().keySet();
		debugPrint("number of nodes add: " + allNodeIds.size() + " number of edges " + allEdgeIds.size());
	}
}

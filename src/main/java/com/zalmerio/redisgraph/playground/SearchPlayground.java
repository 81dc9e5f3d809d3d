/*
 * Runs manual experiments against a local Redis server. Some methods load graphs from JSON,
 * persist them, fetch them back through GraphServiceImpl, and write the result to JSON files. One
 * builds an index-creation query and another counts nodes with an aggregate query graph. Others
 * time SINTER over generated Redis sets. Each method opens its own service, RedisGraph client or
 * pooled Jedis connection, so the methods can run in any order; they share only static fields.
 * main runs only the set-intersection timing.
 */
package com.zalmerio.redisgraph.playground;

import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_HOST;
import static com.zalmerio.graph.ZalmerioGraphConsts.DEFAULT_PORT;
import static com.zalmerio.redisgraph.infrastructure.index.IndexBuilder.on;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redislabs.redisgraph.impl.api.RedisGraph;
import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.CommitResults;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.QZalmerioGraphNode;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.query.Query;
import com.zalmerio.redisgraph.infrastructure.util.ConnectionPoolFactory;
import com.zalmerio.redisgraph.infrastructure.util.Util;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;
import com.zalmerio.redisgraph.service.impl.PersistenceServiceImpl;
import com.zalmerio.redisgraph.service.impl.SimpleFetchingServiceImpl;

import iot.jcypher.query.api.index.IndexTerminal;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class SearchPlayground {
	
	private static final Logger logger = Logger.getLogger(SearchPlayground.class);

	/**
	 * Reads /test2.json into a ZalmerioGraph and persists it to "testerGraph". It then fetches the
	 * whole stored graph and logs it pretty-printed. The same JSON is also written to
	 * graph_out.json in the working directory.
	 */
	public static void traverserTest() throws Exception {
		ObjectMapper om = new ObjectMapper();
		InputStream json = SearchPlayground.class.getResourceAsStream("/test2.json");
		
		ZalmerioGraph zalmerioGraph = om.readValue(json, ZalmerioGraph.class);
		
		String graphName = "testerGraph";
		GraphService<GraphNode, GraphEdge> graphService = new GraphServiceImpl(graphName, DEFAULT_HOST, DEFAULT_PORT, false);
		
		GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
		graphQueryRequest.setActualGraphName(graphName);
		graphQueryRequest.setGraph(zalmerioGraph);
		// The persist response carries the commit results, which are only logged here.
		CommitResults commitResults = graphService.persist(graphQueryRequest).getCommitResults();
		logger.info("DONE. Persist status: " + commitResults);
		
		// The same request is reused to fetch the whole stored graph with its graph removed,
		// keeping the graph name set above.
		graphQueryRequest.setGraph(null);
		Graph<? extends GraphNode, ? extends GraphEdge> graph = graphService.fetchAll(graphQueryRequest).getGraph();
		String serializedGraph = om.writerWithDefaultPrettyPrinter().writeValueAsString(graph);
		logger.info("Graph result:");
		logger.info(serializedGraph);
		
		// PrintWriter(String) creates the file or truncates an existing one; try-with-resources
		// flushes and closes it even if print fails.
		try (PrintWriter writer = new PrintWriter(System.getProperty("user.dir") + "/graph_out.json")) {
			writer.print(serializedGraph);
		}
		
	}
	
	public static void indexTest() {
		// Builds an index on the id path of the node query type and renders it as a query string;
		// the query is only printed to stderr, never sent to Redis.
		IndexTerminal index = on(QZalmerioGraphNode.zalmerioGraphNode.id);
		String indexQuery = Query.builder().createIndex(index).build();
		System.err.println(indexQuery);
	}

	private static void clear() {
		String graphName = "testerGraph";
		clear(graphName);
	}

	private static void clear(String graphName) {
		// A failed delete, for example when the graph does not exist, is printed and swallowed so
		// callers carry on.
		RedisGraph api = new RedisGraph(DEFAULT_HOST, DEFAULT_PORT);
		try {
			api.deleteGraph(graphName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The JSON resource is named after the graph, so a graph "g" is read from /g.json. Storage
	 * goes straight through PersistenceServiceImpl over the service's RedisGraph api, not through
	 * GraphService.persist. Afterwards the static redisTotalTime counter of PersistenceServiceImpl
	 * is printed.
	 */
	public static void persistToGraph(String graphName, boolean useOld) throws Exception {
		ObjectMapper om = new ObjectMapper();
		InputStream json = SearchPlayground.class.getResourceAsStream("/" + graphName + ".json");
		
		ZalmerioGraph zalmerioGraph = om.readValue(json, ZalmerioGraph.class);
		
		GraphServiceImpl graphService = new GraphServiceImpl(graphName, DEFAULT_HOST, DEFAULT_PORT, true);
		
		PersistenceServiceImpl persistenceService = new PersistenceServiceImpl(graphService.getApi(), graphName);
		persistenceService.persist(zalmerioGraph);
		System.out.println("redis total time = " + PersistenceServiceImpl.redisTotalTime);
		
	}
	
	/**
	 * Parses the graph's JSON resource, builds a GraphServiceImpl, and wraps its api in a
	 * SimpleFetchingServiceImpl, printing the static PersistenceServiceImpl.redisTotalTime counter
	 * along the way.
	 */
	public static void fetchFromGraph(String graphName, boolean useOld) throws Exception {
		ObjectMapper om = new ObjectMapper();
		InputStream json = SearchPlayground.class.getResourceAsStream("/" + graphName + ".json");
		ZalmerioGraph zalmerioGraph = om.readValue(json, ZalmerioGraph.class);
		
		GraphServiceImpl graphService = new GraphServiceImpl(graphName, DEFAULT_HOST, DEFAULT_PORT, false);
		System.out.println("redis total time = " + PersistenceServiceImpl.redisTotalTime);
		SimpleFetchingServiceImpl fetchingService = new SimpleFetchingServiceImpl(graphService.getApi(), graphName);
		System.out.println("finished fetch");
	}
	

	/**
	 * Wraps the varargs into the filter's argument list, e.g. (RANGE, 150, 180) gives arguments
	 * [150, 180].
	 */
	private static <T> GraphEntityFilter<T> createFilterForPropertyName(GraphFilterFuncName funcName, T... args) {
		return new GraphEntityFilter<T>(funcName, Arrays.asList(args));
	}
	
	
	/**
	 * Builds a sample node whose property values are lists of filters rather than plain values.
	 * Filter objects are shared between properties: the EQUALS "b" filter sits under both name and
	 * age, and the age filter also sits under height.
	 */
	private static ZalmerioGraphNode getExampleZalmerioFilterGraphNode() {
		ZalmerioGraphNode node = new ZalmerioGraphNode("nodeId");
		Map<String, Object> allProperties = new HashMap<>();
		allProperties.put("type", "someNodeType");
		
		// name filter
		GraphEntityFilter<String> filterForNameProp1 = createFilterForPropertyName(GraphFilterFuncName.EQUALS, "b");
		// This range passes both bounds as one Pair argument, while the height range below passes
		// them as two separate arguments.
		GraphEntityFilter<Pair> filterForNameProp2 = createFilterForPropertyName(GraphFilterFuncName.RANGE, Pair.of("a", "b"));
		allProperties.put("name", Arrays.asList(filterForNameProp1, filterForNameProp2));
		
		// age filter (no pair)
		GraphEntityFilter<Integer> filterForAgeProp = createFilterForPropertyName(GraphFilterFuncName.LESS_THAN, 40);
		allProperties.put("age", Arrays.asList(filterForAgeProp, filterForNameProp1));
		
		// height filter
		GraphEntityFilter<Integer> filterForHeightProp1 = createFilterForPropertyName(GraphFilterFuncName.RANGE, 150, 180);
		allProperties.put("height", Arrays.asList(filterForAgeProp, filterForHeightProp1));
		
		node.setProperties(allProperties);
		
		return node;
	}
	

	
	/**
	 * Sends a query graph with one node marked aggregate [COUNT] under the root edge "e1" and reads
	 * the count from the single child of the result.
	 */
	public static int getNumberOfNodes(String graphName) {
		// The query graph has a root with one child node reached by edge "e1"; its aggregate
		// property lists COUNT.
		ZalmerioGraph queryGraph = new ZalmerioGraph();
		ZalmerioGraphNode node = new ZalmerioGraphNode("n1");
		node.addProperty("aggregate", Arrays.asList(GraphFilterFuncName.COUNT));
		
		
		queryGraph.getRoot().addChild("e1", node);
		
		GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
		graphQueryRequest.setGraph(queryGraph);
		graphQueryRequest.setActualGraphName(graphName);

		GraphService<GraphNode, GraphEdge> graphService = new GraphServiceImpl(graphName, DEFAULT_HOST, DEFAULT_PORT, false);
		GraphQueryResponse<GraphNode, GraphEdge> response = graphService.fetch(graphQueryRequest);
		Graph<GraphNode, GraphEdge> responseGraph = response.getGraph();
		GraphNode root = responseGraph.getRoot();
		// Only a response whose root has exactly one child is read. The first property key
		// starting with "count" gives the number. Any other shape falls through to 0, so 0 also
		// means no usable result.
		if(root != null) {
			Map<String, GraphNode> children = root.getChildren();
			if(children != null && children.size() == 1) {
				for (GraphNode childNode : children.values()) {
					for (Entry<String, Object> entry : childNode.getProperties().entrySet()) {
						if(entry.getKey().startsWith("count")) {
							// The count is read as text and may carry a fraction, so it is parsed
							// as a double and truncated, e.g. 42 and "42.0" both give 42.
							Double value = Double.parseDouble(String.valueOf(entry.getValue()));
							return value.intValue();
						}
					}
				}
			}
		}
		System.out.println("");
		return 0;
		
	}


	/**
	 * The path is built from the working directory, so this only finds queryGraph.json when run
	 * from the project root. The query graph is then sent to fetch against the named graph.
	 */
	public static void loadQueryGraphFromJson(String graphName) {
		String path = System.getProperty("user.dir") + "/src/main/resources/queryGraph.json";
		ZalmerioGraph queryGraph = (ZalmerioGraph) Util.readFromJson(ZalmerioGraph.class, path);
		
		
		GraphServiceImpl graphService = new GraphServiceImpl(graphName, DEFAULT_HOST, DEFAULT_PORT, false);
		
		
		GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
		graphQueryRequest.setGraph(queryGraph);
		graphQueryRequest.setActualGraphName(graphName);
		
		GraphQueryResponse<GraphNode, GraphEdge> fetchResponse = graphService.fetch(graphQueryRequest);

		Graph<GraphNode, GraphEdge> graph = fetchResponse.getGraph();
		System.out.println("finished");
	}

	/**
	 * Fetches the whole named graph with only the graph name set on the request and writes it to
	 * smallClear.json in the working directory.
	 */
	public static void fetchGraph(String graphName) {
		GraphServiceImpl graphService = new GraphServiceImpl(graphName, DEFAULT_HOST, DEFAULT_PORT, false);
		
		
		GraphQueryRequest<GraphNode, GraphEdge> graphQueryRequest = new GraphQueryRequest<>();
		graphQueryRequest.setActualGraphName(graphName);
		
		GraphQueryResponse<GraphNode, GraphEdge> response = graphService.fetchAll(graphQueryRequest);
		
		Graph<GraphNode, GraphEdge> graph = response.getGraph();
		CommonGraphUtil.writeObjectToJsonFile(graph, System.getProperty("user.dir") + "/" + "smallClear.json", true, false);
		
	}
	
	/**
	 * Persists a new, empty ZalmerioGraph through a PersistenceServiceImpl over a fresh RedisGraph
	 * client.
	 */
	private static void insertOneEvent(String graphName) {
		ZalmerioGraph zalmerioGraph = new ZalmerioGraph();
		
		PersistenceServiceImpl graphPersistenceService = new PersistenceServiceImpl(new RedisGraph(DEFAULT_HOST, DEFAULT_PORT), graphName);

		graphPersistenceService.persist(zalmerioGraph);
	}

	/**
	 * Joins the node's properties as key:value pairs separated by commas, in the map's iteration
	 * order. The trailing comma is then removed, e.g. {a=1, b=2} gives "a:1,b:2". Null or empty
	 * properties give "".
	 */
	public static String generateId(AudityNode audityNode) {
		Map<String, Object> properties = audityNode.getProperties();
		StringBuilder result = new StringBuilder();
		if(properties != null) {
			for (Entry<String, Object> objectEntry : properties.entrySet()) {
				result.append(objectEntry.getKey()).append(":").append(objectEntry.getValue()).append(",");
			}
		}
		
		if(result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}
		
		return result.toString();
	}

	
	static String[] actions = new String[] {"connect", "login", "quit"};
	/**
	 * Prefixes are cycled to build set members in insertSet.
	 */
	private static String[] prefixesForSetIntersectionTest = new String[] {"kjhfds", "fdsafd", "jiofsdfuhsdf", "jlk;jahsdf", "luyhasdhfjluy", "iluksdfojhnsdf", "khjansdfhn", "lkuhasdfkh", "kjhfsdi9snsop", "jlksdjf"};

	/**
	 * Member i is prefixes[i % 10] + i; for example, i = 12 gives "jiofsdfuhsdf12". The numeric
	 * suffix keeps members that share a prefix distinct. Every set built this way is a leading run
	 * of the same sequence, so a smaller set is contained in any larger one.
	 */
	public static Set<String> insertSet(String setName, int setSize) {
		int len = prefixesForSetIntersectionTest.length;
		
		try(Jedis jedis = ConnectionPoolFactory.getInstance().getConnectionPool(HostAndPort.of(DEFAULT_HOST, DEFAULT_PORT)).getResource()) {
			String[] members = IntStream.range(0, setSize).mapToObj(i -> prefixesForSetIntersectionTest[i % len] + i).toArray(String[]::new);
			
			jedis.sadd(setName, members);
			
			// Returns a local copy of the members sent, so callers can compare it with what Redis
			// stored.
			return new HashSet<>(Arrays.asList(members));
		}
	}
	
	/**
	 * Reads back all members of the set with SMEMBERS on a pooled connection that is returned on
	 * close.
	 */
	public static Set<String> getSet(String setName) {
		try(Jedis jedis = ConnectionPoolFactory.getInstance().getConnectionPool(HostAndPort.of(DEFAULT_HOST, DEFAULT_PORT)).getResource()) {
			return jedis.smembers(setName);
		}
	}
	

	/**
	 * Set names are s0 to s(numOfSets-1), and set i gets initialSize + 2i members. Because each
	 * set holds members 0..size-1 of one sequence, the expected intersection is exactly s0. For
	 * example, main's 100000 and 8 give sizes 100000 to 100014 and an intersection of 100000
	 * members.
	 */
	public static void testIntersection(boolean shouldInsert, boolean performCheckOnInit, int initialSize, int numOfSets) {
		String[] setNames = new String[numOfSets];
		for (int i = 0; i < numOfSets; i++) {
			setNames[i] = "s"+ i;
		} 
		
		Set<String> inter = new HashSet<>();
		if(shouldInsert) {
			System.out.println("deleting " + Arrays.toString(setNames));
			try(Jedis jedis = ConnectionPoolFactory.getInstance().getConnectionPool(HostAndPort.of(DEFAULT_HOST, DEFAULT_PORT)).getResource()) {
				// Old keys are deleted first so SADD does not merge with members left from an
				// earlier run.
				jedis.del(setNames);
			}
			System.out.println("inserting sets...");
			for (int i = 0; i < setNames.length; i++) {
				String setName = setNames[i];
				Set<String> origSet = insertSet(setName, initialSize + i * 2);
				if(performCheckOnInit) {
					Set<String> redisSet = getSet(setName);
					if(!origSet.equals(redisSet)) {
						System.out.println(setName + " not equal");
					}
					// The expected intersection is built in Java; the first set seeds it and each
					// later set narrows it with retainAll.
					if(inter.isEmpty()) {
						inter.addAll(origSet);
					} else {
						inter.retainAll(origSet);
					}
				}
			}
		} 
		
		System.out.println("running SINTER");
		// The measured time covers borrowing a connection, the SINTER round trip and transfer of
		// the result, not just server work.
		long start = System.currentTimeMillis();
		Set<String> redisInter;
		try(Jedis jedis = ConnectionPoolFactory.getInstance().getConnectionPool(HostAndPort.of(DEFAULT_HOST, DEFAULT_PORT)).getResource()) {
			redisInter = jedis.sinter(setNames);
		}

		System.out.println("time to run in milli = " + (System.currentTimeMillis() - start));
		// The Java-side intersection is only filled when checks ran during insertion, so the
		// comparison is limited to that case.
		if(performCheckOnInit) {
			if(!inter.equals(redisInter)) {
				System.out.println("inter not equal");
			}
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		// Inserts eight sets of 100000 to 100014 members without per-set checks, then times the
		// intersection.
		testIntersection(true, false, 100_000, 8);
	}

}

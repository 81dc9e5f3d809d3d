/*
 * Static helpers for the graph layer. They render jcypher objects to Cypher text, log JedisPool
 * usage, build graph and meta key names from a name and a time range, convert objects to and from
 * flat string maps through JSON, test ranges for overlap, read JSON files and build a filler WHERE
 * clause. Pool usage lookups by host go through the ConnectionPoolFactory singleton, so asking for
 * usage creates a pool if none exists. Key names share the underscore separator and a per-thread
 * date format.
 */
package com.zalmerio.redisgraph.infrastructure.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.service.helpers.FunctionResolver;

import iot.jcypher.query.JcQuery;
import iot.jcypher.query.api.IClause;
import iot.jcypher.query.api.predicate.Concatenator;
import iot.jcypher.query.values.ValueElement;
import iot.jcypher.query.values.ValueWriter;
import iot.jcypher.query.writer.CypherWriter;
import iot.jcypher.query.writer.Format;
import iot.jcypher.query.writer.WriterContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.util.Pool;

@SuppressWarnings({"SameParameterValue"})
public class Util {

	private static final String META_SEPARATOR = "_";

	protected static Logger log = Logger.getLogger(Util.class);
	private static ObjectMapper objectMapper = new ObjectMapper();
	// When true, printCypherObject also echoes the rendered text to stdout; nothing in this class
	// reassigns it.
	private static boolean print = true;
	// SimpleDateFormat is not thread-safe, so each thread formats with its own.
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy_HH:mm:ss"));

	// Renders a query, value element, clause array or single clause as pretty Cypher in a fresh
	// context. Any other type, including null, matches no branch, and the untouched buffer's text
	// is returned.
	public String printCypherObject(Object cypherObj) {
		WriterContext context = new WriterContext();

		context.cypherFormat = Format.PRETTY_3;

		if (cypherObj instanceof JcQuery) {
			JcQuery query = (JcQuery) cypherObj;
			CypherWriter.toCypherExpression(query, context);
		} else if (cypherObj instanceof ValueElement) {
			ValueElement valueElem = (ValueElement) cypherObj;
			ValueWriter.toValueExpression(valueElem, context, context.buffer);
		} else if (cypherObj instanceof IClause[]) {
			IClause[] iclauses = (IClause[]) cypherObj;
			CypherWriter.toCypherExpression(iclauses, 0, context);
		} else if (cypherObj instanceof IClause) {
			IClause iclause = (IClause) cypherObj;
			CypherWriter.toCypherExpression(iclause, 0, context);
		}

		if (print) {
			System.out.println("");
			System.out.println(context.buffer.toString());
		}

		return context.buffer.toString();
	}

	// The overloads narrow step by step: no arguments means the default host and port, a host and
	// port are resolved through the pool factory, and every path ends in the three-argument Pool
	// version.
	public static String printPoolCurrentUsage() {
		return printPoolCurrentUsage(null);
	}
	public static String printPoolCurrentUsage(Exception e) {
		return printPoolCurrentUsage(ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT, e);
	}

	public static String printPoolCurrentUsage(String host, Integer port) {
		return printPoolCurrentUsage(host, port, null);
	}

	public static String printPoolCurrentUsage(String host, Integer port, Exception e) {
		JedisPool jedisPool = ConnectionPoolFactory.getInstance().getConnectionPool(HostAndPort.of(host, port));
		return printPoolCurrentUsage(jedisPool, e);
	}

	public static String printPoolCurrentUsage(Pool<Jedis> jedisPool, Exception e) {
		return printPoolCurrentUsage(jedisPool, "", e);
	}

	// Builds a one-line usage summary, logs it and returns it. The total is active plus idle, so 3
	// active and 5 idle give total=8. The max and min figures are the configured constants, not
	// values read from the pool.
	public static String printPoolCurrentUsage(Pool<Jedis> jedisPool, String msg, Exception e){
		try{
			int active = jedisPool.getNumActive();
			int idle = jedisPool.getNumIdle();
			int total = active + idle;
			// A non-empty msg is prefixed as "msg = ..., ", while null or empty adds nothing.
			msg = String.format("%sJedisPool: Active=%d, Idle=%d, Waiters=%d, total=%d, meanBorrowWaitTimeMillis=%d, maxTotal=%d, minIdle=%d, maxIdle=%d",
					StringUtils.isEmpty(msg) ? "" : "msg = " + msg + ", ",
					active,
					idle,
					jedisPool.getNumWaiters(),
					total,
					jedisPool.getMeanBorrowWaitTimeMillis(),
					ZalmerioGraphConsts.MAX_TOTAL,
					ZalmerioGraphConsts.MIN_IDLE,
					ZalmerioGraphConsts.MAX_IDLE
			);

			CommonGraphUtil.debugPrint("\033[31m" + msg + "\033[0m");
			if(e != null) {
				e.printStackTrace();
			}
			// This logs at error level on every call, with or without an exception.
			log.error("Jedis error: " + msg, e);
			return msg;
		} catch (Throwable t) {
			String message = "could not get current pool usage";
			log.error(message, t);
			return message;
		}
	}

	private static String wrapWithSeparators(Object str) {
		return META_SEPARATOR + str + META_SEPARATOR;
	}

	private static String getMetaPrefixForCommonGraphName(String commonGraphName){
		return "meta" + wrapWithSeparators(commonGraphName);
	}

	private static String getGraphPrefixForCommonGraphName(String commonGraphName){
		return "graph" + wrapWithSeparators(commonGraphName);
	}

	// The graph prefix ends with a separator and the range starts with one, so name g gives
	// graph_g__<start>-<end>; the meta name follows the same shape with meta.
	public static String getActualGraphNameWithRange(String commonGraphName, TimeRange timeRange) {
		return getGraphPrefixForCommonGraphName(commonGraphName) + wrapRangeWithSeparators(timeRange);
	}

	public static String getMetaNameWithRange(String commonGraphName, TimeRange timeRange) {
		return getMetaPrefixForCommonGraphName(commonGraphName) + wrapRangeWithSeparators(timeRange);
	}

	private static String wrapRangeWithSeparators(TimeRange range) {
		// Each thread uses its own SimpleDateFormat with the pattern dd/MM/yyyy_HH:mm:ss in the
		// JVM default time zone.
		String startStr = sdf.get().format(range.getStartTime());
		String endStr = sdf.get().format(range.getEndTime());
		return META_SEPARATOR + startStr + "-" + endStr;
	}

	// The trailing * matches every meta name built for this graph name, whatever its range,
	// because each one starts with meta_<name>_.
	public static String getMetaPrefixForSearch(String commonGraphName) {
		return getMetaPrefixForCommonGraphName(commonGraphName) + "*";
	}

	// Serialises to JSON, flattens nested keys into forms such as a.b or list[0], and stringifies
	// each value, so a JSON null becomes the text "null". If serialisation fails, the empty map is
	// returned.
	public static Map<String, String> objToFlatMap(Object object) {
		Map<String, String> strToStrFlatMap = new HashMap<>();
		try {
			String objAsJsonStr = objectMapper.writeValueAsString(object);
			Map<String, Object> strToObjFlatMap = JsonFlattener.flattenAsMap(objAsJsonStr);

			for (Map.Entry<String, Object> entry : strToObjFlatMap.entrySet()) {
				String key = entry.getKey();
				Object obj = entry.getValue();
				strToStrFlatMap.put(key, String.valueOf(obj));
			}
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return strToStrFlatMap;
	}

	@SuppressWarnings("ConstantConditions")
	public static <T> T flatMapToObj(Map<String, String> strToStrFlatMap, Class<T> clazz) {
		T result = null;
		try {
			Map<String, Object> strToObjFlatMap = new HashMap<>();
			strToStrFlatMap.forEach((key, str) -> {
				// Only digit-only strings become Long values. "-5", "1.5", "" and digits with a
				// leading zero such as "007" stay strings. Digit strings outside the long range
				// throw NumberFormatException, which the IOException handler does not catch.
				if (StringUtils.isNumeric(str) && !(str.length() > 1 && str.startsWith("0"))) {
					strToObjFlatMap.put(key, Long.parseLong(str));
				} else {
					strToObjFlatMap.put(key, str);
				}
			});
			String mapAsJsonStr = objectMapper.writeValueAsString(strToObjFlatMap);
			// Unflattening rebuilds nesting from the dotted and indexed keys, so a.b becomes
			// {"a":{"b":...}}.
			String unflatten = JsonUnflattener.unflatten(mapAsJsonStr);
			result = objectMapper.readValue(unflatten, clazz);
		} catch (IOException e) {
			e.printStackTrace();
			log.error("Error trying to convert flat map to object of type [" +  clazz +"]", e);
		}
		return result;
	}

	//intersection
//	\section{Intersection}\label{intersection-1}
//	Let \(r_1 = [l_1, u_1], r_2 = [l_2, u_2]\) be two ranges. Then their intersection
//	is given by:


	//Partial:  l_1 < u_2 & l_2 < u_1

//	The intersection is given by \([\max(l_1, l_2), \min(u_1, u_2)]\).



	public static boolean hasOverlap(long start1, long end1, long start2, long end2){
		// The comparison is strict, so ranges that only touch do not overlap: [1,5] and [5,9] give
		// maxStart 5 and minEnd 5, which is false, while [1,6] and [5,9] give true.
		long maxStart = Math.max(start1, start2);
		long minEnd = Math.min(end1, end2);
		return maxStart < minEnd;
	}


//	\section{Containment}\label{containment-1}
//	Let \(r_1 = [l_1, u_1], r_2 = [l_2, u_2]\) be two ranges. Then \(r_1\) contains
//	\(r_2\) is given by: \[l_1 \le l_2 \land u_1 \ge u_2.\]

	public static boolean isRangeContainsRange(long outerStart, long outerEnd, long innerStart, long innerEnd){
		// Both ends are inclusive, so a range contains itself: outer [1,10] contains [1,10] and
		// [2,9] but not [0,5].
		return outerStart <= innerStart && innerEnd <= outerEnd;
	}

	// Any failure, including a missing file or bad JSON, is logged and yields null.
	public static Object readFromJson(Class c, String pathToFile) {
		InputStream fi = null;
		try {
			// If the file is missing, fi stays null; readValue then throws, and that throw is
			// caught below.
			fi = new FileInputStream(pathToFile);

		} catch (FileNotFoundException e) {
			log.error("could not find " + pathToFile, e);
		}

		Object result = null;
		try {
			result = objectMapper.readValue(fi, c);
		} catch (Throwable e) {
			log.error("could not read " + c.getSimpleName() + " from " + pathToFile, e);
		} finally {
			// Close errors, including those on a null stream, are ignored so they cannot replace
			// the result.
			try {
				fi.close();
			} catch (Throwable e) {
			}
		}
		return result;
	}

	// Builds a WHERE clause on the node's id property with a single NOT_EQUALS filter against one
	// fixed literal, so it rejects only nodes whose id equals that literal.
	public static Concatenator getDummyWhereClause(NodeDefinition firstNodeAlias) {
		log.debug("getting dummy where clause");
		List<GraphEntityFilter<String>> filtersForPropertyName =
				Collections.singletonList(
										new GraphEntityFilter(
										GraphFilterFuncName.NOT_EQUALS, Collections.singletonList("qpwoeirutyhgjf")
										)
				);

		Map<String, Object> dummyPropertiesForIndexing = CommonGraphUtil.getMapWithProperty("id", filtersForPropertyName);
		// The filter map goes through FunctionResolver with null as the third argument, the same
		// way as real property filters.
		return FunctionResolver.resolveWhereClause(firstNodeAlias, dummyPropertiesForIndexing, null);
	}
}

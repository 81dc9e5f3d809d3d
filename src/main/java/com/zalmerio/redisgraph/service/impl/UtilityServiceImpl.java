/*
 * Works with the Redis server behind a shared Jedis pool. It finds graph meta hashes by common
 * graph name and filters them by time range, deletes a graph together with its meta, parses INFO
 * output into nested maps, and triggers SAVE or BGSAVE. Every method borrows a connection in
 * try-with-resources, so the connection goes back to the pool when the method ends. Meta hashes
 * are found with KEYS on a pattern from Util.getMetaPrefixForSearch and read with HGETALL.
 * Util.flatMapToObj turns them into RedisGraphMeta, though the time fields are first read straight
 * from the flat hash.
 */
package com.zalmerio.redisgraph.service.impl;

import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.pojos.HostAndPort;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.redisgraph.infrastructure.util.ConnectionPoolFactory;
import com.zalmerio.redisgraph.infrastructure.util.Util;
import com.zalmerio.redisgraph.meta.RedisGraphMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class UtilityServiceImpl {
    private static Logger log = Logger.getLogger(UtilityServiceImpl.class);

    /**
     * Orders by start time ascending and, for equal starts, by end time descending, so the wider
     * range comes first. Example: comparing (10,50) with (10,30), the starts are equal and
     * -1*compare(50,30) gives -1, so (10,50) sorts first. Ranges with equal start and end compare
     * as 0, so a TreeMap using this comparator keeps only one of them.
     */
    public static final Comparator<TimeRange> TIME_RANGE_COMPARATOR =
            (timeRange1, timeRange2) -> {
                int res = Long.compare(timeRange1.getStartTime(), timeRange2.getStartTime());
                if (res == 0) {
                    res = -1 * Long.compare(timeRange1.getEndTime(), timeRange2.getEndTime());
                }
                return res;
            };

    /**
     * Names of the fields in the flat meta hash that hold the meta's time range as decimal
     * strings, parsed with Long.parseLong.
     */
    private static final String TIME_RANGE_PREFIX = "timeRange.";
    private static final String START_TIME_FIELD_NAME = TIME_RANGE_PREFIX + "startTime";
    private static final String END_TIME_FIELD_NAME = TIME_RANGE_PREFIX + "endTime";

    /**
     * Matches both LF and CRLF line ends in INFO replies.
     */
    private static final Pattern lineBreakPattern = Pattern.compile("\\r?\\n");

    /**
     * Replies that save compares, ignoring case, to tell success from failure.
     */
    private final String REDIS_OK_RESPONSE = "OK";
    private final String BG_SAVE_STARTED = "Background saving started";

    private final JedisPool jedisPool;

    public UtilityServiceImpl(HostAndPort hostAndPort) {
        // A missing host or port is only logged; the pool is still requested from the shared
        // ConnectionPoolFactory instance.
        if (hostAndPort.getHost() == null) {
            log.error("No host provided");
        }
        if (hostAndPort.getPort() == null) {
            log.error("No port provided");
        }
        this.jedisPool = ConnectionPoolFactory.getInstance().getConnectionPool(hostAndPort);
    }

    /**
     * Returns every meta whose range overlaps the requested one as judged by Util.hasOverlap, in
     * an unordered HashMap keyed by the meta's range.
     */
    public Map<TimeRange, GraphMeta> getMetasForRangeOld(String commonGraphName, long startTime, long endTime) {
        Map<TimeRange, GraphMeta> graphMetas = new HashMap<>();
        try (Jedis jedis = jedisPool.getResource()) {
            String metaSearchIdx = Util.getMetaPrefixForSearch(commonGraphName);
            Set<String> metaKeys = jedis.keys(metaSearchIdx);
            for (String metaKey : metaKeys) {
                try {
                    Map<String, String> strToStrFlatMap = jedis.hgetAll(metaKey);

                    final String graphStartTimeStr = strToStrFlatMap.get(START_TIME_FIELD_NAME);
                    final String graphEndTimeStr = strToStrFlatMap.get(END_TIME_FIELD_NAME);
                    // Hashes lacking either time field are skipped silently. A non-numeric value
                    // throws NumberFormatException, which the inner catch logs before moving to
                    // the next key.
                    if (graphStartTimeStr != null && graphEndTimeStr != null) {
                        final long graphStartTime = Long.parseLong(graphStartTimeStr);
                        final long graphEndTime = Long.parseLong(graphEndTimeStr);

                        if (Util.hasOverlap(startTime, endTime, graphStartTime, graphEndTime)) {
                            RedisGraphMeta redisGraphMeta = Util.flatMapToObj(strToStrFlatMap, RedisGraphMeta.class);
                            graphMetas.put(TimeRange.of(graphStartTime, graphEndTime), redisGraphMeta);
                            System.out.println("added meta to metas return list:" + redisGraphMeta);
                        }
                    }
                } catch (Exception e) {
                    log.error("Error while getting meta from " + metaKey, e);
                    Util.printPoolCurrentUsage(jedisPool, e);
                }
            }
        } catch (Exception e) {
            // Reached when borrowing a connection or running KEYS fails; the method then returns
            // whatever metas it gathered, possibly none.
            log.error("Error with Jedis client", e);
            Util.printPoolCurrentUsage(jedisPool, e);
        }
        return graphMetas;
    }

    /**
     * Results are sorted by TIME_RANGE_COMPARATOR. A meta is kept only when
     * Util.isRangeContainsRange holds with the requested range as the first pair and the meta's
     * range as the second.
     */
    public Map<TimeRange, GraphMeta> getMetasForRange(String commonGraphName, long startTime, long endTime) {
        TreeMap<TimeRange, GraphMeta> timeRangeToMeta = new TreeMap<>(TIME_RANGE_COMPARATOR);
        try (Jedis jedis = jedisPool.getResource()) {
            String metaSearchIdx = Util.getMetaPrefixForSearch(commonGraphName);
            Set<String> metaKeys = jedis.keys(metaSearchIdx);
            for (String metaKey : metaKeys) {
                try {
                    Map<String, String> strToStrFlatMap = jedis.hgetAll(metaKey);

                    final String graphStartTimeStr = strToStrFlatMap.get(START_TIME_FIELD_NAME);
                    final String graphEndTimeStr = strToStrFlatMap.get(END_TIME_FIELD_NAME);
                    if (graphStartTimeStr != null && graphEndTimeStr != null) {
                        final long graphStartTime = Long.parseLong(graphStartTimeStr);
                        final long graphEndTime = Long.parseLong(graphEndTimeStr);

                        if (Util.isRangeContainsRange(startTime, endTime, graphStartTime, graphEndTime)) {
                            RedisGraphMeta redisGraphMeta = Util.flatMapToObj(strToStrFlatMap, RedisGraphMeta.class);
                            // A meta whose range equals one already stored replaces it, since the
                            // comparator treats the two as the same key.
                            timeRangeToMeta.put(TimeRange.of(graphStartTime, graphEndTime), redisGraphMeta);
                            System.out.println("added meta to metas return list:" + redisGraphMeta);
                        }
                    }
                } catch (Exception e) {
                    log.error("Error while getting meta from " + metaKey, e);
                    Util.printPoolCurrentUsage(jedisPool, e);
                }
            }
        } catch (Exception e) {
            log.error("Error with Jedis client", e);
            Util.printPoolCurrentUsage(jedisPool, e);
        }
        return timeRangeToMeta;
    }

    public void deleteMetaAndGraph(GraphMeta... graphMetas) {
        try (Jedis jedis = jedisPool.getResource()) {
            for (GraphMeta graphMeta : graphMetas) {
                String metaName = Util.getMetaNameWithRange(graphMeta.getCommonGraphName(), graphMeta.getTimeRange());
                String graphName = graphMeta.getActualGraphName();
                // One DEL removes both the graph key and its meta key. Errors are not caught here
                // and reach the caller.
                jedis.del(graphName, metaName);
            }
        }
    }

    /**
     * No time filter and no per-key catch, so any read or conversion failure aborts the whole
     * call.
     */
    public Collection<GraphMeta> getAllMetas(String commonGraphName) {
        try (Jedis jedis = jedisPool.getResource()) {
            String metaSearchIdx = Util.getMetaPrefixForSearch(commonGraphName);
            Set<String> metaKeys = jedis.keys(metaSearchIdx);
            Collection<GraphMeta> allMetas = new ArrayList<>(metaKeys.size());

            for (String metaKey : metaKeys) {
                Map<String, String> strToStrFlatMap = jedis.hgetAll(metaKey);
                RedisGraphMeta redisGraphMeta = Util.flatMapToObj(strToStrFlatMap, RedisGraphMeta.class);
                allMetas.add(redisGraphMeta);
            }
            return allMetas;
        }
    }

    public Map<String, Map<String, String>> getInfo(List<String> sections) {
        // A null or empty list falls back to parsing the full INFO reply.
        if (CollectionUtils.isEmpty(sections))
            return getInfo();
        Map<String, Map<String, String>> allInfo = new HashMap<>();
        try (Jedis jedis = jedisPool.getResource()) {
            sections.forEach(section -> {
                String sectionInfo = jedis.info(section);
                Map<String, String> infoProperties = new HashMap<>();
                String[] lines = lineBreakPattern.split(sectionInfo);
                // the first line is the section header
                for (int i = 1; i < lines.length; i++) {
                    // Only lines that split into exactly two parts are kept, so a line without a
                    // colon, or one whose value itself contains a colon, is dropped.
                    final String[] keyVsVal = lines[i].split(":");
                    if (keyVsVal.length == 2)
                        infoProperties.put(keyVsVal[0], keyVsVal[1]);
                }
                // The result is keyed by the section name as the caller passed it.
                allInfo.put(section, infoProperties);
            });
        }
        return allInfo;
    }

    public Map<String, Map<String, String>> getInfo() {
        Map<String, Map<String, String>> allInfo = new HashMap<>();
        try (Jedis jedis = jedisPool.getResource()) {
            // The full INFO reply is made of "# Name" header lines, each followed by "key:value"
            // lines.
            String sectionInfo = jedis.info();
            String sectionName = null;
            String[] lines = lineBreakPattern.split(sectionInfo);
            Map<String, String> infoPerSection = null;
            for (String line : lines) {
                if (line.startsWith("#")) {
                    // A header such as "# Server" yields the section "Server", and later lines go
                    // into that section's map.
                    sectionName = line.split("#")[1].trim();
                    allInfo.put(sectionName, new HashMap<>());
                    infoPerSection = allInfo.get(sectionName);
                } else if (!line.trim().isEmpty()) {
                    final String[] keyVsVal = line.split(":");
                    // Lines before the first header are dropped because infoPerSection is still
                    // null.
                    if (keyVsVal.length == 2 && infoPerSection != null)
                        infoPerSection.put(keyVsVal[0], keyVsVal[1]);
                }
            }
        }
        return allInfo;
    }

    public String save(boolean saveOnBackground) {
        String saveMsg = "";
        try (Jedis jedis = jedisPool.getResource()) {
            if (saveOnBackground) {
                // BGSAVE counts as success only on its start message and SAVE only on "OK", both
                // compared ignoring case.
                saveMsg = jedis.bgsave();
                if (BG_SAVE_STARTED.equalsIgnoreCase(saveMsg)) {
                    return saveMsg;
                }
            } else {
                saveMsg = jedis.save();
                if (REDIS_OK_RESPONSE.equalsIgnoreCase(saveMsg)) {
                    return saveMsg;
                }
            }
        } catch (Exception e) {
            // The exception's message takes the place of the reply in the error text.
            saveMsg = e.getLocalizedMessage();
        }
        // Example: a BGSAVE reply "X" gives "error, can't save graph on background [X]". The
        // bracketed part is left out when the reply is "OK".
        return "error, can't save graph" + (saveOnBackground ? " on background " : " ") +
                (REDIS_OK_RESPONSE.equalsIgnoreCase(saveMsg) ? "" : "[" + saveMsg + "]");
    }

    public static void main(String[] args) {
    }

    /**
     * Prints the parsed full INFO from the server at the default host and port.
     */
    private static void testInfo() {
        UtilityServiceImpl service = new UtilityServiceImpl(HostAndPort.of(ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT));
        Map<String, Map<String, String>> sections = service.getInfo();
        System.out.println(sections);
    }

    /**
     * Starts a background save on the server at the default host and port and prints the resulting
     * message.
     */
    private static void testSave() {
        UtilityServiceImpl graphUtilityService = new UtilityServiceImpl(HostAndPort.of(ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT));
        String save = graphUtilityService.save(true);
        System.out.println(save);
    }


}

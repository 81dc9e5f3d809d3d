package com.zalmerio.redisgraph;

import static com.zalmerio.redisgraph.MetaJobsTest.FIRST;
import static com.zalmerio.redisgraph.MetaJobsTest.metaRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerio.graph.enums.CacheType;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.redisgraph.infrastructure.util.Util;
import com.zalmerio.redisgraph.meta.RedisGraphMeta;
import com.zalmerio.redisgraph.service.impl.GraphServiceImpl;
import com.zalmerio.redisgraph.service.impl.UtilityServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the meta jobs rest on: range checks, the stored form of a meta, INFO parsing and the
 * order and pruning of ranges.
 */
class MetaRulesTest {

    @BeforeAll
    static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    void overlapIsStrictAndContainmentInclusive() {
        // A shared endpoint is not an overlap: 0..10 against 10..20 gives false, while 0..10
        // against 5..20 shares 5..10 and gives true.
        assertTrue(Util.hasOverlap(0, 10, 5, 20));
        assertFalse(Util.hasOverlap(0, 10, 10, 20));
        assertFalse(Util.hasOverlap(0, 10, 11, 20));
        // Containment counts both ends, so a range contains itself. 0..11 runs past the end and
        // -1..5 starts before the start, so neither is contained.
        assertTrue(Util.isRangeContainsRange(0, 10, 0, 10));
        assertFalse(Util.isRangeContainsRange(0, 10, 0, 11));
        assertFalse(Util.isRangeContainsRange(0, 10, -1, 5));
    }

    @Test
    void metaSurvivesTheFlatMapRoundTrip() {
        RedisGraphMeta meta = new RedisGraphMeta("roundTrip", "127.0.0.1", 6380, 1_557_052_800_000L, 1_557_053_099_999L);

        // The flat map keys nested fields by dotted path and holds every value as a decimal
        // string, as the next two assertions show.
        Map<String, String> flat = Util.objToFlatMap(meta);
        RedisGraphMeta back = Util.flatMapToObj(flat, RedisGraphMeta.class);

        assertEquals("1557052800000", flat.get("timeRange.startTime"));
        assertEquals("6380", flat.get("hostAndPort.port"));
        assertEquals(meta, back);
        // The name from getActualGraphName is compared on its own as well as through equals.
        assertEquals(meta.getActualGraphName(), back.getActualGraphName());
    }

    @Test
    void metaNamesMadeOnSeveralThreadsAtOnceKeepTheirDates() {
        List<TimeRange> ranges = new ArrayList<>();
        // Range i starts at i times 987,654,321 and is 60,000 wide. For i = 2 that gives
        // 1,975,308,642 to 1,975,368,641, and the largest start, for i = 19,999, still fits easily
        // in a long.
        for (long i = 0; i < 20_000; i++) {
            ranges.add(TimeRange.of(i * 987_654_321L, i * 987_654_321L + 59_999));
        }
        List<String> oneByOne = ranges.stream().map(range -> Util.getMetaNameWithRange("n", range)).collect(Collectors.toList());

        // collect keeps encounter order even on a parallel stream, so the lists line up range by
        // range. Any name that comes out differently when several threads build names at the same
        // time fails the comparison.
        assertEquals(oneByOne, ranges.parallelStream().map(range -> Util.getMetaNameWithRange("n", range)).collect(Collectors.toList()));
    }

    @Test
    void infoIsSplitIntoSectionsOfKeysAndValues() {
        UtilityServiceImpl utilityService = new UtilityServiceImpl(FIRST);

        // With no argument every section comes back, keyed by its header name with a capital
        // letter. Asking for a section by name keys it by the name as asked, in lower case.
        Map<String, Map<String, String>> all = utilityService.getInfo();
        Map<String, Map<String, String>> memory = utilityService.getInfo(List.of("memory"));

        assertTrue(all.keySet().containsAll(List.of("Server", "Memory", "Persistence")), all.keySet().toString());
        assertEquals(String.valueOf(FIRST.getPort()), all.get("Server").get("tcp_port"));
        assertEquals(List.of("memory"), List.copyOf(memory.keySet()));
        assertTrue(memory.get("memory").containsKey("used_memory_human"));
        // The header line itself is not kept as a field.
        assertFalse(memory.get("memory").containsKey("# Memory"));
    }

    @Test
    void rangesSortByStartThenLongestFirst() {
        List<TimeRange> ranges = new ArrayList<>(List.of(TimeRange.of(1, 3), TimeRange.of(0, 5), TimeRange.of(0, 10)));

        // The comparator orders by start, then by end from largest to smallest, so of the two
        // ranges starting at 0 the wider one, 0..10, comes first.
        ranges.sort(UtilityServiceImpl.TIME_RANGE_COMPARATOR);

        assertEquals(List.of(TimeRange.of(0, 10), TimeRange.of(0, 5), TimeRange.of(1, 3)), ranges);
        // Identical ranges compare as 0, so neither is placed ahead of the other.
        assertEquals(0, UtilityServiceImpl.TIME_RANGE_COMPARATOR.compare(TimeRange.of(2, 4), TimeRange.of(2, 4)));
    }

    @Test
    void rangesOverlappingTheLastKeptOneAreDropped() {
        GraphServiceImpl graphService = new GraphServiceImpl("meta_rules", FIRST.getHost(), FIRST.getPort(), false);
        // Both caches are cleared first, so state cached by an earlier test does not take part in
        // the lookups below.
        graphService.clearCache(MetaJobsTest.cacheRequest(CacheType.CONNECTION_POOLS, CacheType.META));
        graphService.addMetas(MetaJobsTest.adminRequest(MetaJobsTest.meta("any", FIRST, 0, 0)));
        TimeRange first = TimeRange.of(0, 10_000);
        // touching starts exactly where first ends, at 10,000. apart begins 1,000 after touching
        // ends.
        TimeRange touching = TimeRange.of(10_000, 20_000);
        TimeRange apart = TimeRange.of(21_000, 30_000);
        graphService.getMetas(metaRequest("pruned", true, first, touching, apart));

        // The read spans 0..30,000, which takes in all three ranges.
        Map<TimeRange, ?> kept = graphService.getMetas(metaRequest("pruned", false, TimeRange.of(0, 30_000))).getGraphMetas();

        // Pruning counts a shared endpoint as overlap, unlike hasOverlap above: touching is
        // dropped because it meets first at 10,000, while apart, clear of first, is kept. The key
        // set is compared in its iteration order.
        assertEquals(List.of(first, apart), List.copyOf(kept.keySet()));
    }
}

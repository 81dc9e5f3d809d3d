/*
 * Names one graph by its common name, plus the time ranges wanted for it; every field is null or
 * false until set.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.pojos.TimeRange;

import java.util.Set;

/**
 * The time ranges of a graph to look up, and whether the missing ones are allocated.
 */
public class GraphMetaRequest {

    private String commonGraphName;
    /**
     * Because this is a Set, TimeRange.of(0, 10) added twice is kept only once.
     */
    private Set<TimeRange> ranges;
    /**
     * Defaults to false when the request is built.
     */
    private boolean createRangesIfAbsent;

    public String getCommonGraphName() {
        return commonGraphName;
    }

    public void setCommonGraphName(String commonGraphName) {
        this.commonGraphName = commonGraphName;
    }

    public Set<TimeRange> getRanges() {
        return ranges;
    }

    public void setRanges(Set<TimeRange> ranges) {
        this.ranges = ranges;
    }

    public boolean isCreateRangesIfAbsent() {
        return createRangesIfAbsent;
    }

    public void setCreateRangesIfAbsent(boolean createRangesIfAbsent) {
        this.createRangesIfAbsent = createRangesIfAbsent;
    }
}

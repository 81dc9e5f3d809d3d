/*
 * Holds a start and end time as a value usable as a map key, such as in GraphMetaResponse's
 * graphMetas; equals, hashCode and toString all read both fields.
 */
package com.zalmerio.graph.pojos;

import java.io.Serializable;

/**
 * A time range in epoch milliseconds; equal start and end make equal keys.
 */
public class TimeRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private long startTime;
    private long endTime;

    public TimeRange() {
    }

    /**
     * No check is made that startTime is at most endTime.
     */
    public static TimeRange of(long startTime, long endTime) {
        TimeRange timeRange = new TimeRange();
        timeRange.startTime = startTime;
        timeRange.endTime = endTime;
        return timeRange;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TimeRange that = (TimeRange) o;
        return startTime == that.startTime && endTime == that.endTime;
    }

    @Override
    public int hashCode() {
        // Mixes the two fields with a factor of 31, so TimeRange.of(0, 1) hashes to 0*31 + 1 = 1
        // and of(1, 0) hashes to 31, which keeps swapped ranges apart.
        return Long.hashCode(startTime) * 31 + Long.hashCode(endTime);
    }

    @Override
    public String toString() {
        // For example [1000-2000].
        return "[" + startTime + "-" + endTime + "]";
    }
}

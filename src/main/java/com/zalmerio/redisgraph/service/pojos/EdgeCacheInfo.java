/*
 * Identifies an edge in the persist cache by value: two instances are equal exactly when their
 * geid and both node ids match, so a set or map of them treats a repeated edge between the same
 * nodes as one entry. Instances come only from of, since the constructor is private, and no
 * getters expose the fields.
 */
package com.zalmerio.redisgraph.service.pojos;

import java.util.Objects;

/**
 * An edge as the persist cache knows it: its geid and the ids of its two nodes.
 */
public class EdgeCacheInfo {

    private final String geid;
    private final String parentId;
    private final String childId;

    private EdgeCacheInfo(String geid, String parentId, String childId) {
        this.geid = geid;
        this.parentId = parentId;
        this.childId = childId;
    }

    public static EdgeCacheInfo of(String geid, String parentId, String childId) {
        return new EdgeCacheInfo(geid, parentId, childId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // one.
        if (o == null || getClass() != o.getClass())
            return false;
        EdgeCacheInfo that = (EdgeCacheInfo) o;
        return Objects.equals(geid, that.geid) && Objects.equals(parentId, that.parentId)
                && Objects.equals(childId, that.childId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(geid, parentId, childId);
    }
}

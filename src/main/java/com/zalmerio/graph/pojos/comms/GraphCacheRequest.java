/*
 * Lists the CacheType values to act on; the list is null until set and may repeat a type.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.enums.CacheType;

import java.util.List;

public class GraphCacheRequest {

    private List<CacheType> cacheTypes;

    public List<CacheType> getCacheTypes() {
        return cacheTypes;
    }

    public void setCacheTypes(List<CacheType> cacheTypes) {
        this.cacheTypes = cacheTypes;
    }
}

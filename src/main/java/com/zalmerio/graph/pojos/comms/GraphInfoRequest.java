package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.GraphMeta;

import java.util.List;
import java.util.Map;

/**
 * The INFO sections to read at each location; no section reads them all.
 */
public class GraphInfoRequest {

    private Map<GraphMeta, List<String>> metaToInfoSections;

    public Map<GraphMeta, List<String>> getMetaToInfoSections() {
        return metaToInfoSections;
    }

    public void setMetaToInfoSections(Map<GraphMeta, List<String>> metaToInfoSections) {
        this.metaToInfoSections = metaToInfoSections;
    }
}

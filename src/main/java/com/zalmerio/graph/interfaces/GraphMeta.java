package com.zalmerio.graph.interfaces;

import com.zalmerio.graph.pojos.TimeRange;

import java.io.Serializable;

/**
 * Where the graph of one time range is stored: its common name and its actual name.
 */
public interface GraphMeta extends Serializable {

    String getCommonGraphName();

    String getActualGraphName();

    TimeRange getTimeRange();
}

/*
 * Names the graph locations an admin operation acts on; GraphAdminSaveRequest extends it with a
 * background-save flag.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.GraphMeta;

import java.util.Collection;

public class GraphAdminRequest {

    private Collection<GraphMeta> locations;

    public Collection<GraphMeta> getLocations() {
        return locations;
    }

    public void setLocations(Collection<GraphMeta> locations) {
        this.locations = locations;
    }
}

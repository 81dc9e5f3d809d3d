/*
 * An edge entity that adds only constructors; the three-argument constructor seeds one property,
 * such as geid=login in GraphExample.
 */
package com.zalmerio.redisgraph;

import com.zalmerio.graph.interfaces.GraphEdge;

public class ZalmerioGraphEdge extends ZalmerioGraphEntity implements GraphEdge {

    public ZalmerioGraphEdge() {
    }

    public ZalmerioGraphEdge(String id) {
        super(id);
    }

    public ZalmerioGraphEdge(String id, String property, Object value) {
        super(id, property, value);
    }
}

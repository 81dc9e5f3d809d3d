/*
 * Marks an audit edge: an AudityEntity typed as an EventEdge, with no state of its own.
 */
package com.zalmerio.redisgraph.playground;

import com.zalmerio.graph.event.EventEdge;

public class AudityEdge extends AudityEntity implements EventEdge {

	public AudityEdge() {
	}


}

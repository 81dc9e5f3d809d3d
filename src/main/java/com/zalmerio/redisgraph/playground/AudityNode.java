/*
 * Marks an audit node: an AudityEntity typed as an EventNode, with no state of its own.
 */
package com.zalmerio.redisgraph.playground;

import com.zalmerio.graph.event.EventNode;

public class AudityNode extends AudityEntity implements EventNode {
	
	public AudityNode(){
	}
	
	
}

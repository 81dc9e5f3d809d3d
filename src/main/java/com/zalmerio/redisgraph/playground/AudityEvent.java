package com.zalmerio.redisgraph.playground;

import com.zalmerio.graph.event.GraphEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class AudityEvent implements GraphEvent<AudityNode, AudityEdge> {
	protected static Logger log = Logger.getLogger(AudityEvent.class);

	/**
	 * Mutable static set, filled once with the three type names below.
	 */
	public static Set<String> types = new HashSet<>();

	public static final String XA_USER = "xauser";
	public static final String XA_CATEGORY = "xacategory";
	public static final String XA_HOST = "xahost";
	static {
		types.add(XA_USER);
		types.add(XA_CATEGORY);
		types.add(XA_HOST);
	}


	/**
	 * The id is drawn once per event from the shared counter, starting at "0", so every call on one
	 * event gives the same id. setGEID ignores its argument.
	 */
	@Override
	public String getGEID() {
		return geid;
	}

	@Override
	public void setGEID(String geid) {
	}

	private static final AtomicLong geidCounter = new AtomicLong();

	private final String geid = String.valueOf(geidCounter.getAndIncrement());

	private List<AudityNode> nodes;
	private List<AudityEdge> edges;

	@Override
	public List<AudityNode> getNodes() {
		return nodes;
	}

	@Override
	public void setNodes(List<AudityNode> audityNodes) {
		this.nodes = audityNodes;
	}

	@Override
	public List<AudityEdge> getEdges() {
		return edges;
	}

	@Override
	public void setEdges(List<AudityEdge> audityEdges) {
		this.edges = audityEdges;
	}

}

package com.zalmerio.redisgraph.playground;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties of an audit event's node or edge.
 */
public class AudityEntity {

	private Map<String, Object> properties = new LinkedHashMap<>();

	public Map<String, Object> getProperties() {
		return properties;
	}
}

/*
 * Wraps a string-keyed map of values as one map-value; the map passed in is stored and returned as
 * the same reference, not a copy.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import java.util.Map;

import com.zalnoren.mbs.services.da.config.MapValue;
import com.zalnoren.mbs.services.da.config.Value;

/**
 * A map of values by key (a map-value).
 */
public class MapValueImpl implements MapValue {

	private final Map<String, Value> value;

	public MapValueImpl(Map<String, Value> value) {
		this.value = value;
	}

	public Map<String, Value> getValue() {
		return value;
	}
}

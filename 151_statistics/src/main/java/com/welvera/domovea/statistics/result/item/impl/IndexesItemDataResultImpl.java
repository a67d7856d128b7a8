/*
 * Accumulates index-to-value pairs for one date by merging every valid map it is given. getIndexes
 * exposes a copy with string keys, while getRawIndexes returns the live map.
 */
package com.welvera.domovea.statistics.result.item.impl;

import com.welvera.domovea.statistics.result.item.IndexesItemDataResult;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class IndexesItemDataResultImpl extends AbstractItemDataResult implements IndexesItemDataResult {

	/**
	 * Created empty in the constructor, so getIndexes on an item that was never updated returns an
	 * empty map.
	 */
	private Map<Integer, Double> values;
	
	public IndexesItemDataResultImpl(DateTime date) {
		super(date);
		initItemResult();
	}
	
	private void initItemResult() {
		this.values = new HashMap<Integer, Double>();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void updateItemResult(Object newValue) {
		// A non-Map argument is logged, but an empty map is dropped without logging.
		if (newValue instanceof Map) {
			Map<Integer, Double> mapValues = (Map<Integer, Double>)newValue;
			if (!mapValues.isEmpty()) {
				// only the first entry is inspected to validate the map's key and value types
				Map.Entry<Integer, Double> firstEntry = mapValues.entrySet().iterator().next();
				if (firstEntry.getKey() instanceof Integer && firstEntry.getValue() instanceof Double) {
					// putAll overwrites equal keys: {1:2.0} followed by {1:3.5, 2:1.0} leaves
					// {1:3.5, 2:1.0}.
					this.values.putAll(mapValues);
				} else {
					logger.warn(String.format("%s : try to put a wrong type map.", getClass().getName()));
				}
			}
		} else {
			logger.warn(String.format("%s : unexpected type.", getClass().getName()));
		}
	}

	public Map<String, Double> getIndexes() {
		// Builds a new map on each call, so changing it does not affect the stored values.
		Map<String, Double> indexes = new HashMap<String, Double>();
		for (Map.Entry<Integer, Double> indexEntry : this.values.entrySet()) {
			indexes.put(indexEntry.getKey().toString(), indexEntry.getValue());
		}
		return indexes;
	}

	public Map<Integer, Double> getRawIndexes() {
		return values;
	}

}

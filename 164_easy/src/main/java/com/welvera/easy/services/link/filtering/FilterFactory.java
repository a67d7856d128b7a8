package com.welvera.easy.services.link.filtering;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the filter maps that the link stores take: one criterion name and its value (a single
 * id or a list of ids, as the filter of that name expects).
 */
public final class FilterFactory {

	private FilterFactory() {
	}

	/**
	 * @param filterName the criterion, e.g. "channel.id"
	 * @param value its value
	 * @return a new filter map holding this one criterion
	 */
	public static Map<String, Object> getFilter(String filterName, Object value) {
		// Each call returns a new, mutable map, so a caller may add more criteria without
		// affecting other filters.
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put(filterName, value);
		return filter;
	}
}

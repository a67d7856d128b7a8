package com.welvera.easy.services.reportgenerator.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorting of the report's ordered maps.
 */
public final class SortUtils {

	private SortUtils() {
	}

	/**
	 * Reorders a map in place so that iterating it gives its values in the comparator's order
	 * (equal values keep their order).
	 *
	 * @param map the map to reorder
	 * @param comparator the order of the values
	 */
	public static <K, V> void sortMap(LinkedHashMap<K, V> map, final Comparator<V> comparator) {
		// The entries are copied into a list first, because clearing the map would also empty its
		// entry set view.
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		// Collections.sort is stable, so values the comparator finds equal keep their old relative
		// order.
		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
				return comparator.compare(a.getValue(), b.getValue());
			}
		});
		// The map keeps insertion order, so putting the entries back in sorted order makes
		// iteration follow the comparator.
		map.clear();
		for (Map.Entry<K, V> entry : entries) {
			map.put(entry.getKey(), entry.getValue());
		}
	}
}

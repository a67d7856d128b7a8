package com.zalnoren.mbs.impl.services.zigbee.commands;

import java.util.Comparator;

/**
 * Orders Integer keys (such as subscription ids) by their numeric value.
 */
class IntegerComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		// Throws ClassCastException for a non-Integer key and NullPointerException for null.
		return ((Integer) o1).compareTo((Integer) o2);
	}
}

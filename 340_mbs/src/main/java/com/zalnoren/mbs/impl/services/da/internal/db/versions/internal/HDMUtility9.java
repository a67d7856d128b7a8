/*
 * Static helpers that return the shared empty set as a typed Set and box longs.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

import java.util.Collections;
import java.util.Set;

/**
 * A utility class contains various methods.
 */
public class HDMUtility9 {
	public static <T> Set<T> emptySet() {
		return (Set<T>) Collections.EMPTY_SET;
	}
	
	public static final Long LONG_0 = new Long(0);
	/**
	 * Only zero returns a cached instance, and any other value gets a new Long.
	 */
	public static Long getLong(long value) {
		if (value == 0) {
			return LONG_0;
		}
		
		return new Long(value);
	}
	
}

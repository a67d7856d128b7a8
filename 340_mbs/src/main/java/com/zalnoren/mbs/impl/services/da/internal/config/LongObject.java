package com.zalnoren.mbs.impl.services.da.internal.config;

/**
 * A changeable long value held in an object, so that it can be put in a queue and changed there.
 */
public class LongObject {

	/**
	 * Access is not synchronized, so a value shared between threads needs outside locking.
	 */
	private long value;

	public LongObject(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}

	public void set(long value) {
		this.value = value;
	}
}

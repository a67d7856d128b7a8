package com.zalnoren.util.jar;

import java.util.Hashtable;

/**
 * The headers of one section of a jar manifest, as header name to String value. An entry section
 * also holds its {@code Name} header.
 */
public class Attributes extends Hashtable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param initialCapacity the expected number of headers
	 */
	public Attributes(int initialCapacity) {
		super(initialCapacity);
	}
}

package com.zalnoren.util.manparser;

/**
 * One attribute of a manifest clause, e.g. {@code version="1.0"}. The value is a String, or for a
 * typed attribute ({@code name:Long=5}) a Long, Double, {@link org.osgi.framework.Version} or a
 * List of these.
 */
public class AttributePair {

	/** The attribute name. */
	public final String key;

	/** The attribute value, quotes removed. */
	public final Object value;

	/**
	 * Package-private, so pairs come only from code in this package; the value is already
	 * converted to its declared type.
	 */
	AttributePair(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String toString() {
		return key + '=' + value;
	}
}

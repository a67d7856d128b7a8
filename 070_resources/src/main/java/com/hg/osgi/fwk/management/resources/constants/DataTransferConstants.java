package com.hg.osgi.fwk.management.resources.constants;

/**
 * Constants used by resources management stuff
 * 
 */
public class DataTransferConstants {

	/**
	 * Default buffer size for a HTTP transfer
	 */
	public static final int DEFAULT_BUFFER_SIZE = 20480; // ..bytes = 20KB.
	/**
	 * Default expire time in ms (1 week)
	 */
	public static final long DEFAULT_EXPIRE_TIME = 604800000L; // ..ms = 1 week.

	/**
	 * Multi part boundary
	 */
	public static final String MULTIPART_BOUNDARY = "MULTIPART_BYTERANGES";

	/**
	 * Private constructor so this holder of constants is never instantiated.
	 */
	private DataTransferConstants() {
	}

}

package com.zalnoren.util.log.buffer;

/**
 * Receives the entries of a {@link BufferedLogger}, e.g. to pass them to the OSGi Log Service.
 */
public interface BufferLogDispatcher {

	/**
	 * @param level the level, as the OSGi Log Service levels
	 * @param message the message
	 * @param throwable the exception, or null
	 */
	void dispatch(int level, String message, Throwable throwable);
}

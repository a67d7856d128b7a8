package com.zalnoren.util.pool;

/**
 * Makes the new objects of an {@link ObjectPool}.
 */
public interface ObjectCreator {

	/**
	 * Returns a new object for the pool.
	 *
	 * @return the new object
	 * @throws Exception if the object cannot be made
	 */
	public Object getInstance() throws Exception;
}

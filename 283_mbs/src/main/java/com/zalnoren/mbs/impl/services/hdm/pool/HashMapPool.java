package com.zalnoren.mbs.impl.services.hdm.pool;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.HashMap;

/**
 * Implements a HashMap pool.
 * <p>
 * This pool uses {@link com.zalnoren.util.pool.ObjectPool} for static usage.
 * 
 * @see com.zalnoren.util.pool.ObjectPool
 */
public class HashMapPool implements ObjectCreator {
	/**
	 * Object pool for HashMapPool
	 */
	private static ObjectPool pool = new ObjectPool(new HashMapPool(), 4, 2);

	/**
	 * Default private constructor.
	 */
	private HashMapPool() {
		// Singleton
	}

	/**
	 * Returns a new HashMap data object.
	 * 
	 * @see ObjectCreator#getInstance()
	 * @return new HashMap data object for
	 * HashMapPool pool
	 * @exception Exception will not be raised
	 * from this method
	 */
	public Object getInstance() throws Exception {
		// Load factor 1.0 lets the map hold 16 entries before it first resizes, instead of 12 at
		// the default 0.75.
		return new HashMap(16, 1.0f);
	}

	/**
	 *	Returns a HashMap data object. If there are data objects in the
	 *  pool, one of them is returned, otherwise a new one is created.
	 * 
	 *  @return HashMap data object
	 */
	public static HashMap get() {
		return (HashMap)pool.getObject();
	}

	/**
	 *  Cleans up the parameter data object and returns it to the
	 *  pool.
	 * 
	 *  @param object HashMap that is to be released.
	 */
	public static void release(HashMap object) {
		// Clearing before release ensures the next caller of get() never sees entries from a
		// previous user.
		object.clear();
		// After release the caller must not touch the map again, since another caller may already
		// hold it.
		pool.releaseObject(object);
	}
}

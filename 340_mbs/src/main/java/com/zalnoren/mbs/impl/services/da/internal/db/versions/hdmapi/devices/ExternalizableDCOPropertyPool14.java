package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Helper class which maintains a pool of ExternalizableDCOProperty instances.
 */
public class ExternalizableDCOPropertyPool14 implements ObjectCreator {
	private ObjectPool pool;
	
	/**
	 * Constructor. Constructs a ExternalizableDCOPropertyPool instance.
	 */
	public ExternalizableDCOPropertyPool14() {
		// This pool is built with the same creator pattern as the DCO pool but with different
		// sizing arguments, since one DCO can own many properties.
		pool = new ObjectPool(this, 4, 8, 1);
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public Object getInstance() throws Exception {
		return new ExternalizableDCOProperty14();
	}
	
	/**
	 * Obtains a ExternalizableDCOProperty instance from the pool.
	 * 
	 * @return the obtained from the pool ExternalizableDCOProperty instance 
	 */
	public ExternalizableDCOProperty14 get() {
		return (ExternalizableDCOProperty14) pool.getObject();
	}
	
	/**
	 * Returns <code>ExternalizableDCOProperty</code> instance to the pool for future use by other consumers.
	 * 
	 * @param object <code>ExternalizableDCOProperty</code> instance to be returned to the pool
	 */
	public void release(ExternalizableDCOProperty14 object) {
		// The instance is cleared before it returns to the pool, so a reused instance has no
		// metaData left over from earlier.
		object.clear();
		pool.releaseObject(object);
	}
}

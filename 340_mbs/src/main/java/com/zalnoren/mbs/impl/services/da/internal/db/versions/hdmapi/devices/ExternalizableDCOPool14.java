package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Helper class which maintains a pool of ExternalizableDCO instances.
 */
public class ExternalizableDCOPool14 implements ObjectCreator {
	private ObjectPool pool;
	
	/**
	 * Constructor. Constructs a ExternalizableDCOPool instance.
	 */
	public ExternalizableDCOPool14() {
		// The pool is created with this object as its ObjectCreator, so getInstance supplies every
		// new pooled instance.
		pool = new ObjectPool(this, 4, 4, 1);
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public Object getInstance() throws Exception {
		return new ExternalizableDCO14();
	}
	
	/**
	 * Obtains a ExternalizableDCO instance from the pool.
	 * 
	 * @return the obtained from the pool ExternalizableDCO instance 
	 */
	public ExternalizableDCO14 get() {
		return (ExternalizableDCO14) pool.getObject();
	}
	
	/**
	 * Returns <code>ExternalizableDCO</code> instance to the pool for future use by other consumers.
	 * 
	 * @param object <code>ExternalizableDCO</code> instance to be returned to the pool
	 */
	public void release(ExternalizableDCO14 object) {
		// The object is cleared before it goes back to the pool, so the next reader starts with
		// null fields as readObject requires.
		object.clear();
		pool.releaseObject(object);
	}
}

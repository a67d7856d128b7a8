package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Helper class which maintains a pool of <code>ExternalizableDCO</code> instances.
 */
public class ExternalizableDCOPool9 implements ObjectCreator {
	private ObjectPool pool;
	
	/**
	 * Constructor. Constructs a <code>ExternalizableDCOPool9</code> instance.
	 */
	public ExternalizableDCOPool9() {
		// This object acts as the pool's ObjectCreator, and getInstance builds each new instance
		// the pool needs.
		pool = new ObjectPool(this, 4, 4, 1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getInstance() throws Exception {
		return new ExternalizableDCO9();
	}
	
	/**
	 * Obtains a <code>ExternalizableDCO</code> instance from the pool.
	 * 
	 * @return the obtained from the pool <code>ExternalizableDCO</code> instance 
	 */
	public ExternalizableDCO9 get() {
		return (ExternalizableDCO9) pool.getObject();
	}
	
	/**
	 * Returns <code>ExternalizableDCO</code> instance to the pool for future use by other consumers.
	 * 
	 * @param object <code>ExternalizableDCO</code> instance to be returned to the pool
	 */
	public void release(ExternalizableDCO9 object) {
		// Clearing happens before pooling, so an instance taken from get() is always ready for
		// readObject.
		object.clear();
		pool.releaseObject(object);
	}
}

package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Helper class which maintains a pool of <code>ExternalizableDCOProperty</code> instances.
 */
public class ExternalizableDCOPropertyPool9 implements ObjectCreator {
	private ObjectPool pool;
	
	/**
	 * Constructor. Constructs a <code>ExternalizableDCOPropertyPool9</code> instance.
	 */
	public ExternalizableDCOPropertyPool9() {
		// The pool is sized with the same arguments as ExternalizableDCOPropertyPool14, and
		// getInstance supplies each new instance.
		pool = new ObjectPool(this, 4, 8, 1);
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public Object getInstance() throws Exception {
		return new ExternalizableDCOProperty9();
	}
	
	/**
	 * Obtains a <code>ExternalizableDCOProperty</code> instance from the pool.
	 * 
	 * @return the obtained from the pool <code>ExternalizableDCOProperty</code> instance 
	 */
	public ExternalizableDCOProperty9 get() {
		return (ExternalizableDCOProperty9) pool.getObject();
	}
	
	/**
	 * Returns <code>ExternalizableDCOProperty</code> instance to the pool for future use by other consumers.
	 * 
	 * @param object <code>ExternalizableDCOProperty</code> instance to be returned to the pool
	 */
	public void release(ExternalizableDCOProperty9 object) {
		// Clearing before release leaves reused instances with null metaData, ready for
		// readObject.
		object.clear();
		pool.releaseObject(object);
	}
}

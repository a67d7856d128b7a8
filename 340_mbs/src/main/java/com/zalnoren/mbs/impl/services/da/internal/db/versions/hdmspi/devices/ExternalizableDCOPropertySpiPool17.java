/*
 * Hands out pooled ExternalizableDCOPropertySpi17 instances. The pool calls getInstance to create
 * new ones, and release clears each instance before it goes back, so no type, metadata or
 * intervals carry over to the next user.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class ExternalizableDCOPropertySpiPool17 implements ObjectCreator {
	
	private ObjectPool pool;
	
	public ExternalizableDCOPropertySpiPool17() {
		pool = new ObjectPool(this, 4, 8, 1);
	}
	
	public Object getInstance() throws Exception {
		return new ExternalizableDCOPropertySpi17();
	}
	
	public ExternalizableDCOPropertySpi17 get() {
		return (ExternalizableDCOPropertySpi17)pool.getObject();
	}
	
	public void release(ExternalizableDCOPropertySpi17 object) {
		object.clear();
		pool.releaseObject(object);
	}

}

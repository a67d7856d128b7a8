/*
 * Keeps a pool of reusable ExternalizableDCOSpi17 objects. The pool calls getInstance to create
 * new ones, get hands one out, and release clears an object before returning it.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

public class ExternalizableDCOSpiPool17 implements ObjectCreator {

	private ObjectPool pool = new ObjectPool(this, 4, 4, 1);

	public Object getInstance() throws Exception {
		return new ExternalizableDCOSpi17();
	}

	public ExternalizableDCOSpi17 get() {
		return (ExternalizableDCOSpi17) this.pool.getObject();
	}

	public void release(final ExternalizableDCOSpi17 object) {
		// The object is cleared before it goes back, so the next get never sees values from its
		// previous use.
		object.clear();
		this.pool.releaseObject(object);
	}
}

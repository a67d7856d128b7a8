/*
 * Pools HashMap objects, creating each through getInstance and clearing every map in release
 * before it returns to the pool.
 */
package com.zalnoren.mbs.impl.services.da.common.pool;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.HashMap;

/**
 * Map pool.
 *
 */
public class HashMapPool implements ObjectCreator
{
	private ObjectPool pool = new ObjectPool(this, 4, 2, 1);
	
	protected HashMapPool()
	{
		//do nothing
	}
	
	public Object getInstance() throws Exception
	{
		// Load factor 1 lets the map hold 16 entries before resizing, rather than 12 at the
		// default 0.75.
		return new HashMap(16, 1);
	}
	
	public <K, V> HashMap<K, V> get()
	{
		return (HashMap<K, V>) pool.getObject();
	}
	
	public void release(HashMap object)
	{
		object.clear();
		pool.releaseObject(object);
	}
}

/*
 * Hands out ArrayList instances from an ObjectPool, which calls getInstance whenever it needs a
 * new list; getList borrows one and release returns it.
 */
package com.zalnoren.mbs.impl.services.da.common.pool;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.ArrayList;

/**
 * Arraylist pool.
 *
 */
public class ArrayListPool implements ObjectCreator
{
	private ObjectPool pool = new ObjectPool(this, 4, 2, 1);
	private int size;
	
	protected ArrayListPool()
	{
		//do nothing
	}
	
	public Object getInstance() throws Exception
	{
		return new ArrayList(size);
	}
	
	public <T> ArrayList<T> getList(int size, boolean ensureCapacity) {
		// The size goes in a field because getInstance takes no arguments. It only sizes lists the
		// pool creates now, so a reused list may have less capacity, which ensureCapacity covers.
		this.size = size;
		
		ArrayList<T> list = (ArrayList<T>) pool.getObject();
		if (ensureCapacity) {
			list.ensureCapacity(size);
		}
		
		return list;
	}
	
	public void release(ArrayList emptyList)
	{
		// Unlike the other pools, nothing is cleared here; the list goes back holding whatever it
		// still contains.
		pool.releaseObject(emptyList);
	}
}

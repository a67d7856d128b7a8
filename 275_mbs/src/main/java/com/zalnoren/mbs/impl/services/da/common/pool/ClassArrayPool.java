/*
 * Pools ClassArray objects, each built by getInstance with argument 3. Objects are handed out
 * through get and cleared on every release before they return to the pool.
 */
package com.zalnoren.mbs.impl.services.da.common.pool;

import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Class array pool.
 *
 */
public class ClassArrayPool implements ObjectCreator
{
	private ObjectPool pool = new ObjectPool(this, 2, 4, 1);
	
	public Object getInstance() throws Exception
	{
		return new ClassArray(3);
	}
	
	public ClassArray get()
	{
		return (ClassArray) pool.getObject();
	}
	
	public void release(ClassArray object)
	{
		// Clearing first means a later get receives an emptied array.
		object.clear();
		pool.releaseObject(object);
	}
	
	public void release(ClassArray[] arr, int size)
	{
		// Only the first size entries are released; a null among them throws in clear.
		for (int i = 0; i < size; i++) {
			release(arr[i]);
		}
	}
}

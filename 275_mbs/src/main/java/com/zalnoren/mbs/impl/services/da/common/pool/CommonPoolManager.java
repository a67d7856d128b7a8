/*
 * Holds one list pool, one class-array pool and one map pool, created with the manager, and
 * returns the same instance from each getter.
 */
package com.zalnoren.mbs.impl.services.da.common.pool;

/**
 * Pool manager.
 * 
 *
 */
public class CommonPoolManager
{
	private ArrayListPool arrayListPool = new ArrayListPool();
	private ClassArrayPool classArrayPool = new ClassArrayPool();
	private HashMapPool hashMapPool = new HashMapPool();
	
	public ArrayListPool getArrayListPool()
	{
		return arrayListPool;
	}
	
	public ClassArrayPool getClassArrayPool()
	{
		return classArrayPool;
	}
	
	public HashMapPool getHashMapPool()
	{
		return hashMapPool;
	}
}

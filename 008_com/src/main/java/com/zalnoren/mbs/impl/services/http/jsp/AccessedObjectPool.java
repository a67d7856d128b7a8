/*
 * Extends the object pool with a rough access-rate counter: each getObject call counts how many
 * retrievals fall within the current evaluation window, then hands out an object from the
 * superclass pool.
 */
package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.time.Time;

public class AccessedObjectPool extends ObjectPool {
	
	private static int evaluationPeriod = 1000;
	
	protected long lastAccess = 0;
	
	protected int accessCount = 0;
	
	public AccessedObjectPool(ObjectCreator oc, int size, int factor) {
		super(oc, size, factor);
	}

	public AccessedObjectPool(Class template, int size, int factor) {
		super(template, size, factor);
	}

	public AccessedObjectPool(Class template, int size, int factor, int minimumFill) {
		super(template, size, factor, minimumFill);
	}

	public AccessedObjectPool(ObjectCreator oc, int size, int factor, int minimumFill) {
		super(oc, size, factor, minimumFill);
	}
	
	public Object getObject(){
		long now = Time.getTick();
		// Starts a new window once more than evaluationPeriod ticks pass; e.g. with lastAccess
		// 5000, a call at 6001 resets the count to 1, while one at 6000 increments it.
		if(now - lastAccess > evaluationPeriod){
			lastAccess = now;
			accessCount = 1;
		}
		else{
			++accessCount;
		}
		return super.getObject();
	}

}

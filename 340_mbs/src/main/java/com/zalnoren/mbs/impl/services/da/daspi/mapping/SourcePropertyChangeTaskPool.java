package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * The pool is needed to reduce the count of objects created we collect and use them again later.
 * Pool class whose purpose is to manage <code>SourcePropertyChangeTask</code> objects.
 * 
 */


public class SourcePropertyChangeTaskPool implements ObjectCreator {

	/**
	 * Variable which contains objects from <code>SourcePropertyChangeTask</code> class.
	 */
	private ObjectPool pool = new ObjectPool(this, 4, 2, 1);
	
	
	/**
	 * Constructor of the new instance.
	 */
	public SourcePropertyChangeTaskPool() {
	}
	
	
	/** 
	 * Creates new instances of <code>SourcePropertyChangeTask</code>. All parameters are left in 
	 * advance, because they will change their values according to the time.
	 * @return type <code>Object</code> - it stores the new instance of <code>SourcePropertyChangeTask</code>.
	 */
	// from ObjectCreator
	public Object getInstance() throws Exception {
		// Fields stay null until get fills them through set.
		return new SourcePropertyChangeTask();
	}
	
	
	/**
	 * Calls the <code>getObject()</code> method and casts it to type
	 * <code>SourcePropertyChangeTask</code>.
	 * 
	 * @param mappingTargetImpl the target object
	 * @param propertyName the name of the property
	 * @param value new value of the property
	 * @return <code>SourcePropertyChangeTask</code> returns created or
	 * from the pool returned it to the requesting method source property task.
	 */
	public SourcePropertyChangeTask get(MappingTargetImpl mappingTargetImpl,
			String propertyName, Object value) {
		// A task from the pool may be freshly created or reused; set below overwrites every field,
		// so no value from an earlier use survives.
		SourcePropertyChangeTask sourcePropertyChangeTask =
			(SourcePropertyChangeTask) pool.getObject();
		// Passing this pool lets the task release itself after it is performed.
		sourcePropertyChangeTask.set(mappingTargetImpl, this, propertyName, value);

		return sourcePropertyChangeTask;
	}
	
	
	/**
	 * Method for returning the object <code>SourcePropertyChangeTask</code> in the pool.
	 * 
	 * @param sourcePropertyChangeTask current <code>SourcePropertyChangeTask</code>
	 */
	public void release(SourcePropertyChangeTask sourcePropertyChangeTask) {
		// Clearing fields before pooling drops references to the target, value and pool, so an
		// idle pooled task keeps none of them alive.
		sourcePropertyChangeTask.set(null, null, null, null);
		pool.releaseObject(sourcePropertyChangeTask);
	}
}

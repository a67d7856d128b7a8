package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * The pool is needed to reduce the count of objects created we collect and use them again later.
 * Pool class whose purpose is to manage <code>SourcePropertyExceptionOccurredTask</code> objects.
 * 
 */


public class SourcePropertyExceptionOccurredTaskPool implements ObjectCreator {
	/**
	 * Variable which contains objects from <code>SourcePropertyExceptionOccurredTask</code> class.
	 */
	private ObjectPool pool = new ObjectPool(this, 4, 2, 1);
	
	
	/**
	 * Constructor of the new instance.
	 */
	public SourcePropertyExceptionOccurredTaskPool() {
	}
	
	
    /** 
     * Creates new instances of <code>SourcePropertyExceptionOccurredTask</code>. All parameters are left in 
     * advance, because they will change their values according to the time.
     * @return type <code>Object</code> - it stores the new instance of <code>SourcePropertyExceptionOccurredTask</code>.
     */
    // from ObjectCreator
	public Object getInstance() throws Exception {
		// A new task has null fields until get assigns them, so it must not be performed straight
		// from the creator.
		return new SourcePropertyExceptionOccurredTask();
	}
	
	
	/**
	 * Calls the <code>getObject()</code> method and casts it
	 * to type <code>SourcePropertyExceptionOccurredTask</code>.
	 * 
	 * @param mappingTargetImpl the target object
	 * @param propertyName the name of the property whose exceptions will be handled
	 * @param throwable the last error for property
	 * @return <code>SourcePropertyExceptionOccurredTask</code> returns created or
	 * from the pool returned it to the requesting method source property task.
	 */
	public SourcePropertyExceptionOccurredTask get(
			MappingTargetImpl mappingTargetImpl,
			String propertyName, Throwable throwable) {
		// The object may be reused from earlier work; the set call below replaces all four fields,
		// including the pool reference.
		SourcePropertyExceptionOccurredTask sourcePropertyExceptionOccurredTask =
			(SourcePropertyExceptionOccurredTask) pool.getObject();
		// The pool passes itself so that performTask can hand the task back when it finishes.
		sourcePropertyExceptionOccurredTask.set(mappingTargetImpl, this, propertyName, throwable);
		
		return sourcePropertyExceptionOccurredTask;
	}
	
	
	/**
	 * Method for returning the object <code>SourcePropertyExceptionOccurredTask</code>
	 * in the pool.
	 * @param sourcePropertyExceptionOccurredTask - current <code>SourcePropertyExceptionOccurredTask</code>
	 */
	public void release(
			SourcePropertyExceptionOccurredTask sourcePropertyExceptionOccurredTask) {
		// All fields, including the throwable, are cleared before the object re-enters the pool so
		// that a waiting pooled task holds no stale error or target.
		sourcePropertyExceptionOccurredTask.set(null, null, null, null);
		// Must be called once per get; releasing the same task twice would let two users share one
		// object.
		pool.releaseObject(sourcePropertyExceptionOccurredTask);
	}
}

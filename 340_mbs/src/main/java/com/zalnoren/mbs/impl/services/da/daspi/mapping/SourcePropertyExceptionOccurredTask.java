/*
 * Carries a property failure reported for a mapping source to a mapping target as a pooled task:
 * set loads the target, its pool, the property name and the Throwable, and performTask passes the
 * name and Throwable to MappingTargetImpl.sourcePropertyExceptionOccurred before returning the
 * task to its pool.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

public class SourcePropertyExceptionOccurredTask implements MappingTask {
	
	private MappingTargetImpl mappingTargetImpl;
	
	private SourcePropertyExceptionOccurredTaskPool sourcePropertyExceptionOccurredTaskPool;
	
	private String propertyName;
	
	private Throwable throwable;
	
	public void set(MappingTargetImpl mappingTargetImpl, SourcePropertyExceptionOccurredTaskPool sourcePropertyExceptionOccurredTaskPool,
					String propertyName, Throwable throwable) {
		this.mappingTargetImpl = mappingTargetImpl;
		this.sourcePropertyExceptionOccurredTaskPool = sourcePropertyExceptionOccurredTaskPool;
		this.propertyName = propertyName;
		this.throwable = throwable;
	}
	
    public void performTask() {
    	try {
    		sourcePropertyExceptionOccurred();
    	} finally {
    		// As with the property change task, finally returns the task to its pool even if the
    		// target call throws.
    		sourcePropertyExceptionOccurredTaskPool.release(this);	
    	}
    }
    
    private void sourcePropertyExceptionOccurred() {
    	mappingTargetImpl.sourcePropertyExceptionOccurred(propertyName, throwable);
    }
    
    public String toString() {
    	String text = super.toString();
    	// Keeps only the simple class name and hash of Object.toString; the Throwable is left out
    	// of the text.
    	text = text.substring(text.lastIndexOf('.') + 1);
    	return text + " source property name " + propertyName;
    }

}

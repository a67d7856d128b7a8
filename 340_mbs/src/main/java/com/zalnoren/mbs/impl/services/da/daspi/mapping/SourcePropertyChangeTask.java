/*
 * Carries one source property change to a mapping target as a pooled task: set loads the target,
 * its pool, the property name and the value, and performTask forwards the name and value to
 * MappingTargetImpl.sourcePropertyChanged before handing the task back to its pool.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

public class SourcePropertyChangeTask implements MappingTask {

		private MappingTargetImpl mappingTargetImpl;
		
		private SourcePropertyChangeTaskPool sourcePropertyChangeTaskPool;
		
		private String propertyName;
		
		private Object value;
		
		public void set(MappingTargetImpl mappingTargetImpl, SourcePropertyChangeTaskPool sourcePropertyChangeTaskPool,
						String propertyName, Object value) {
			this.mappingTargetImpl = mappingTargetImpl;
			this.sourcePropertyChangeTaskPool = sourcePropertyChangeTaskPool;
			this.propertyName = propertyName;
			this.value = value;
		}
		
	    public void performTask() {
	    	try {
	    		sourcePropertyChanged();
	    	} finally {
	    		// Released in finally so the task goes back to its pool even when the target call
	    		// throws.
	    		sourcePropertyChangeTaskPool.release(this);	
	    	}
	    }
	    
	    private void sourcePropertyChanged() {
	    	mappingTargetImpl.sourcePropertyChanged(propertyName, value);
	    }
	    
	    public String toString() {
	    	String text = super.toString();
	    	// Drops the package prefix from Object.toString, so for example
	    	// com.zalnoren.mbs.impl.services.da.daspi.mapping.SourcePropertyChangeTask@1a2b
	    	// becomes SourcePropertyChangeTask@1a2b.
	    	text = text.substring(text.lastIndexOf('.') + 1);
	    	return text + " source property name " + propertyName + " source property value " + value;
	    }
	
}

/*
 * Receives property changes and errors from the source, exposes a control, and can be disposed.
 */
package com.zalnoren.mbs.impl.services.da.mapping.spi.mapping;

public interface MappingTarget {
	
	void dispose();
	
	void sourcePropertyChanged(String propertyName, Object value);
	
	void sourcePropertyExceptionOccurred(String propertyName, Throwable exception);
	
	MappingControl getMappingControl();
}

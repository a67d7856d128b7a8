/*
 * Supplies a mapping's UID and its string configuration, receives property changes and errors from
 * the target, and exposes a control.
 */
package com.zalnoren.mbs.impl.services.da.mapping.spi.mapping;

import java.util.Map;

public interface MappingSource {
	
	String getMappingUID();
	
	Map<String, String> getMappingConfiguration();
	
	void targetPropertyChanged(String propertyName, Object value);
	
	void targetPropertyExceptionOccurred(String propertyName, Throwable exception);
	
	MappingControl getMappingControl();
}

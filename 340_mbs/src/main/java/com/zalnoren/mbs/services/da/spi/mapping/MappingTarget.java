package com.zalnoren.mbs.services.da.spi.mapping;

/**
 * The object represents the main mapping point. A MappingTarget is the
 * instance returned by the "create" method of the MappingProvider interface.
 * The MappingTarget contains the instance of the target part of the mapping
 * (see getMappingControl()) and allows to set and to get property values
 * and to invoke operations for the target. It allows also to dispose the target
 * and notify it when properties in the source have changed their values or have
 * thrown an exception.
 */
public interface MappingTarget {

	/**
	 * Call this method to notify the mapping target when a property with specified
	 * name in the source has changed its value.
	 * 
	 * @param propertyName
	 *            The name of the property that has changed its value.
	 * @param data
	 *            The new value of the source's property.
	 */
	public void sourcePropertyChanged(String propertyName, Object data);
	
	/**
	 * Call this method to notify the mapping target when a property with specified
	 * name in the source has thrown an exception.
	 * 
	 * @param propertyName
	 *            The name of the property that has thrown exception.
	 * @param t 
	 * 			  The thrown exception.
	 */
	public void sourcePropertyExceptionOccurred(String propertyName, Throwable t);
	
	/**
	 * This method is called by the mapping mechanism when the mapping target is
	 * not needed anymore, for example because some of the mapped resources has
	 * been removed. See the documentation(in ProvidedItem) about the
	 * functional item disposal, before overriding this method to implement any
	 * custom logic on disposal.
	 */
	public void dispose();
	
	/**
	 * @return A mapping control representing the target part of the mapping.
	 */
	public MappingControl getMappingControl();
}

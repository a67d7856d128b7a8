package com.zalnoren.mbs.services.da.spi.mapping;

import java.util.Map;

/**
 * This interface represents a mapping source in a mapping. To support a mapping
 * source, the mapping target (the generated for the mapping mapping target)
 * should implement this interface. The mapping source gives access to the
 * target's mapping control and provide functionality to notify the mapping
 * source of any changes in the state of the target.
 */
public interface MappingSource {

	/**
	 * @return The unique identifier of the mapping factory from which the
	 *         associated mapping target has been obtained.
	 */
	public String getMappingUID();

	/**
	 * @return The mapping configuration with which the associated mapping target
	 *         has been obtained.
	 */
	public Map<String, String> getMappingConfiguration();
	
	/**
	 * Call this method to notify the mapping source when a property with
	 * specified name in the target has changed its value.
	 * 
	 * @param propertyName
	 *            The name of the property that has changed its value.
	 * @param data
	 *            The new value of the target's property.
	 */
	public void targetPropertyChanged(String propertyName, Object data);

	
	/**
	 * Call this method to notify the mapping source when a property with
	 * specified name in the target has thrown an exception.
	 * 
	 * @param propertyName
	 *            The name of the property that has thrown exception.
	 * @param t 
	 * 			  The thrown exception.
	 */
	public void targetPropertyExceptionOccurred(String propertyName, Throwable t);
	
	/**
	 * @return A mapping control representing the target part of associated
	 *         device mapping.
	 */
	public MappingControl getMappingControl();
}

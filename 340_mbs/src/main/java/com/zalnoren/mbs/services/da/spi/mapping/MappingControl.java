package com.zalnoren.mbs.services.da.spi.mapping;

/**
 * The mapping control is related to an existing device mapping. The mapping
 * control addresses the current mapping. It can be obtained from registered
 * device mapping source, target or mapping context and allows to set and get
 * properties values and to invoke operations for the existing mapping.
 */
public interface MappingControl {
	/**
	 * Same as setProperty from Functional Item Control interface. Try to change
	 * value of property.
	 * 
	 * @param propertyName
	 *            The name of the property to change value.
	 * @param value
	 *            The new value of the property.
	 * @throws Throwable
	 *             If an error occur while trying to execute this operation
	 */
	public void setProperty(String propertyName, Object value) throws Throwable;

	/**
	 * Same as getProperty from Functional Item Control. Try to get value of
	 * property.
	 * 
	 * @param propertyName
	 *            The name of the property of which to get value.
	 * @return The returned value of the property call.
	 * @throws Throwable
	 *             If an error occur while trying to execute this operation
	 */
	public Object getProperty(String propertyName) throws Throwable;

	/**
	 * Same as InvokeOperation from Functional Item Control. Invoke specific
	 * operation with arguments.
	 * 
	 * @param operationName
	 *            The name of the operation to invoke.
	 * @param arguments
	 *            The operation arguments.
	 * @return The returned value of the operation call.
	 * @throws Throwable
	 *             If an error occur while trying to execute this operation.
	 */
	public Object invokeOperation(String operationName, Object... arguments)
			throws Throwable;
}

package com.zalnoren.mbs.impl.services.da.internal.mapping;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;

/**
 * Target side of a mapping: it receives source events and serves property and operation calls.
 */
public interface MappingTargetInternal {

    public void dispose();

    /**
     * Notifies the target that the property of the mappedDevice was changed.
     * 
     * @param propertyName the propertyName of the property which value is changed.
     * @param value the new value of the property.
     */
    public void sourcePropertyChanged(String propertyName, Object value);

    /**
     * Notifies the target of an exception occurred for a property of the source.
     * @param propertyName the propertyName which generated the exception.
     * @param t the exception occurred trying to fetch(set/invoke) the property value.
     */
    public void sourcePropertyExceptionOccurred(String propertyName, Throwable t);

	public void setProperty(String property, Object value) throws Throwable;

	/**
	 * subOperation is passed separately from the argument array, matching
	 * ApiMappingManager.invokeOperation.
	 */
	public Object invokeOperation(String operation, Object subOperation, Object[] arguments) throws Throwable;

	public Object getProperty(String property) throws Throwable;

    /**
     * Events from the target's own side, as opposed to the sourcePropertyChanged events from the
     * mapped source.
     */
    public void targetPropertyChanged(String propertyName, Object value);

    public void targetPropertyExceptionOccurred(String propertyName, Throwable t);

    /**
     * The SPI object this target represents; MappingManager uses the same object type to route
     * calls.
     */
    public DeviceClassObjectSpiInternal getDeviceClassObjectSpiInternal();
}

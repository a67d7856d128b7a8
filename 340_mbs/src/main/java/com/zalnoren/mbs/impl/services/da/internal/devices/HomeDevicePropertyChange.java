package com.zalnoren.mbs.impl.services.da.internal.devices;

public interface HomeDevicePropertyChange<V> extends PropertyChange<V> {
    
    /**
     * Reports whether the change is not yet prepared.
     */
    public abstract boolean isNotPrepared();
    
    /**
     * 	The device internals of the device which is currently being configured.
     *
     * @return The device internals of the device which is currently being
     * 	configured.
     */
    public abstract HomeDeviceInternal getConfiguringDeviceInternal();
}

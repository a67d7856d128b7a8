package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDevicePropertyChange;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.fim.FIMTask;

/**
 * Handler for a device property change.
 *
 * @param <V> the property type
 * @param <T> the task type
 */
public abstract class DevicePropertyChange<V, T extends FIMTask> implements HomeDevicePropertyChange<V> {
	/**
	 * The device the change applies for.
	 */
	protected DeviceImpl device;
	/**
	 * The new value of the property specified in the concrete implementation of this class.
	 */
	protected V value;
	/**
	 * The task attached to this change; cleared when taken.
	 */
	protected T task;
	
	/**
	 * @param device - the device the change applies for
	 * @param value - the new value of the property specified in the concrete implementation of this class.
	 */
	protected DevicePropertyChange(DeviceImpl device, V value) {
		this.device = device;
		this.value = value;
	}

	/**
	 * @return true if the device is removed.
	 */
	public final boolean isNotPrepared() {
		// Despite the name, it is true only when the device status is REMOVED.
		return device.getDeviceInternal().getStatus().getCode() == StatusCodeInternal.REMOVED;
	}
	
	public final HomeDeviceInternal getConfiguringDeviceInternal() {
		return device.getDeviceInternal();
	}
	
	public final T getTask() {
		// Reading the task clears it, so the task is handed out at most once; a second call
		// returns null.
		T task = this.task;
		this.task = null;
		return task;
	}
	
	public final void setTask(T task) {
		this.task = task;
	}
}

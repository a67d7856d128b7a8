/*
 * Changes a functional item's name as a DevicePropertyChange. setValue writes the pending value
 * into the kernel, and equals compares names with null handled. fireEvent notifies the device
 * manager and, for a registered item, queues a property-changed event and a modify task.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.ModifyDeviceItemTask;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import org.osgi.service.event.Event;

/**
 * Device item name property change class.
 */
public class DeviceItemNameChange extends DevicePropertyChange<String, ModifyDeviceItemTask> {		
	private FunctionalItemKernel kernel;
	
	public DeviceItemNameChange(DeviceImpl device, FunctionalItemKernel kernel, String name) {
		super(device, name);
		this.kernel = kernel;
	}

	@Override
	public String getCurrentValue() {
		return kernel.getName();
	}

	@Override
	public void setValue() {
		kernel.setNameInternal(value);
	}

	@Override
	public boolean equals(String oldValue, String newValue) {
		// Null-safe comparison: both null gives true, null and "a" gives false, "a" and "a" gives
		// true.
		return oldValue == newValue || oldValue != null && oldValue.equals(newValue);
	}

	@Override
	public void fireEvent(String oldValue, String newValue) {
		DAApiDeviceManager apiDeviceManager = device.getApiDeviceManager();
		apiDeviceManager.itemApiPropertyChanged(kernel);
		if (kernel.isFIRegistered()) {
			FIMManagerImpl fimManager = apiDeviceManager.getFIMManager();
			// While the platform stops, the event is skipped but the modify task below is still
			// queued.
			if (!apiDeviceManager.getDA().isPlatformStopping()) {
				Event event = FunctionalItemEvent.
						propertyChangedEvent((FunctionalItem) kernel.getItem(), "name", 
								newValue, oldValue);
				fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
			}			
			ModifyDeviceItemTask modifyDeviceItemTask = fimManager.getModifyDeviceItemTaskPool().get(kernel);
			// The task is recorded on this change only when the manager accepted it.
			if (fimManager.addFIMTask(modifyDeviceItemTask)) {
				setTask(modifyDeviceItemTask);
			}
		}
	}
}

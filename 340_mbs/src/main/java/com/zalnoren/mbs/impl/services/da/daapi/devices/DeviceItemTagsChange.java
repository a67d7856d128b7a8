/*
 * Changes a functional item's tags as a DevicePropertyChange. setValue writes the pending set into
 * the kernel, and equals compares the old and new sets by content. fireEvent notifies the device
 * manager and, for a registered item, queues a "tags" property-changed event and a modify task.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.ModifyDeviceItemTask;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.Set;

import org.osgi.service.event.Event;

/**
 * Device item property tags change class.
 */
public class DeviceItemTagsChange extends DevicePropertyChange<Set<String>, ModifyDeviceItemTask> {
	private FunctionalItemKernel kernel;
	
	public DeviceItemTagsChange(DeviceImpl device, FunctionalItemKernel kernel, Set<String> tags) {
		super(device, tags);
		this.kernel = kernel;
	}
	
	@Override
	public Set<String> getCurrentValue() {
		return kernel.getTags();
	}

	@Override
	public void setValue() {
		kernel.setTagsInternal(value);
	}

	@Override
	public boolean equals(Set<String> oldValue, Set<String> newValue) {
		// Set equality by content, so the same tags in a different order still count as unchanged.
		return oldValue.equals(newValue);
	}

	@Override
	public void fireEvent(Set<String> oldValue, Set<String> newValue) {
		DAApiDeviceManager apiDeviceManager = device.getApiDeviceManager();
		apiDeviceManager.itemApiPropertyChanged(kernel);
		if (kernel.isFIRegistered()) {
			FIMManagerImpl fimManager = apiDeviceManager.getFIMManager();
			// No event is queued while the platform stops, but the modify task is still added.
			if (!apiDeviceManager.getDA().isPlatformStopping()) {
				Event event = FunctionalItemEvent.propertyChangedEvent(
						(FunctionalItem) kernel.getItem(), "tags", newValue, oldValue);
				fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
			}			
			ModifyDeviceItemTask modifyDeviceItemTask = fimManager.getModifyDeviceItemTaskPool().get(kernel);
			// setTask runs only when addFIMTask accepts the task.
			if (fimManager.addFIMTask(modifyDeviceItemTask)) {
				setTask(modifyDeviceItemTask);
			}
		}
	}
}

/*
 * Applies a map of config attributes to a functional item's API attributes as a
 * DevicePropertyChange. setValue converts the map, merges it into the kernel's API attributes and
 * rebuilds the item's merged attributes. It records in a flag whether nothing changed, and equals
 * only returns that flag, so its answer reflects the last setValue call. fireEvent stores the item
 * and queues an update task.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.UpdateDeviceItemTask;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;

import java.util.HashMap;

/**
 * Device item config attributes change class.
 */
public class DeviceItemAttributesConfig extends
	DevicePropertyChange<DAPropertyArray<Object>, UpdateDeviceItemTask> {
	private DAPropertyManager propertyManager;
	private FunctionalItemImpl item;
	private HashMap<String, Object> configAttributes;
	/**
	 * Set by setValue: true when the converted config is null or already contained in the current
	 * API attributes.
	 */
	private boolean equals;
	
	public DeviceItemAttributesConfig(DAPropertyManager propertyManager, 
			FunctionalItemImpl item,
			HashMap<String, Object> configAttributes) {
		// No new value is passed to the base class; the change comes from configAttributes.
		super(item.kernel.getDevice(), null);
		
		this.propertyManager = propertyManager;
		this.item = item;
		this.configAttributes = configAttributes; 
	}

	@Override
	public DAPropertyArray<Object> getCurrentValue() {
		return item.kernel.getApiAttributes();
	}

	@Override
	public void setValue() {
		// A null conversion result counts as no change and leaves the item untouched.
		DAPropertyArray<Object> attributesArray = propertyManager.getDAPropertyArray(configAttributes);
		if (attributesArray == null) {
			equals = true;
			return;
		}
		
		DAPropertyArray<Object> apiAttributes = item.kernel.getApiAttributes();
		if (apiAttributes == null) {
			// With no existing API attributes the converted array is installed as is, and the
			// equals flag keeps its previous value.
			item.kernel.setApiAttributes(attributesArray);
		} else {
			equals = apiAttributes.contains(attributesArray);
			if (equals) {
				return;
			}
			apiAttributes.putAll(attributesArray, true);
		}
		
		// The merged attributes are rebuilt after the API part changes, with the kernel as the
		// source of the item API attributes.
		DeviceItemAttributes attributes = new DeviceItemAttributes(propertyManager, 
				device.getDeviceItems(), 
				getConfiguringDeviceInternal(), 
				item.kernel.getDCOInternal().getDeviceClassObjectSpiInternal(), 
				item.kernel);
		attributes.create();
		item.kernel.setAttributes(attributes.getAttributes());
	}

	@Override
	public boolean equals(DAPropertyArray<Object> oldValue, DAPropertyArray<Object> newValue) {
		return equals;
	}

	@Override
	public void fireEvent(DAPropertyArray<Object> oldValue, DAPropertyArray<Object> newValue) {
		device.getApiDeviceManager().storeAndAddUpdateDeviceItemTask(item);
	}
}

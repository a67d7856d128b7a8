/*
 * Applies configured attributes to a device as a property change. setValue() converts the
 * configuration map, merges it into the device's API attributes and rebuilds the merged
 * attributes. It records whether anything changed in a flag, which equals() then returns.
 * fireEvent() asks the device manager to store the device and queue an update task.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.fim.UnregisterDeviceTask;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;

import java.util.HashMap;

public class DeviceAttributesConfig extends DevicePropertyChange<DAPropertyArray<Object>, UnregisterDeviceTask> {
    
    private DAPropertyManager propertyManager;
    
    private HashMap<String, Object> configAttributes;
    
    /**
     * Result of the last setValue(), so equals() is meaningful only after setValue() has run.
     */
    private boolean equals;
    
    public DeviceAttributesConfig(DAPropertyManager propertyManager, DeviceImpl device, HashMap<String, Object> configAttributes) {
        super(device, null);
        
        this.propertyManager = propertyManager;
        this.configAttributes = configAttributes;
    }
    
    @Override
    public DAPropertyArray<Object> getCurrentValue() {
        return device.getApiAttributes();
    }

    @Override
    public void setValue() {
        // A null array from the configuration map counts as no change, and the device is left
        // untouched.
        DAPropertyArray<Object> attributesArray = propertyManager.getDAPropertyArray(configAttributes);
        if (attributesArray == null) {
            equals = true;
            
            return;
        }
        DAPropertyArray<Object> apiAttributes = device.getApiAttributes();
        if (apiAttributes == null) {
            // With no existing API attributes, the converted array is installed as is, and the
            // flag is left unchanged.
            device.setApiAttributes(attributesArray);
        } else {
            // If every configured entry is already present, nothing is written and the merged
            // attributes are not rebuilt.
            equals = apiAttributes.contains(attributesArray);
            if (equals) {
                return;
            }
            // Merged into the existing array in place, passing true as the extra putAll argument.
            apiAttributes.putAll(attributesArray, true);
        }
        // Rebuilt from the configuring internal device and this device, so that the merged
        // attributes reflect the new API attributes.
        DeviceAttributesInternal attributes = new DeviceAttributesInternal(propertyManager, getConfiguringDeviceInternal(), device);
        attributes.create();
        device.setAttributes(attributes.getAttributes());
    }
    
    @Override
    public boolean equals(DAPropertyArray<Object> oldValue, DAPropertyArray<Object> newValue) {
        // Ignores both arguments and returns the flag computed in setValue().
        return equals;
    }
    
    @Override
    public void fireEvent(DAPropertyArray<Object> oldValue, DAPropertyArray<Object> newValue) {
        // The device is passed as a whole, since its API and merged attributes were already
        // updated in setValue().
        device.getApiDeviceManager().storeAndAddUpdateDeviceTask(device);
    }
}

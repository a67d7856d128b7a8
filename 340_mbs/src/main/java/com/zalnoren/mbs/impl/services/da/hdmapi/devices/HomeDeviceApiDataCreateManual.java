/*
 * Prepares API data for a manually created device from a create operation. create takes the UID
 * from the descriptor and falls back to the SPI add operation. convertToProperties merges the
 * descriptor's additional properties and its attributes into one array of string properties.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateManual;

public class HomeDeviceApiDataCreateManual<D extends HomeDeviceDescriptorInternal>
extends HomeDeviceApiData {
    
    private D descriptor;
    private HomeDeviceDescriptorAddHD descriptorAdd;
    private OperationAddSpi operationAddSpi;
    
    
    public HomeDeviceApiDataCreateManual(OperationCreateManual<D> operationCreateManual) {
        descriptor = operationCreateManual.getDescriptor();
        // Non null only for an add descriptor, which makes convertToProperties return null.
        descriptorAdd = descriptor instanceof HomeDeviceDescriptorAddHD
                ? (HomeDeviceDescriptorAddHD) descriptor
                : null;
        operationAddSpi = operationCreateManual.getOperationAddSpi();
    }
    
    public void create() {
        // the descriptor UID takes precedence over the initial UID of the SPI operation
        deviceUID = descriptor.getUID();
        if (deviceUID == null) {
            // Reached only when the descriptor has no UID; deviceUID stays null if the operation's
            // initial UID is null too.
            deviceUID = operationAddSpi.getInitialUID();
        }
    }
    
    public DAPropertyArray<String> convertToProperties() {
        if (descriptorAdd != null) {
            // no conversion for add descriptors
            return null;
        }
        
        DAPropertyArray<String> additionalProperties = descriptor.getAdditionalProperties();
        DAPropertyArray<Object> attributes = descriptor.getAttributes();
        
        int propsSize = additionalProperties == null ? 0 : additionalProperties.size();
        int attrSize = attributes == null ? 0 : attributes.size();
        // Example: 2 additional properties and 3 attributes give an array of capacity 5. Null or
        // empty collections on both sides give 0 and a null result.
        int size = propsSize + attrSize;
        if (size == 0) {
            return null;
        }
        
        DAPropertyArray<String> deviceProperties = new DAPropertyArray<String>(size);
        // additional properties first, then the attributes converted to String values
        for (int i = 0; i < propsSize; i++) {
            deviceProperties.put(additionalProperties.getProperty(i), additionalProperties.getValue(i));
        }
        for (int i = 0; i < attrSize; i++) {
            // convertAttributeValue turns each attribute object into the string stored under the
            // same property name.
            String valueString = descriptor.convertAttributeValue(attributes.getValue(i));
            deviceProperties.put(attributes.getProperty(i), valueString);
        }
        return deviceProperties;
    }
}

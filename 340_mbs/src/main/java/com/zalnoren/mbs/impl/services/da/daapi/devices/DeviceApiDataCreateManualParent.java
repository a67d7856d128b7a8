/*
 * Supplies the init() step for a manually created parent device. It takes the UID from the
 * descriptor or generates one, merges descriptor and SPI tags, and builds attributes from the
 * descriptor. The descriptor's attributes become the API attributes in the constructor, before
 * create() calls init().
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateManual;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DeviceApiDataCreateManualParent<D extends HomeDeviceDescriptorInternal> extends DeviceApiDataCreateManual<D> {

    public DeviceApiDataCreateManualParent(DAPropertyManager propertyManager, DAApiDeviceManager apiDeviceManager, OperationCreateManual<D> operationCreateManual) {
        super(propertyManager, apiDeviceManager, operationCreateManual);
        
        // Set here so that these user attributes are already in place when init() builds the
        // merged attributes.
        this.apiAttributes = descriptor.getAttributes();
    }
    
    @Override
    protected void init() {
        uid = descriptor.getUID();
        // A descriptor without a UID gets one generated from the adapter name and SPI UID, and
        // isUserUID is then false. For example, a null descriptor UID yields
        // createDeviceUID(adapterName, spiUID).
        if (uid == null) {
            String adapterName = operationAddSpi.getAdapterName();
            String spiUID = operationAddSpi.getSpiUID();
            uid = DAApiUtility.createDeviceUID(adapterName, spiUID);
            isUserUID = false;
        } else {
            isUserUID = true;
        }
        initDeviceTags();
        
        DeviceAttributesDescriptor<D> attributesDescriptor = new DeviceAttributesDescriptor<D>(propertyManager, operationAddSpi, descriptor);
        attributesDescriptor.create();
        attributes = attributesDescriptor.getAttributes();
    }
    
    @Override
    public DeviceItems getDeviceItems() {
        // A new parent has no existing device items.
        return null;
    } 

    public void initDeviceTags() {
        Set<String> spiTags = operationAddSpi.getSpiTags();
        // Builds a union in a mutable set: descriptor tags first, when the descriptor is a
        // DeviceDescriptorCreate, then SPI tags; duplicates collapse.
        tags = new HashSet<String>(4);
        if (descriptorCreate != null)
            tags.addAll(descriptorCreate.getTags());
        if (spiTags != null) {
            tags.addAll(spiTags);
        }
        // An empty result is replaced by the shared empty set, and a non-empty one is wrapped
        // read-only.
        tags = tags.isEmpty() ? CommonUtility.<String>emptySet() : Collections.unmodifiableSet(tags);
    }
}

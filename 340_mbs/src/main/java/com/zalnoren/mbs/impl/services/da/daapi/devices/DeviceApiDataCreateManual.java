/*
 * Builds API data for a device created manually from a descriptor. The subclass's init() sets the
 * identity fields. create() then builds item data for each functional device class in the SPI
 * adding data, matching each class to a user item descriptor when one exists. The descriptor's
 * additional properties are handed to every item.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddingData;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateManual;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;

import java.util.ArrayList;

public abstract class DeviceApiDataCreateManual<D extends HomeDeviceDescriptorInternal> extends DeviceApiData {
    
    protected DAPropertyManager propertyManager;
    
    protected DAApiDeviceManager apiDeviceManager;
    
    protected OperationAddSpi operationAddSpi;
    
    protected D descriptor;
    
    /**
     * The same descriptor cast to DeviceDescriptorCreate, or null when it is not one; only then
     * are item descriptors and extra tags available.
     */
    protected DeviceDescriptorCreate descriptorCreate;
    
    public DeviceApiDataCreateManual(DAPropertyManager propertyManager, DAApiDeviceManager apiDeviceManager, OperationCreateManual<D> operationCreateManual) {
        this.propertyManager = propertyManager;
        this.apiDeviceManager = apiDeviceManager;
        
        this.operationAddSpi = operationCreateManual.getOperationAddSpi();
        this.descriptor = operationCreateManual.getDescriptor();
        this.descriptorCreate = (descriptor instanceof DeviceDescriptorCreate) ? (DeviceDescriptorCreate) descriptor : null;
        
        this.itemUIDs = null;
        this.configurationInfo = null;
    }
    
    protected abstract void init();
    
    /**
     * Final, so every subclass follows the same order: init() runs first, then the UID is
     * recorded, then items are built.
     */
    public final void create() {
        addingUIDs = new ArrayList<String>(4);
        
        init();
        addingUIDs.add(uid);
        
        DeviceClassObjectSpiAddingData[] dcoSpiData = operationAddSpi.getDCOSpiData();
        // With no device class data, only the parent is created and itemsApiData stays unset.
        if (dcoSpiData == null) { // only parent
            return;
        }
        String adapterName = operationAddSpi.getAdapterName();
        String spiUID = operationAddSpi.getSpiUID();
        
        // Read once and shared by every item built in the loop below.
        DAPropertyArray<String> apiProperties = descriptor.getAdditionalProperties();
        
        ArrayList<DeviceItemDescriptorCreate> itemDescriptors = (descriptorCreate == null) ? null : descriptorCreate.getItemDescriptors();
        
        int size = dcoSpiData.length;
        initItemsApiData(size);
        for (int i = 0; i < size; i++) {
            // Only the first interface in the class array is used; its name becomes both the map
            // key and the mapping lookup key.
            Class<?> dcInterface = dcoSpiData[i].getClassArray().get()[0];
            String dcName = dcInterface.getName();
            // A non-functional class is recorded with a null value and gets no item data or
            // descriptor lookup.
            if (!apiDeviceManager.isFunctionalItem(adapterName, spiUID, dcoSpiData[i], dcInterface)) {
                itemsApiData.put(dcName, null);
                
                continue;
            }
            MappingCreateDataInternal mappingCreateDataInternal = operationAddSpi.getMappingCreateDataInternal(dcName);
            // With no item descriptors at all, the lookup is skipped and the item is built with a
            // null descriptor.
            DeviceItemDescriptorCreate itemDescriptor = (itemDescriptors == null) ? null : getItemDescriptor(itemDescriptors, dcInterface);
            DeviceItemApiDataCreateManual itemApiData = new DeviceItemApiDataCreateManual(apiDeviceManager, propertyManager, this, itemDescriptor, mappingCreateDataInternal, dcoSpiData[i], apiProperties);
            itemApiData.create();
            
            itemsApiData.put(dcName, itemApiData);
        }
    }
    
    /**
     * Linear search comparing Class objects by identity. It returns the first descriptor whose API
     * object class is exactly dcInterface, and null if none matches.
     */
    private static DeviceItemDescriptorCreate getItemDescriptor(ArrayList<DeviceItemDescriptorCreate> itemDescriptors, Class<?> dcInterface) {
        int size = itemDescriptors.size();
        for (int i = 0; i < size; i++) {
            DeviceItemDescriptorCreate itemDescriptor = itemDescriptors.get(i);
            if (dcInterface == itemDescriptor.getDescriptorData().getApiObjectClass()) {
                return itemDescriptor;
            }
        }
        
        return null;
    }
    
    public final OperationAddSpi getOperationAddSpi() {
        return operationAddSpi;
    }
    
    /**
     * The parent returns null here, while the child returns the existing device's items.
     */
    public abstract DeviceItems getDeviceItems();
}

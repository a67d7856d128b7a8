/*
 * Builds API data for a device that was added automatically from an SPI-side device. The
 * subclass's init() sets the UID, tags and attributes. create() then walks the SPI device class
 * objects and builds item data for each functional class, keyed by class name. create() must be
 * called after construction, because the constructor only stores collaborators and clears the
 * fields this flow does not use.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;

import java.util.ArrayList;

public abstract class DeviceApiDataCreateAuto extends DeviceApiData {
    
    protected DAPropertyManager propertyManager;
    
    protected DAApiDeviceManager apiDeviceManager;
    
    protected HomeDeviceSpiInternal deviceSpiInternal;
    
    protected OperationAddingSpiDevice operationAdding;
    
    protected OperationAddSpi operationAddSpi;
    
    public DeviceApiDataCreateAuto(DAPropertyManager propertyManager, DAApiDeviceManager apiDeviceManager, HomeDeviceSpiInternal deviceSpiInternal, OperationAddingSpiDevice operationAdding, OperationAddSpi operationAddSpi) {
        this.propertyManager = propertyManager;
        this.apiDeviceManager = apiDeviceManager;
        this.deviceSpiInternal = deviceSpiInternal;
        this.operationAdding = operationAdding;
        this.operationAddSpi = operationAddSpi;
        
        // These fields stay null for automatically created devices; in particular, apiAttributes
        // is null when init() passes it on to the attribute builder.
        this.itemUIDs = null;
        this.configurationInfo = null;
        this.apiAttributes = null;
    }
    
    protected abstract void init();
    
    public void create() {
        // Allocated before init() so that the list exists when the device UID is appended.
        addingUIDs = new ArrayList<String>(4);
        
        init();
        // Added after init(), because init() is what assigns uid.
        addingUIDs.add(uid);
        
        ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternals = deviceSpiInternal.getDCOSpiInternals();
        // A null list means the device has no item classes, so only the parent data is built and
        // itemsApiData stays unset.
        if (dcoSpiInternals == null) { // only parent
            return;
        }
        String adapterName = deviceSpiInternal.getAdapterName();
        String spiUID = deviceSpiInternal.getSpiUID();
        
        int size = dcoSpiInternals.size();
        initItemsApiData(size);
        for (int i = 0; i < size; i++) {
            DeviceClassObjectSpiInternal dcoSpiInternal = dcoSpiInternals.get(i);
            String dcName = dcoSpiInternal.getDeviceClass();
            // Non-functional classes keep their key with a null value, so the map still records
            // every device class that the SPI reported.
            if (!apiDeviceManager.isFunctionalItem(adapterName, spiUID, dcoSpiInternal)) {
                itemsApiData.put(dcName, null);
                
                continue;
            }
            MappingCreateDataInternal mappingCreateDataInternal = operationAddSpi.getMappingCreateDataInternal(dcoSpiInternal);
            // Each item receives this parent object together with the shared operation and mapping
            // data, and is built right away through create().
            DeviceItemApiDataCreateAuto itemApiData = new DeviceItemApiDataCreateAuto(apiDeviceManager, propertyManager, this, operationAdding, deviceSpiInternal, dcoSpiInternal, mappingCreateDataInternal);
            itemApiData.create();
            
            itemsApiData.put(dcName, itemApiData);
        }
    }
}

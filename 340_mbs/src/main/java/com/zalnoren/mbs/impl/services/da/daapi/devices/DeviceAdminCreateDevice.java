/*
 * Creates a device through a protocol adapter, from either a property map or a DeviceDescriptor.
 * Both public entry points build an InitialDeviceProperties and a DeviceDescriptorCreate, then
 * share one private create. That method adds the parent device, then one child device per child
 * item descriptor with the parent set, and finally marks the parent as finished and configures it
 * if the manager asks for that. If any step throws, the partly created parent is removed and the
 * original exception is rethrown. A lock supplied by the caller guards the closed check, the
 * item-map building and the status change, while waits and adapter calls run outside it.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.services.da.DeviceDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DeviceAdminCreateDevice {
    private DACore da;
    private DAApiDeviceManager apiDeviceManager;
    /**
     * Shared with the caller; every closed check and status change in this class synchronizes on
     * it.
     */
    private Object lock;

    public DeviceAdminCreateDevice(DAApiDeviceManager apiDeviceManager, Object lock) {
        this.da = apiDeviceManager.getDA();
        this.apiDeviceManager = apiDeviceManager;
        this.lock = lock;
    }

    public DeviceImpl create(Map<String, ?> properties) {
        // A copy is handed to the descriptor helpers, while the caller's original map goes on to
        // the shared create and the adapter.
        HashMap<String, Object> myProperties = new HashMap<String, Object>(properties);
        InitialDeviceProperties initDeviceProps = new InitialDeviceProperties(this.apiDeviceManager, myProperties);
        AdapterInternal ad = initDeviceProps.getAdapterInternal();
        ArrayList<DeviceItemDescriptorCreate> id = initDeviceProps.getParentItemDescriptors();
        DeviceDescriptorCreate dd = new DeviceDescriptorCreate(this.da, ad, myProperties, id);
        return this.create(initDeviceProps, dd, ad, properties);
    }

    public DeviceImpl create(DeviceDescriptor ds) {
        InitialDeviceProperties initDeviceProps = new InitialDeviceProperties(this.apiDeviceManager, ds);
        AdapterInternal ad = initDeviceProps.getAdapterInternal();
        ArrayList<DeviceItemDescriptorCreate> id = initDeviceProps.getParentItemDescriptors();
        DeviceDescriptorCreate dd = new DeviceDescriptorCreate(this.da, ad, id, ds);
        // Rebuilds a property map from the descriptor so the adapter receives properties just as
        // in the map-based entry point; six entries with load factor 1.0 fit without a rehash.
        HashMap properties = new HashMap(6, 1.0f);
        properties.put("uid", ds.getUID());
        properties.put("name", ds.getName());
        properties.put("tags", ds.getTags());
        properties.put("adapter.name", ds.getAdapterName());
        properties.put("items", ds.getItems());
        Map<String, ?> sproperties = ds.getAttributes();
        // The attributes fall back to getAttributesValues only when getAttributes returns null.
        if (sproperties == null) {
            sproperties = ds.getAttributesValues();
        }
        properties.put("attributes", sproperties);
        return this.create(initDeviceProps, dd, ad, properties);
    }

    private DeviceImpl create(InitialDeviceProperties initDeviceProps, DeviceDescriptorCreate dd, AdapterInternal ad, Map<String, ?> properties) {
        DeviceImpl parentDevice;
        OperationCreateManualDA operation = new OperationCreateManualDA(true);
        RuntimeException runtimeException = null;
        Error error = null;
        try {
            this.processCreate(operation, dd, null, ad, properties);
            // processCreate has waited for the add task, so the operation holds the created parent
            // by now.
            parentDevice = operation.getDevice();
            this.processCreateChildren(initDeviceProps, parentDevice, ad, dd, properties);
            this.parentDeviceAdded(parentDevice);
            return parentDevice;
        }
        catch (RuntimeException e) {
            runtimeException = e;
        }
        catch (Error e) {
            error = e;
        }
        // creation failed: remove the partially created device before rethrowing
        parentDevice = operation.getDevice();
        if (parentDevice != null) {
            OperationRemoveManualFromDACore operationRemove = new OperationRemoveManualFromDACore(this.apiDeviceManager.getDeviceManager(), parentDevice);
            try {
                // Errors from the removal are only logged, so the exception that caused the
                // rollback is the one the caller sees.
                operationRemove.removeHomeDeviceByHDM(parentDevice.getUID(), ad.getAdapterName(), true, true, false, false, false, -1);
            }
            catch (Throwable e) {
                DAApiLog.errorDevices(e.getMessage(), e);
            }
            // Waits for the removal tasks to finish before rethrowing.
            operationRemove.waitTasks();
        }
        if (runtimeException != null) {
            throw runtimeException;
        }
        // The shown calls declare no checked exceptions, so reaching here without a
        // RuntimeException means an Error was caught and this variable is set.
        throw error;
    }

    private void processCreateChildren(InitialDeviceProperties initDeviceProps, DeviceImpl parentDevice, AdapterInternal ad, DeviceDescriptorCreate dd, Map<String, ?> properties) {
        ArrayList<DeviceItemDescriptorCreate> childItemDescriptors;
        // A null child list means the device is created as a single parent with no children.
        if ((childItemDescriptors = initDeviceProps.getChildItemDescriptors()) == null) {
            return;
        }
        ArrayListPool listPool = this.da.getPoolManager().getArrayListPool();
        // One pooled list is reused so each child descriptor holds exactly one item: with three
        // child items, the loop adds three separate devices, clearing the list after each.
        ArrayList<DeviceItemDescriptorCreate> childItemDescriptor = listPool.getList(1, false);
        int descriptorCreateSize = childItemDescriptors.size();
        // Every child gets the parent descriptor's SPI properties as its attributes.
        HashMap<String, String> attributes = dd.getDeviceSpiProperties();
        int i = 0;
        while (i < descriptorCreateSize) {
            DeviceItemDescriptorCreate itemDescriptor = childItemDescriptors.get(i);
            childItemDescriptor.add(itemDescriptor);
            DeviceDescriptorCreate descriptor = new DeviceDescriptorCreate(this.da, ad, childItemDescriptor, attributes);
            OperationCreateManualDA operation = new OperationCreateManualDA(true);
            // Passing parentDevice makes getDeviceSpiProperties add the parent's SPI UID under
            // "parent.UID".
            this.processCreate(operation, descriptor, parentDevice, ad, properties);
            childItemDescriptor.clear();
            ++i;
        }
        listPool.release(childItemDescriptor);
    }

    private void processCreate(OperationCreateManualDA operation, DeviceDescriptorCreate dd, DeviceImpl parentDevice, AdapterInternal ad, Map<String, ?> properties) {
        try {
            this.addDeviceSecure(operation, dd, parentDevice, ad, properties, false);
        }
        catch (UnsupportedOperationException e) {
            // An UnsupportedOperationException from the add is reported to the caller as an
            // IllegalArgumentException.
            Utility.throwIllegalArgumentException(e.getMessage(), DAApiLog.DEVICES);
            return;
        }
        // Blocks until the add task completes so the caller can read the device from the
        // operation.
        operation.waitTask();
    }

    public void addDeviceSecure(OperationCreateManualDA operation, DeviceDescriptorCreate dd, DeviceImpl parentDevice, AdapterInternal ad, Map<String, ?> properties, boolean isConfigured) {
        // The adapter name must be set first, because getDeviceSpiProperties uses dd.getAdapter()
        // in its error message and in the device-class check.
        dd.setAdapter(ad.getAdapterName());
        HashMap<String, Object> deviceSpiProperties = DeviceAdminCreateDevice.getDeviceSpiProperties(dd, parentDevice, ad);
        HashMap<String, DeviceItemDescriptorCreateData> itemDescriptorData;
        Object lockObject = this.lock;
        // Under the lock, a closed Device Access is rejected before any item data is collected.
        synchronized (lockObject) {
            if (this.da.isClosed()) {
                Utility.throwIllegalStateException("The Device Access is stopped", DAApiLog.DEVICES);
            }
            ArrayList<DeviceItemDescriptorCreate> itemDescriptors = dd.getItemDescriptors();
            if (itemDescriptors == null) {
                itemDescriptorData = null;
            } else {
                int size = itemDescriptors.size();
                itemDescriptorData = new HashMap<String, DeviceItemDescriptorCreateData>(size, 1.0f);
                int i = 0;
                while (i < size) {
                    DeviceItemDescriptorCreateData idd = itemDescriptors.get(i).getDescriptorData();
                    // Item data is keyed by adapter object class name, so two descriptors with the
                    // same class name leave only the later one in the map.
                    itemDescriptorData.put(idd.getAdapterObjectClassName(), idd);
                    ++i;
                }
            }
        }
        // Operation setup and the adapter call run outside the lock.
        operation.init(this.apiDeviceManager.getDeviceManager(), ad.getSpiDeviceManager());
        operation.init(dd, itemDescriptorData, deviceSpiProperties, isConfigured);
        operation.addHomeDevice(ad, properties);
    }

    private static HashMap<String, Object> getDeviceSpiProperties(DeviceDescriptorCreate dd, DeviceImpl parentDevice, AdapterInternal ad) {
        // When the descriptor already has an SPI map it is reused and changed in place rather than
        // copied.
        HashMap<String, Object> deviceSpiProperties = dd.getSpiProperties() != null ? (HashMap) dd.getSpiProperties() : new HashMap(4, 1.0f);
        if (dd.getUID() != null) {
            deviceSpiProperties.put("UID", dd.getUID());
        }
        if (parentDevice != null) {
            HomeDeviceInternal parentDeviceInternal = parentDevice.getDeviceInternal();
            HomeDeviceSpiInternal parentDeviceSpiInternal = parentDeviceInternal.getDeviceSpiInternal();
            // A child needs its parent's SPI device; without one the creation is rejected as an
            // illegal argument.
            if (parentDeviceSpiInternal == null) {
                Utility.throwIllegalArgumentException("An application creates device for protocol adapter '" + dd.getAdapter() + "' with parent device '" + parentDevice.getUID() + "' but parent HomeDeviceSpi doesn't exist", DAApiLog.DEVICES);
                return null;
            }
            String parentUIDSpi = parentDeviceSpiInternal.getSpiUID();
            deviceSpiProperties.put("parent.UID", parentUIDSpi);
        }
        String[] deviceClasses = dd.getDeviceClasses();
        if (deviceClasses != null) {
            // Device classes are validated against the adapter before being stored under
            // "device.classes".
            Utility.checkDeviceClasses(deviceClasses);
            Utility.checkDeviceClassType(ad, dd.getAdapter(), deviceSpiProperties, null, deviceClasses, null, true, false);
            deviceSpiProperties.put("device.classes", deviceClasses);
        }
        return deviceSpiProperties;
    }

    private void parentDeviceAdded(DeviceImpl device) {
        boolean hasToConfigure = false;
        Object lockObject = this.lock;
        synchronized (lockObject) {
            if (this.da.isClosed()) {
                // If Device Access closed while the device was being created, the device is
                // neither marked finished nor configured.
                return;
            }
            if (DAApiLog.getDebugDevices()) {
                DAApiLog.debugDevices("The device '" + device.getUID() + "' adding is finished");
            }
            device.setAddingOperationFinished();
            // Configuration is decided under the lock but run after it is released.
            hasToConfigure = this.apiDeviceManager.deviceStatusChanged(device, false, false, true);
        }
        if (hasToConfigure) {
            this.apiDeviceManager.getDeviceManager().configureDevice(device.getDeviceInternal());
        }
    }
}

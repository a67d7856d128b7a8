/*
 * Builds, for a device and for its children when it has any, a map from each device to the item
 * data of its device class objects. Subclasses call createDeviceSpiInternals from their own load
 * methods and supply createDeviceItemApiData, which decides how each item's data is made. Each
 * call replaces the stored result, which callers read through getDeviceSpiInternals.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class OperationLoadDevice {
    protected DAApiDeviceManager apiDeviceManager;
    /**
     * Outer key is a device; the inner map goes from device class name to item data. An inner
     * value is null for a non-functional object, and a whole inner map is null when the device
     * reports no objects.
     */
    private HashMap<HomeDeviceSpiInternal, HashMap<String, DeviceItemApiData>> deviceSpiInternals;

    public OperationLoadDevice(DAApiDeviceManager apiDeviceManager) {
        this.apiDeviceManager = apiDeviceManager;
    }

    public HashMap<HomeDeviceSpiInternal, HashMap<String, DeviceItemApiData>> getDeviceSpiInternals() {
        return deviceSpiInternals;
    }

    protected void createDeviceSpiInternals(HomeDeviceSpiInternal deviceSpiInternal) {
        // A null list of child UIDs means a single device, so the map is sized for one entry with
        // load factor 1, which keeps it from growing.
        if (deviceSpiInternal.getChildInitialUIDs() == null) {
            // load the device's DCO's without children
            deviceSpiInternals = new HashMap<HomeDeviceSpiInternal, HashMap<String, DeviceItemApiData>>(1, 1);
            deviceSpiInternals.put(deviceSpiInternal, loadItem(deviceSpiInternal));
        } else {
            // load the device's DCO's and its children DCO's
            deviceSpiInternals = new HashMap<HomeDeviceSpiInternal, HashMap<String, DeviceItemApiData>>(4, 1);
            collectDevicesRecursive(deviceSpiInternal);
        }
    }

    /**
     * Walks depth-first, storing the parent before its children in list order; a device reached
     * twice keeps only the last inner map built for it.
     */
    private void collectDevicesRecursive(HomeDeviceSpiInternal deviceSpiInternal) {
        deviceSpiInternals.put(deviceSpiInternal, loadItem(deviceSpiInternal));
        ArrayList<HomeDeviceSpiInternal> childDeviceSpiInternals = deviceSpiInternal.getChildDeviceSpiInternals();
        if(childDeviceSpiInternals == null) {
            return;
        }
        int size = childDeviceSpiInternals.size();
        for (int i = 0; i < size; i++) {
            collectDevicesRecursive(childDeviceSpiInternals.get(i));
        }
    }

    /**
     * Returns null when the device reports no objects. Example: three objects, one of them not
     * functional, give three keys, one of which maps to null.
     */
    private HashMap<String, DeviceItemApiData> loadItem(HomeDeviceSpiInternal deviceSpiInternal) {
        ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternals = deviceSpiInternal.getDCOSpiInternals();
        if (dcoSpiInternals == null) {
            return null;
        }
        String adapterName = deviceSpiInternal.getAdapterName();
        String spiUID = deviceSpiInternal.getSpiUID();
        int size = dcoSpiInternals.size();
        // Capacity equals the object count with load factor 1, so the map is not rehashed while it
        // is filled.
        HashMap<String, DeviceItemApiData> itemsApiData = new HashMap<String, DeviceItemApiData>(size, 1);
        for (int i = 0; i < size; i++) {
            DeviceClassObjectSpiInternal dcoSpiInternal = dcoSpiInternals.get(i);
            String dcName = dcoSpiInternal.getDeviceClass();
            // Non-functional objects keep their key with a null value, so containsKey still lists
            // every class. Two objects with the same class name leave only the later one's value.
            if (!apiDeviceManager.isFunctionalItem(adapterName, spiUID, dcoSpiInternal)) {
                itemsApiData.put(dcName, null);
                continue;
            }
            DeviceItemApiData itemApiData = createDeviceItemApiData(deviceSpiInternal, dcoSpiInternal);
            itemsApiData.put(dcName, itemApiData);
        }
        return itemsApiData;
    }

    protected abstract DeviceItemApiData createDeviceItemApiData(
            HomeDeviceSpiInternal deviceSpiInternal,
            DeviceClassObjectSpiInternal dcoSpiInternal);
}

/*
 * Loads one device through the API device manager and, if the manager knows it, builds item data
 * for that device and for any children. Item data is built against the device found here, so load
 * must run before the inherited map is read.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

public class OperationLoadChildDevice extends OperationLoadDevice {
    private DeviceImpl device;

    /**
     * Starts as true, so it reads true before load runs; only load turns it false.
     */
    private boolean isLoaded = true;

    public OperationLoadChildDevice(DAApiDeviceManager apiDeviceManager) {
        super(apiDeviceManager);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public DeviceImpl getDevice() {
        return device;
    }

    public void load(HomeDeviceSpiInternal deviceSpiInternal) {
        device = apiDeviceManager.getDevice(deviceSpiInternal);
        // With no known device, no item maps are built and getDeviceSpiInternals keeps its earlier
        // value, which is null on a new instance.
        if (device == null) {
            isLoaded = false;
            return;
        }

        createDeviceSpiInternals(deviceSpiInternal);
    }

    protected DeviceItemApiData createDeviceItemApiData(
            HomeDeviceSpiInternal deviceSpiInternal,
            DeviceClassObjectSpiInternal dcoSpiInternal) {
        // Uses the device that load stored; the last argument is passed as false.
        return apiDeviceManager.createDeviceItemApiData(
                device,
                deviceSpiInternal,
                dcoSpiInternal,
                false);
    }


}

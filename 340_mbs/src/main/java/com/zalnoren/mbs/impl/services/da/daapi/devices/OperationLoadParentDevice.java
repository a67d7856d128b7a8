/*
 * Gets the stored API data for a device, or builds it when none is stored, and can then build item
 * data for the device and its children. The device data found by load is shared by every item it
 * builds, so load must run first.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

public class OperationLoadParentDevice extends OperationLoadDevice {
    private DAPropertyManager propertyManager;

    private DeviceApiData deviceApiData;

    public OperationLoadParentDevice(DAApiDeviceManager apiDeviceManager, DAPropertyManager propertyManager) {
        super(apiDeviceManager);
        this.propertyManager = propertyManager;
    }

    public DeviceApiData getDeviceApiData() {
        return deviceApiData;
    }

    public void load(HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal, boolean hasToLoadItems) {
        // The stored copy is tried first; only a null result leads to building fresh data from the
        // property manager and both device objects.
        deviceApiData = apiDeviceManager.getApiDeviceStorage().loadDevice(deviceInternal);
        if (deviceApiData == null) {
            deviceApiData = new DeviceApiDataInternal(propertyManager, deviceInternal, deviceSpiInternal);
        }

        // When items are not wanted, getDeviceSpiInternals keeps its earlier value, null on a new
        // instance.
        if (hasToLoadItems) {
            createDeviceSpiInternals(deviceSpiInternal);
        }
    }

    protected DeviceItemApiData createDeviceItemApiData(
            HomeDeviceSpiInternal deviceSpiInternal,
            DeviceClassObjectSpiInternal dcoSpiInternal) {
        // Each item is tied to the deviceApiData that load just set.
        return apiDeviceManager.createDeviceItemApiData(
                deviceApiData,
                deviceSpiInternal,
                dcoSpiInternal);
    }
}

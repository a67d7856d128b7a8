/*
 * Tracks Device services from the Netatmo adapter whose equipment is a station. For a matching
 * device it asks the device manager to create a WEATHER_STATION device carrying the device's name
 * and UID.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.zalnoren.mbs.services.da.Device;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public class NetatmoServiceTracker extends AbstractIotServiceTracker {
    public NetatmoServiceTracker(BundleContext context, DeviceManager deviceManager) throws InvalidSyntaxException {
        // LDAP filter requiring all three of objectClass Device, adapter.name Netatmo and
        // da.equipment station; createFilter throws InvalidSyntaxException if the text is
        // malformed.
        super(context, context.createFilter(
                "(&(" + "objectClass" + "=" + Device.class.getName() + ")(" + "adapter.name" + "=" + "Netatmo"
                        + ")(" + "da.equipment" + "=" + "station" + "))"),
                deviceManager);
    }

    @Override
    protected void createCommonDeviceFunctional(Device netatmoDevice) {
        String uid = netatmoDevice.getUID();
        String name = netatmoDevice.getName();
        Map<String, String> properties = new HashMap<>();
        properties.put("name", name);
        properties.put("itemName", name);
        // The device name fills both name and itemName, and the device UID fills both daDeviceUid
        // and device.uid.
        properties.put("discoveryState", DeviceDiscoveryStatusEnum.DISCOVERED.toString());
        properties.put("daDeviceUid", netatmoDevice.getUID());
        properties.put("device.uid", uid);
        deviceManager.createDevice("Netatmo", "WEATHER_STATION", properties);
    }

}

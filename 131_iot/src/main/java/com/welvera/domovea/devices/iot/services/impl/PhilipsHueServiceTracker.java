/*
 * Tracks light devices from the Philips Hue adapter. For a matching device it asks the device
 * manager to create a dimmable LIGHT device that records the bridge IP and MAC addresses found in
 * the device's attributes.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.zalnoren.mbs.services.da.Device;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public class PhilipsHueServiceTracker extends AbstractIotServiceTracker {

    public PhilipsHueServiceTracker(BundleContext context, DeviceManager deviceManager) throws InvalidSyntaxException {
        // All four conditions must hold: objectClass Device, adapter.name PhilipsHue, da.operates
        // lights.single and da.equipment light, so devices whose equipment is bridge are not
        // tracked.
        super(context, context.createFilter("(&(" + "objectClass" + "=" + Device.class.getName() + ")(" + "adapter.name" + "="
                + "PhilipsHue" + ")(" + "da.operates" + "=" + "lights.single" + ")("
                + "da.equipment" + "=" + "light" + "))"), deviceManager);
    }

    @Override
    protected void createCommonDeviceFunctional(Device philipsHueDevice) {
        String name = philipsHueDevice.getName();
        Map<String, ?> attributes = philipsHueDevice.getAttributes();
        // The bridge attributes are cast to String and copied as they are, so a missing attribute
        // becomes a null value in the properties map.
        String bridgeIPAddress = (String) attributes.get("bridge.address.ip");
        String bridgeMACAddress = (String) attributes.get("bridge.address.mac");

        Map<String, String> properties = new HashMap<>();
        properties.put("name", name);
        properties.put("itemName", name);
        properties.put("discoveryState", DeviceDiscoveryStatusEnum.DISCOVERED.toString());
        properties.put("daDeviceUid", philipsHueDevice.getUID());
        properties.put("device.uid", philipsHueDevice.getUID());
        // Every tracked light is declared dimmable, whatever its own attributes say.
        properties.put("isDimmable", Boolean.toString(true));
        properties.put("bridge.address.ip", bridgeIPAddress);
        properties.put("bridge.address.mac", bridgeMACAddress);

        deviceManager.createDevice("PhilipsHue", "LIGHT", properties);
    }

}

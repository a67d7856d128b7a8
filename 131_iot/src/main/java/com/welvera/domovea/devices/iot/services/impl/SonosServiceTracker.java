/*
 * Tracks Sonos music Device services that have an address and operate as either music.single or
 * music.group. For each such device passed to createCommonDeviceFunctional, it creates a
 * "Sonos"/"AUDIO" device in DeviceManager, marked as discovered.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.zalnoren.mbs.services.da.Device;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

/** Service tracker listening to sonos speaker devices */
public class SonosServiceTracker extends AbstractIotServiceTracker {

	public SonosServiceTracker(BundleContext context, DeviceManager deviceManager) throws InvalidSyntaxException {
		super(context, context.createFilter(
				"(&(objectClass=" + Device.class.getName() + ")" +
						"(" + "adapter.name" + "=" + "Sonos" + ")" +
						"(address=*)" +
						"(|("+ "da.operates" + "=" + "music.single" + ")(" + "da.operates" + "=" + "music.group" + "))" +
						"("+ "da.equipment" + "=" + "music" + "))"), deviceManager);
	}

	@Override
	protected void createCommonDeviceFunctional(Device sonosDevice) {
		String name = sonosDevice.getName();
		Map<String, ?> attributes = sonosDevice.getAttributes();
		// The filter requires address=*, so a tracked device always has this attribute.
		String ipAddress = (String) attributes.get("address");

		Map<String, String> properties = new HashMap<>();
		properties.put("name", name);
		properties.put("itemName", name);
		properties.put("discoveryState", DeviceDiscoveryStatusEnum.DISCOVERED.toString());
		// SonosManagerImpl reads "daDeviceUid" back to map a created device to its Device uid when
		// it groups or ungroups.
		properties.put("daDeviceUid", sonosDevice.getUID());
		properties.put("device.uid", sonosDevice.getUID());
		properties.put("address", ipAddress);

		deviceManager.createDevice("Sonos", "AUDIO", properties);
	}
}

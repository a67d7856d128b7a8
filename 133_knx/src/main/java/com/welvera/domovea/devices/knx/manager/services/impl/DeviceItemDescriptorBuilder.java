/*
 * Builds a default device item descriptor for a device class. The first OSGi provider registered
 * for that class supplies the datapoint names, and each name becomes type, flags and address
 * attributes. The UID is formed from the device UID, an optional prefix and the class's simple
 * name.
 */
package com.welvera.domovea.devices.knx.manager.services.impl;

import com.zalnoren.mbs.services.da.DeviceItemDescriptor;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DeviceItemDescriptorBuilder {

	private DeviceItemDescriptorBuilder() {
		// Void Constructor to prevent instantiation
	}

	public static DeviceItemDescriptor buildDefaultDeviceDescriptor(BundleContext bc, Class<?> deviceClazz, String deviceUid, String pItemName, String pUIDPrefix) throws InvalidSyntaxException {

		String dpPrefix = deviceClazz.getSimpleName() + '.';

		Map<String, String> deviceItemAttributes = new HashMap<>();

		// The filter matches providers whose deviceClass property equals the full class name; if
		// none match, the attribute map stays empty.
		Collection<ServiceReference<KnxDeviceClassProvider>> sr = bc.getServiceReferences(KnxDeviceClassProvider.class, "(deviceClass=" + deviceClazz.getName() + ")");
		if(sr != null && !sr.isEmpty()) {
			KnxDeviceClassProvider provider = bc.getService(sr.iterator().next());
			if(provider.getDatapointNames() != null) {

				for(String datapoint : provider.getDatapointNames()) {
					deviceItemAttributes.put(dpPrefix + datapoint + ".type",provider.getDatapointDefaultType(datapoint));
					deviceItemAttributes.put(dpPrefix + datapoint + ".flags",provider.getDatapointDefaultFlags(datapoint));
					// The address attribute starts blank for each datapoint.
					deviceItemAttributes.put(dpPrefix + datapoint + ".address","");
				}
			}
		}		

		// For device UID dev1, prefix knx and class Light, the UID becomes dev1:knxLight; with a
		// null or empty prefix it is dev1:Light.
		StringBuilder uid = new StringBuilder(deviceUid);
		uid.append(':');			
		if(pUIDPrefix != null && ! pUIDPrefix.isEmpty())
			uid.append(pUIDPrefix);
		uid.append(deviceClazz.getSimpleName());

		return new DeviceItemDescriptor(deviceClazz.getName(), uid.toString(), pItemName, null, deviceItemAttributes);
	}
}

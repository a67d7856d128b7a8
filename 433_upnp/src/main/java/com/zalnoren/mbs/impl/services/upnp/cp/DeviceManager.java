/*
 * Publishes each UPnP device, the root and every embedded device below it, as its own OSGi
 * UPnPDevice service, with the device's descriptions as the service properties. Registrations are
 * stored by the device object's identity hash, so later calls reach the stored registration only
 * when passed the same device instances. Updates push changed descriptions to the existing
 * registrations, and removal tears the device tree down from the leaves upward.
 */
package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;

public class DeviceManager {

	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.DeviceManager");

	/**
	 * Integer identity hash of a device mapped to its ServiceRegistration; every access
	 * synchronizes on this map.
	 */
	private final Map registrations;

	{
		registrations = new HashMap(5);
	}

	/**
	 * Registers the device before descending depth-first into its embedded devices, so a root with
	 * two embedded devices ends up with three registrations.
	 */
	private void registerDevice(UPnPDeviceImpl device) {
		Hashtable props = (Hashtable) device.getDescriptions(null);

		ServiceRegistration reg = Shared.bc.registerService(UPnPDevice.class.getName(), device, props);

		synchronized (registrations) {
			registrations.put(new Integer(System.identityHashCode(device)), reg);
		}

		UPnPDeviceImpl[] embdevs = device.getEmbeddedDevices();
		if (embdevs != null) {
			for (int i = 0; i < embdevs.length; ++i) {
				registerDevice(embdevs[i]);
			}
		}

	}

	public final void updateRootDevice(UPnPDeviceImpl root, Map prevDeviceDescriptions) {
		if (root != null) {
			updateDevice(root, prevDeviceDescriptions);
		}
	}

	public final void addedRootDevice(UPnPDeviceImpl root) {
		if (root != null) {
			registerDevice(root);
		}
	}

	public void removedRootDevice(UPnPDeviceImpl root) {
		if (root == null) {
			return;
		}
		unregisterDevice(root);
	}

	/**
	 * Embedded devices are removed before their parent, and each device is disabled before its
	 * service is unregistered; a device with no stored registration is only disabled.
	 */
	private void unregisterDevice(UPnPDeviceImpl device) {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "DeviceManager.java", 67, "DeviceManager", "unregisterDevice",
					"removing device " + device.getUDN());
		}

		UPnPDeviceImpl[] devs = device.getEmbeddedDevices();
		for (int i = 0; i < devs.length; ++i) {
			unregisterDevice(devs[i]);
		}

		device.disable();
		ServiceRegistration reg;
		synchronized (registrations) {
			reg = (ServiceRegistration) registrations.remove(new Integer(System.identityHashCode(device)));
		}
		if (reg != null) {
			reg.unregister();
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "DeviceManager.java", 80, "DeviceManager", "unregisterDevice",
						"OSGi service unregistered.");
			}
		}
	}

	/**
	 * When the previous description stored under this UDN equals the current one, the early return
	 * also skips all embedded devices below it. Otherwise properties are set, and children
	 * visited, only if a registration exists and the description is non-null. With
	 * prevDeviceDescriptions null, every registered device in the branch is updated.
	 */
	private void updateDevice(UPnPDeviceImpl upnpDevice, Map prevDeviceDescriptions) {

		ServiceRegistration deviceSReg;
		synchronized (registrations) {
			deviceSReg = (ServiceRegistration) registrations
					.get(new Integer(System.identityHashCode(upnpDevice)));
		}
		Dictionary deviceDescription = upnpDevice.getDescriptions(null);
		if (null != prevDeviceDescriptions) {
			Dictionary prevDeviceDescription = (Dictionary) prevDeviceDescriptions.get(upnpDevice.getUDN());
			if (Shared.equals(prevDeviceDescription, deviceDescription)) {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "DeviceManager.java", 94, "DeviceManager", "updateDevice",
							"The new device properties are same. The update will be skipped for: "
									+ upnpDevice.getUDN());
				}
				return;
			} else {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "DeviceManager.java", 97, "DeviceManager", "updateDevice",
							"Setting new properties for: " + upnpDevice.getUDN() + "; previous properties: "
									+ Logger.toString(prevDeviceDescription) + "; new properties: "
									+ Logger.toString(deviceDescription));
				}
			}
		} else {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "DeviceManager.java", 100, "DeviceManager", "updateDevice",
						"Setting new properties for: " + upnpDevice.getUDN());
			}
		}

		if (deviceSReg != null && deviceDescription != null) {
			deviceSReg.setProperties(deviceDescription);
			UPnPDeviceImpl devs[] = upnpDevice.getEmbeddedDevices();
			if (null != devs) {
				for (int i = 0; i < devs.length; ++i) {
					updateDevice(devs[i], prevDeviceDescriptions);
				}
			}
		}
	}
}

package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api;

import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Providers are implemented outside the driver; the ConsumerType marking means methods added here
 * break existing providers unless they come with a default body.
 */
@ConsumerType
public interface BleDeviceClassProvider {

	/*
	 * Retrieves a set of the UUIDs of the supported services from the remote
	 * devices. This method can be adjusted to the supported services the
	 * implementer wants to support. This is used during the matching procedure
	 * between driver remote and driver local services.
	 */
	Set<String> getSupportedBleServices();

	/*
	 * Allows the provider to selectively determine the BLE services for a
	 * specific device, whose services UUID's are returned by
	 * getSupportedBleServices method and supported by the provider.
	 */
	default Set<String> getSupportedBleServices(BluetoothLEDevice bleDevice) {
		// The default ignores the device and returns the global set, so every device gets all
		// supported services unless a provider overrides this to narrow them per device.
		return getSupportedBleServices();
	}

	/*
	 * Retrieves a set of the supported device classes, this is used during the
	 * matching procedure between driver remote device classes services and
	 * driver local services, then HomeDeviceAdmin, HomeDeviceFactory for the
	 * particular device class is registered.
	 */
	Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses();

	/*
	 * Retrieves a set of the supported device classes for a specific device
	 * whose services's UUID's are returned by getSupportedBleServices method
	 * and supported by the driver.
	 */
	default Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses(
			BluetoothLEDevice bleDevice) {
		// The same fallback applies to device classes: without an override, each device is offered
		// every class from getSupportedDeviceClasses().
		return getSupportedDeviceClasses();
	}

	/*
	 * Retrieves a String identifier of the driver's device class provider. This
	 * id will be used by the BLE driver, so it can distinguish the device class
	 * services it created to attach to the different remote devices. The id is
	 * used only internally by the BLE driver.
	 */
	String getProviderId();

	/*
	 * Creates a new instances of the BLE driver device classes supported by the
	 * device class provider.
	 *
	 * @param bleDevice the device which will use the device class.
	 *
	 * @param bleService the GATT service which represents the HDM device class.
	 *
	 * @param interfaceClass the device class.
	 */
	BleDcSpi[] createDeviceClassObjects(BluetoothLEDevice bleDevice,
			GattService bleService,
			Class<? extends FunctionalItem> interfaceClass)
			throws IllegalArgumentException;

}

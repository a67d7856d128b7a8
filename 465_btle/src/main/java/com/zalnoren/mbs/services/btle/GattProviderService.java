package com.zalnoren.mbs.services.btle;

/**
 * Provides typed instances of the GATT services, characteristics and descriptors whose UUIDs it
 * supports, built over the driver's plain ones.
 */
public interface GattProviderService {

	String[] getServiceUUIDs();

	String[] getCharacteristicUUIDs();

	String[] getDescriptorUUIDs();

	boolean isServiceSupported(String uuid);

	boolean isCharacteristicSupported(String uuid);

	boolean isDescriptorSupported(String uuid);

	/**
	 * Wraps the plain driver service in this provider's typed form; check isServiceSupported on
	 * its UUID first.
	 */
	GattService getServiceInstance(GattService service);

	GattCharacteristic getCharacteristicInstance(GattCharacteristic characteristic);

	GattDescriptor getDescriptorInstance(GattDescriptor descriptor);
}

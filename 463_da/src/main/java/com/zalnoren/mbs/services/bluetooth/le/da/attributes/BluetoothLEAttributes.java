package com.zalnoren.mbs.services.bluetooth.le.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Attribute keys shared by Bluetooth LE device providers and consumers. Changing a key string
 * breaks code that reads attributes by the old name, so add new keys instead of renaming. Marked
 * ProviderType, so only providers are expected to implement it.
 */
@ProviderType
public interface BluetoothLEAttributes {

	/**
	 * Common Bluetooth LE device attribute. UUID of a service, available on the
	 * device.
	 */
	public static final String ATTRIBUTE_SERVICE_UUID = "bluetooth.le.service.uuid";

	/**
	 * Common Bluetooth LE device attribute. Array of services UUIDs.
	 */
	public static final String ATTRIBUTE_SERVICE_UUID_ARRAY = "bluetooth.le.service.uuid.array";

	/**
	 * Common Bluetooth LE device attribute. Name of a service.
	 */
	public static final String ATTRIBUTE_SERVICE_NAME = "bluetooth.le.service.name";

	/**
	 * Common Bluetooth LE device attribute. UUID of a characteristic.
	 */
	public static final String ATTRIBUTE_CHARACTERISTIC_UUID = "bluetooth.le.characteristic.uuid";

	/**
	 * Common Bluetooth LE device attribute. Name of a characteristic.
	 */
	public static final String ATTRIBUTE_CHARACTERISTIC_NAME = "bluetooth.le.characteristic.name";

	/**
	 * Common Bluetooth LE device attribute. The address of the Bluetooth device.
	 */
	public static final String ATTRIBUTE_DEVICE_ADDRESS = "bluetooth.le.device.address";

	/**
	 * UTF-8 string. Part of the Bluetooth 'Device Information' service. Contains
	 * the current software version installed on the device.
	 */
	public static final String ATTRIBUTE_DEVICE_SOFTWARE_REVISION = "bluetooth.le.device.software.revision";

	/**
	 * Long. Part of the Bluetooth 'Device information' service.
	 */
	public static final String ATTRIBUTE_DEVICE_MANUFACTURER_ID = "bluetooth.le.device.manufacturer.id";

	/**
	 * Long. Part of the Bluetooth 'Device information' service.
	 */
	public static final String ATTRIBUTE_DEVICE_ORGANIZATIONALLY_UNIQUE_ID = "bluetooth.le.device.organizationally.unique.id";

	/**
	 * Long. Part of the Bluetooth 'PnP ID' characteristic Value.
	 */
	public static final String ATTRIBUTE_DEVICE_VENDOR_ID_SOURCE = "bluetooth.le.device.vendor.id.source";

	/**
	 * Long. Part of the Bluetooth 'PnP ID' characteristic Value.
	 */
	public static final String ATTRIBUTE_DEVICE_VENDOR_ID = "bluetooth.le.device.vendor.id";

	/**
	 * Long. Part of the Bluetooth 'PnP ID' characteristic Value.
	 */
	public static final String ATTRIBUTE_DEVICE_PRODUCT_ID = "bluetooth.le.device.product.id";

	/**
	 * Long. Part of the Bluetooth 'PnP ID' characteristic Value.
	 */
	public static final String ATTRIBUTE_DEVICE_PRODUCT_VERSION = "bluetooth.le.device.product.version";

	/**
	 * Optional Bluetooth LE device attribute. Long. Used to determine the type of
	 * the Bluetooth LE address - public or random.
	 */
	public static final String ATTRIBUTE_DEVICE_ADDRESS_TYPE = "bluetooth.le.device.address.type";

	/**
	 * Optional Bluetooth LE device attribute. UTF-8 string. User friendly name for
	 * the Bluetooth LE device.
	 */
	public static final String ATTRIBUTE_DEVICE_NAME = "bluetooth.le.device.name";

}

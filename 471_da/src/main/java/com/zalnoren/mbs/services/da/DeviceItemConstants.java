package com.zalnoren.mbs.services.da;

import org.osgi.annotation.versioning.ProviderType;

/**
 * DEVICE_UID has the same value as DeviceAdmin.DEVICE_UID. SOURCE_UID and SOURCE_CLASS are entries
 * of the MAPPING information.
 */
@SuppressWarnings("ALL")
@ProviderType
public interface DeviceItemConstants {

	/**
	 * The UID of the device to which this device item belongs.
	 */
	public final static String DEVICE_UID = "device.uid";

	/**
	 * Mapping information of the device item.
	 */
	public final static String MAPPING = "mapping";

	/**
	 * The device mapping UID.
	 */
	public final static String MAPPING_UID = "mapping.uid";

	/**
	 * The UID of the source device item. Part of the mapping information.
	 */
	public final static String SOURCE_UID = "source.uid";

	/**
	 * The fully qualified interface class of the source device item. Part of the mapping information.
	 */
	public final static String SOURCE_CLASS = "source.class";

}

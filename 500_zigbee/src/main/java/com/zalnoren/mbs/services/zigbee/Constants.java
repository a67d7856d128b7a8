package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ProviderType;

/**
 * An interface providing constant values that are used in the implementation of the ZigBee Service.
 *
 */
@ProviderType
public interface Constants {

	/** Defines the default endpoint used for ZigBee Device Profile. */
	public static final int ZDO_ENDPOINT = 0x0;

	/** Defines the broadcast endpoint value. */
	public static final int BROADCAST_ENDPOINT = 0xFF;

	/** Defines the default profile id used for ZigBee Device Profile. */
	public static final int ZDO_PROFILE = 0x0;

	/** The unicast transmission mode. */
	public static final int TRANSMISSION_MODE_UNICAST = 0x01;

	/** The multicast transmission mode. */
	public static final int TRANSMISSION_MODE_MULTICAST = 0x02;

	/** The broadcast transmission mode. */
	public static final int TRANSMISSION_MODE_BROADCAST = 0x04;

	/** The one to one binding mode. */
	public static final int BINDING_MODE_ONE_TO_ONE = 0x0;

	/** The one to many binding mode. */
	public static final int BINDING_MODE_ONE_TO_MANY = 0x1;

	/** The 16-bit network address of the coordinator. */
	public static final byte[] _16_BIT_COORDINATOR_ADDRESS = new byte[] { 0x00, 0x00 };

	/**
	 * The 16-bit broadcast network address that is the entire PAN - all devices, including sleeping devices.
	 */
	public static final byte[] _16_BIT_BROADCAST_ADDRESS = new byte[] { (byte) 0xFF, (byte) 0xFF };

	/** Reserved address. */
	public static final byte[] _16_BIT_BROADCAST_ADDRESS_RESERVED = new byte[] { (byte) 0xFF, (byte) 0xFE };

	/** The 16-bit broadcast network address that is all devices with macRxOnWhenIdle = TRUE. */
	public static final byte[] _16_BIT_BROADCAST_ADDRESS_RX_ON_IDLE = new byte[] { (byte) 0xFF, (byte) 0xFD };

	/** The 16-bit broadcast network address that is all routers and coordinator. */
	public static final byte[] _16_BIT_BROADCAST_ADDRESS_ROUTERS_AND_COORDINATOR = new byte[] { (byte) 0xFF, (byte) 0xFC };

	/** The 16-bit broadcast network address that is all low power routers. */
	public static final byte[] _16_BIT_BROADCAST_ADDRESS_LOW_POWER_ROUTERS = new byte[] { (byte) 0xFF, (byte) 0xFB };

	/** The 64-bit coordinator address. */
	public static final byte[] _64_BIT_COORDINATOR_ADDRESS = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * The value of the 64-bit address of the device which is unknown or it is not specified. This is used in some ZigBee
	 * services.
	 */
	public static final byte[] _64_BIT_INVALID_ADDRESS = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
}

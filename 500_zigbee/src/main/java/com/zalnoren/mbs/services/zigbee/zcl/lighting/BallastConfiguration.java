package com.zalnoren.mbs.services.zigbee.zcl.lighting;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Ballast Configuration cluster.
 * 
 */
@ProviderType
public interface BallastConfiguration {
	/**
	 * Ballast Configuration cluster id. It sits next to ColorControl.ID (0x0300) in the same
	 * lighting range, so the two ids must never be swapped. Attribute ids below are grouped by
	 * their high nibble: 0x00xx for information, 0x001x for ballast settings, 0x002x for lamp
	 * information and 0x003x for lamp settings.
	 */
	int ID = 0x0301;

	/*
	 * Information attributes
	 */

	/**
	 * The lowest level the ballast can be configured to (Physical Minimum Level).
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PHYSICAL_MIN_LEVEL = 0x0000;

	/**
	 * The highest level the ballast can be configured to (Physical Maximum Level).
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PHYSICAL_MAX_LEVEL = 0x0001;

	/**
	 * The status bits for the ballast.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Only
	 */
	int BALLAST_STATUS = 0x0002;

	/*
	 * Ballast settings
	 */

	/**
	 * The lowest level the ballast is permitted to power the lamps.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int MIN_LEVEL = 0x0010;

	/**
	 * The highest level the ballast is permitted to power the lamps.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int MAX_LEVEL = 0x0011;

	/**
	 * The level the ballast shall power the lamps with when repowered.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int POWER_ON_LEVEL = 0x0012;

	/**
	 * The default fade time the ballast will use when powered on.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int POWER_ON_FADE_TIME = 0x0013;

	/**
	 * A value descriptive of the ballast.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int INTRINSIC_BALLAST_FACTOR = 0x0014;

	/**
	 * An adjustment for the ballast factor, used to normalized the best to best ballast factor or
	 * to be used within a system to calculate the actual light levels.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int BALLAST_FACTOR_ADJUSTMENT = 0x0015;

	/*
	 * Lamp Information
	 */

	/**
	 * The number of lamps the ballast is designed to drive.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int LAMP_QUANTITY = 0x0020;

	/*
	 * Lamp Settings
	 */

	/**
	 * The type of the lamp.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Write
	 */
	int LAMP_TYPE = 0x0030;

	/**
	 * The manufacturer of the lamp.
	 * <p>
	 * Type: Character string
	 * <p>
	 * Accessor: Read Write
	 */
	int LAMP_MANUFACTURER = 0x0031;

	/**
	 * The rated number of hours of life for the lamp.
	 * <p>
	 * Type: Unsigned 24-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int LAMP_RATED_HOURS = 0x0032;

	/**
	 * The number of hours for which the lamp is operately.
	 * <p>
	 * Type: Unsigned 24-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int LAMP_BURN_HOURS = 0x0033;

	/**
	 * A bitmap determining under which conditions the lamp alarms will be generated.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Write
	 */
	int LAMP_ALARM_MODE = 0x0034;

	/**
	 * The number of lamp burn hours at which a a lamb maintenance alarm will be generated.
	 * <p>
	 * Type: Unsigned 24-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int LAMP_BURN_HOURS_TRIP_POINT = 0x0035;
}

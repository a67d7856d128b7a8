package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Window Covering cluster.
 * 
 */
@ProviderType
public interface WindowCovering {
	/**
	 * Window Covering cluster id.
	 */
	int ID = 0x0102;
	
	/*
	 * Attribute IDs
	 */

	/**
	 * Window Covering type.
	 * <p>
	 * Type: Enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int WINDOW_COVERING_TYPE = 0x0000;

	/**
	 * Distance the window covering can be moved.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PHYSICAL_CLOSED_LIMIT_LIFT = 0x0001;

	/**
	 * Distance the window covering can be move when tilt in photometine.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PHYSICAL_CLOSED_LIMIT_TILT = 0x0002;

	/**
	 * Distance the covering had moved from the fully open position.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CURRENT_POSITION_LIFT = 0x0003;

	/**
	 * Distance the slats have rotated from the fully opened position.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CURRENT_POSITION_TILT = 0x0004;

	/**
	 * Number of actuations (cycles) of the Lift.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int NUMBER_OF_ACTUATIONS_LIFT = 0x0005;

	/**
	 * Number of actuations (cycles) of the Tilt.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int NUMBER_OF_ACTUATIONS_TILT = 0x0006;

	/**
	 * Configuration status of the window covering.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Only
	 */
	int CONFIG_STATUS = 0x0007;

	/**
	 * Percentage the window covering is lift: open(0) / close(100).
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CURRENT_POSITION_LIFT_PERCENTAGE = 0x0008;

	/**
	 * Percentage the slats have been rotated from fully opened: open(0) / close(100).
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CURRENT_POSITION_TILT_PERCENTAGE = 0x0009;

	/*
	 * Command IDs
	 */

	/**
	 * Open the blind or roller blend.
	 * <p>
	 * Parameters: none
	 */
	int UP_OPEN = 0x00;

	/**
	 * Close the blind or roller blend.
	 * <p>
	 * Parameters: none
	 */
	int DOWN_CLOSE = 0x01;

	/**
	 * Stop the blend.
	 * <p>
	 * Parameters: none
	 */
	int STOP = 0x02;

	/**
	 * Go to a given blind or roller blend height and (or) the angle of the slats.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Lift Value: The value at which the window covering needs to be moved.</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Tilt Value: The value at which the slats needs to be positioned.</li>
	 * </ul>
	 */
	int GO_TO_LIFT_VALUE = 0x04;

	/**
	 * Go to a given blind or roller blend height and (or) the angle of the slats.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Lift Percentage: Percentage to which the window covering needs to be moved.</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Tilt Percentage: Percentage to which the slats needs to be positioned.</li>
	 * </ul>
	 */
	int GO_TO_LIFT_PERCENTAGE = 0x05;

	/**
	 * Go to a given slats angle value.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Tilt Value: The value at which the slats needs to be positioned.</li>
	 * </ul>
	 */
	int GO_TO_TILT_VALUE = 0x07;

	/**
	 * Negotiate a final position for the slats to be raised/lowered.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Tilt Percentage: The percentage at which the slats needs to be positioned.</li>
	 * </ul>
	 */
	int GO_TO_TILT_PERCENTAGE = 0x08;

	/**
	 * Installed open limit of the lift.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int INSTALLED_OPEN_LIMIT_LIFT = 0x0010;

	/**
	 * Installed closed limit of the lift.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int INSTALLED_CLOSED_LIMIT_LIFT = 0x0011;

	/**
	 * Installed open limit of the tilt.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int INSTALLED_OPEN_LIMIT_TILT = 0x0012;

	/**
	 * Installed closed limit of the tilt.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int INSTALLED_CLOSED_LIMIT_TILT = 0x0013;

	/**
	 * Movement speed of the lift.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int VELOCITY_LIFT = 0x0014;

	/**
	 * Acceleration rate of the lift.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int ACCELERATION_TIME_LIFT = 0x0015;

	/**
	 * Deceleration rate of the lift.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int DECELERATION_TIME_LIFT = 0x0016;

	/**
	 * Mode of the window covering.
	 * <p>
	 * Type: Map8-bit Bitmap
	 * <p>
	 * Accessor: Read Write
	 */
	int MODE = 0x0017;

	/**
	 * List of intermediate setpoints for the lift.
	 * <p>
	 * Type: Byte string
	 * <p>
	 * Accessor: Read Only
	 */
	int INTERMEDIATE_SETPOINTS_LIFT = 0x0018;

	/**
	 * List of intermediate setpoints for the tilt.
	 * <p>
	 * Type: Byte string
	 * <p>
	 * Accessor: Read Only
	 */
	int INTERMEDIATE_SETPOINTS_TILT = 0x0019;
}

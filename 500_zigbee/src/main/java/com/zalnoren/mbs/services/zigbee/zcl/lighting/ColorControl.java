package com.zalnoren.mbs.services.zigbee.zcl.lighting;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Color Control cluster.
 * 
 */
@ProviderType
public interface ColorControl {
	/**
	 * Color Control cluster id.
	 */
	int ID = 0x0300;
	
	/*
	 * Attribute IDs
	 */
	
	/**
	 * Current hue.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CURRENT_HUE = 0x0000;

	/**
	 * Current saturation.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CURRENT_SATURATION = 0x0001;

	/**
	 * Remaining time.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int REMAINING_TIME = 0x0002;

	/**
	 * Current X.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CURRENT_X = 0x0003;

	/**
	 * Current Y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int CURRENT_Y = 0x0004;

	/**
	 * Drift compensation.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int DRIFT_COMPENSATION = 0x0005;

	/**
	 * Compensation Text.
	 * <p>
	 * Type: Character string
	 * <p>
	 * Accessor: Read Only
	 */
	int COMPENSATION_TEXT = 0x0006;

	/**
	 * Color Temperature Mireds.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_TEMPERATURE_MIREDS = 0x0007;

	/**
	 * Color mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_MODE = 0x0008;

	/**
	 * Enhanced current hue.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int ENHANCED_CURRENT_HUE = 0x4000;

	/**
	 * Enhanced color mode.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int ENHANCED_COLOR_MODE = 0x4001;

	/**
	 * Color loop active.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_LOOP_ACTIVE = 0x4002;

	/**
	 * Color loop direction.
	 * <p>
	 * Type: 8-bit enumeration
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_LOOP_DIRECTION = 0x4003;

	/**
	 * Color loop time.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_LOOP_TIME = 0x4004;

	/**
	 * Color loop start enhanced hue.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_LOOP_START_ENHANCED_HUE = 0x4005;

	/**
	 * Color loop stored enhanced hue.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_LOOP_STORED_ENHANCED_HUE = 0x4006;

	/**
	 * Color capabilities.
	 * <p>
	 * Type: Map16-bit Bitmap
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_CAPABILITIES = 0x400a;

	/**
	 * Color temperature physical min.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_TEMP_PHYSICAL_MIN = 0x400b;

	/**
	 * Color temperature physical max.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int COLOR_TEMP_PHYSICAL_MAX = 0x400c;

	/**
	 * Number of primaries.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int NUMBER_OF_PRIMARIES = 0x0010;

	/**
	 * Primary 1 x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_1_X = 0x0011;

	/**
	 * Primary 1 y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_1_Y = 0x0012;

	/**
	 * Primary 1 intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_1_INTENSITY = 0x0013;

	/**
	 * Primary 2 x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_2_X = 0x0015;

	/**
	 * Primary 2 y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_2_Y = 0x0016;

	/**
	 * Primary 2 intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_2_INTENSITY = 0x0017;

	/**
	 * Primary 3 x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_3_X = 0x0019;

	/**
	 * Primary 3 y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_3_Y = 0x001a;

	/**
	 * Primary 3 intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_3_INTENSITY = 0x001b;

	/**
	 * Primary 4 x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_4_X = 0x0020;

	/**
	 * Primary 4 y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_4_Y = 0x0021;

	/**
	 * Primary 4 intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_4_INTENSITY = 0x0022;

	/**
	 * Primary 5 x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_5_X = 0x0024;

	/**
	 * Primary 5 y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_5_Y = 0x0025;

	/**
	 * Primary 5 intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_5_INTENSITY = 0x0026;

	/**
	 * Primary 6 x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_6_X = 0x0028;

	/**
	 * Primary 6 y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_6_Y = 0x0029;

	/**
	 * Primary 6 intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Only
	 */
	int PRIMARY_6_INTENSITY = 0x002a;

	/**
	 * White point x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int WHITE_POINT_X = 0x0030;

	/**
	 * White point y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int WHITE_POINT_Y = 0x0031;

	/**
	 * Color point r x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_R_X = 0x0032;

	/**
	 * Color point r y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_R_Y = 0x0033;

	/**
	 * Color point r intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_R_INTENSITY = 0x0034;

	/**
	 * Color point g x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_G_X = 0x0036;

	/**
	 * Color point g y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_G_Y = 0x0037;

	/**
	 * Color point g intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_G_INTENSITY = 0x0038;

	/**
	 * Color point b x.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_B_X = 0x003a;

	/**
	 * Color point b y.
	 * <p>
	 * Type: Unsigned 16-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_B_Y = 0x003b;

	/**
	 * Color point b intensity.
	 * <p>
	 * Type: Unsigned 8-bit integer
	 * <p>
	 * Accessor: Read Write
	 */
	int COLOR_POINT_B_INTENSITY = 0x003c;

	/*
	 * Command IDs
	 */

	/**
	 * Move the devices current hue to the hue supplied.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Hue</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Direction</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int MOVE_TO_HUE = 0x00;

	/**
	 * Increment or decrement the current hue.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Move Mode</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Rate</li>
	 * </ul>
	 */
	int MOVE_HUE = 0x01;

	/**
	 * Step up or down the current hue by a given number of steps.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Step Mode</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Step Size</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int STEP_HUE = 0x02;

	/**
	 * Move the device's current saturation toward the saturation supplied.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Saturation</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int MOVE_TO_SATURATION = 0x03;

	/**
	 * Increment or decrement the current saturation.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Move Mode</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Rate</li>
	 * </ul>
	 */
	int MOVE_SATURATION = 0x04;

	/**
	 * Step up or down the current saturation by a given number of steps.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Step Mode</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Step Size</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int STEP_SATURATION = 0x05;

	/**
	 * Move devices current hue and saturation toward the hue nad saturation values supplied.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Hue</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Saturation</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int MOVE_TO_HUE_AND_SATURATION = 0x06;

	/**
	 * Move the device's current color toward the color values supplied.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Color X</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Color Y</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int MOVE_TO_COLOR = 0x07;

	/**
	 * Increment or decrement the devices current color.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Rate X</li>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Rate Y</li>
	 * </ul>
	 */
	int MOVE_COLOR = 0x08;

	/**
	 * Step the devices current color in the direction of the increments supplied.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Step X</li>
	 * <li>Type: Signed 16-bit integer<br>
	 *     Step Y</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int STEP_COLOR = 0x09;

	/**
	 * Move the device's current color temperature to the color temperature supplied.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Color Temperature Mireds</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int MOVE_TO_COLOR_TEMPERATURE = 0x0a;

	/**
	 * Move the device's current (enhanced) hue to the (enhanced) hue supplied.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Enhanced Hue</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Direction</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int ENHANCED_MOVE_TO_HUE = 0x40;

	/**
	 * Increment or decrement the current hue of the device.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Move Mode</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Rate</li>
	 * </ul>
	 */
	int ENHANCED_MOVE_HUE = 0x41;

	/**
	 * Will step up or down the current hue of the device by a given number of steps.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Step Mode</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Rate</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int ENHANCED_STEP_HUE = 0x42;

	/**
	 * Move the devices current enhanced hue and saturation toward the hue and saturation values supplied.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Enhanced Hue</li>
	 * <li>Type: Unsigned 8-bit integer<br>
	 *     Saturation</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * </ul>
	 */
	int ENHANCED_MOVE_TO_HUE_AND_SATURATION = 0x43;

	/**
	 * Set the desired color loop (enable/disable, direction, transition time, start hue).
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Update Flags</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Action</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Direction</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Time</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Start Hue</li>
	 * </ul>
	 */
	int COLOR_LOOP_SET = 0x44;

	/**
	 * Stop all active color changes, at their current value.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Options Mask</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Options Override</li>
	 * </ul>
	 */
	int STOP_MOVE_STEP = 0x47;

	/**
	 * Will move the color temperature up or down in a continious loop.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Options Mask</li>
	 * <li>Type: 8-bit enumeration<br>
	 *     Options Override</li>
	 * </ul>
	 */
	int MOVE_COLOR_TEMPERATURE = 0x4b;

	/**
	 * Will move the color temperature in steps.
	 * <p>
	 * Parameters:
	 * <ul>
	 * <li>Type: 8-bit enumeration<br>
	 *     Mode</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Step Size</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Transition Time</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Color Temperature Minimum Mireds</li>
	 * <li>Type: Unsigned 16-bit integer<br>
	 *     Color Temperature Maximum Mireds</li>
	 * </ul>
	 */
	int STEP_COLOR_TEMPERATURE = 0x4c;

}

package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ll;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents a home deviceclass for light link device which can change its
 * color parameters.
 * <p>
 * Attribute:
 * <ul>
 * <li>colorMode - the color mode the device currently uses
 * </ul>
 * </p>
 * 
 * 
 */
@Deprecated
@ProviderType
public interface ColorMode {
	/**
	 * The device move from current color coordinates to these with appropriate
	 * color transition, using color hue and saturation.
	 */
	public static final int CURRENT_HUE_AND_CURRENT_SATURATION = 0;
	/**
	 * The device move from current color coordinates to these with appropriate
	 * color transition using x and y coordinates.
	 */
	public static final int CURRENT_X_AND_CURRENT_Y = 1;

	/**
	 * The device transit from current color temperature to another with
	 * appropriate color transition.
	 */
	public static final int COLOR_TEMPERATURE = 2;

	/**
	 * The device transits to a color represented with enhanced color hue and
	 * current saturation.
	 */
	public static final int ENHANCED_CURRENT_HUE_AND_CURRENT_SATURATION = 3;

	/********** Constants ****************/
	public static final String PROPERTY_COLOR_MODE = "colorMode";

	/**
	 * Getter for the current color mode.
	 * 
	 * @return the color mode. One of : {@link #CURRENT_HUE_AND_CURRENT_SATURATION},
	 *         {@link #CURRENT_X_AND_CURRENT_Y}, {@link #COLOR_TEMPERATURE},
	 *         {@link #ENHANCED_CURRENT_HUE_AND_CURRENT_SATURATION}.
	 *         <p>
	 *         See ZigBee Light Link Specification: 7.5.2.2.1.1 for more details.
	 *         <p>
	 *         Note: The value can't change.
	 * @throws HomeDeviceException
	 */
	int getColorMode() throws HomeDeviceException;
}

package com.zalnoren.mbs.services.zigbee.da.items.ll;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * The color mode a ZigBee light currently uses.
 */
@Item
@Name("Color Mode")
@Version("1.0.0")
@Description("The color mode a light currently uses.")
public interface ColorMode extends FunctionalItem {

	/** The color mode property name. */
	@Property(access = "RE")
	@Description("Represents the color mode.")
	String PROPERTY_MODE = "mode";

	/** The color modes. */
	enum Mode {
		/**
		 * A light is in exactly one of these at a time: hue and saturation, x and y coordinates,
		 * or color temperature.
		 */
		HUE_SATURATION,
		X_Y,
		COLOR_TEMPERATURE
	}

	/**
	 * @return the color mode in use
	 * @throws IOException if the mode cannot be read
	 */
	Mode getMode() throws IOException;
}

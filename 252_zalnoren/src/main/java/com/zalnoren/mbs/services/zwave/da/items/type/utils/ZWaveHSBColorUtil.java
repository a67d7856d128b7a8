package com.zalnoren.mbs.services.zwave.da.items.type.utils;

import com.zalnoren.mbs.services.units.system.Colors;
import com.zalnoren.mbs.services.zwave.commandclasses.Color;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

/**
 * Utility class for converting between Z-Wave driver colors and RGB color quantities.
 */
@LogSource
public final class ZWaveHSBColorUtil {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveHSBColorUtil.class);

	/** Mask with the bits of the red (2), green (3) and blue (4) component ids set. */
	public static final int RGB_COLORS_MASK = 28;
	/**
	 * Offset from the RGB index to the component id: index 0 becomes 2 (red), 1 becomes 3 and 2
	 * becomes 4.
	 */
	private static final int COLOR_INDEX_DIFFERENCE = 2;

	/** Number of RGB components. */
	public static final int DEFAULT_NUMBER_RGB_COLORS = 3;
	/** Factor between the 0..1 color values and the 0..255 driver values. */
	public static final int COLOR_VALUE_CONVERSION_FACTOR = 255;

	/**
	 * Converts the color to Colors.RGB and then to an array of driver colors.
	 */
	public static final Color[] convertColorUnitToDriverColors(com.zalnoren.mbs.services.units.quantity.Color color) {
		com.zalnoren.mbs.services.units.quantity.Color rgbColor =
				color.to(Colors.RGB);
		int n = rgbColor.size();
		// The array is sized by the component count, but only the first three slots are filled.
		// With fewer than three components the loop goes out of bounds; with more, the extra slots
		// stay null.
		Color[] result = new Color[n];
		if(n != DEFAULT_NUMBER_RGB_COLORS) {
			logger.trace_warning_new("ZWaveHSBColorUtil.java", 40, 1,
					"The Color argument contains different than the expected for RGB(3 - RED, GREEN and BLUE) number of components: %d. Unexpected color set will probably happen. ",
					new Object[]{Integer.valueOf(n)});
		}
		for (int i = 0; i < DEFAULT_NUMBER_RGB_COLORS; i++) {
			// Truncated, not rounded: 0.5 becomes 127.
			int convertedValue = (int) (rgbColor.getValue(i).doubleValue() * COLOR_VALUE_CONVERSION_FACTOR);
			result[i] = new Color(i + COLOR_INDEX_DIFFERENCE, convertedValue);
		}
		return result;
	}

	/**
	 * Converts an array of driver colors to a Colors.RGB color.
	 * Components other than red, green and blue are ignored; missing ones are 0.
	 */
	public static final com.zalnoren.mbs.services.units.quantity.Color convertDriverColorsToRGBColorUnit(
			Color[] colors) {
		final int n = colors.length;
		double red = 0;
		double green = 0;
		double blue = 0;
		for(int i = 0; i < n; i++) {
			int id = colors[i].colorId;
			// component ids: 2 = red, 3 = green, 4 = blue
			if(id == 2) {
				// Scales 0..255 to 0..1, e.g. 128 becomes about 0.502. If an id repeats, the last
				// occurrence wins.
				red = colors[i].currentValue / 255.0;
			} else if(id == 3) {
				green = colors[i].currentValue / 255.0;
			} else if(id == 4) {
				blue = colors[i].currentValue / 255.0;
			}
		}
		return new com.zalnoren.mbs.services.units.quantity.Color(Colors.RGB, new Number[] {red, green, blue});
	}
}

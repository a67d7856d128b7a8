package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.util.Util;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave Color Switch Command Class commands.
 */
@ProviderType
public interface CCColorSwitch extends ZWaveCommandClass {

/**
 * Command Class ID.
 */
public static final int COMMAND_CLASS_COLOR_SWITCH = 0x33;

public static final int OPERATION_SUPPORTED_COLORS_GET = 0x01;

public static final int OPERATION_SUPPORTED_COLORS_REPORT = 0x02;

public static final int OPERATION_GET = 0x03;

public static final int OPERATION_REPORT = 0x04;

public static final int OPERATION_SET = 0x05;

public static final int OPERATION_START_LEVEL_CHANGE = 0x06;

public static final int OPERATION_STOP_LEVEL_CHANGE = 0x07;

public static final int SUPPORTED_COLORS_REPORT_RESERVED_1_MASK = 0xFF;

public static final int SUPPORTED_COLORS_REPORT_RESERVED_2_MASK = 0x01;

/**
 * The low five bits of the set command's first byte carry the number of color components, so at
 * most 31 fit.
 */
public static final int SET_NUMBER_OF_MASK = 0x1F;

public static final int SET_RESERVED_MASK = 0xE0;

public static final int SET_RESERVED_SHIFT = 0x05;

public static final int START_LEVEL_CHANGE_RESERVED_1_MASK = 0x1F;

public static final int START_LEVEL_CHANGE_RESERVED_2_MASK = 0x80;

public static final int START_LEVEL_CHANGE_IGNORE_START_STATE_MASK = 0x20;

public static final int START_LEVEL_CHANGE_UP_DOWN_BIT_MASK = 0x40;

public static final int START_LEVEL_CHANGE_IGNORE_START_LEVEL_SHIFT = 0x05;

public static final int START_LEVEL_CHANGE_TYPE_UP = 0x00;

public static final int START_LEVEL_CHANGE_TYPE_DOWN = 0x01;

public static final int START_LEVEL_CHANGE_TYPE_SHIFT = 0x06;

/**
 * Min. duration value in Seconds.
 */
public static final int TRANSITION_DURATION_VALUE_MIN = 0x00;

/**
 * Max. duration value in Seconds.
 */
public static final int TRANSITION_DURATION_VALUE_MAX = 0x7F;

/**
 * Default duration value.
 */
public static final int TRANSITION_DURATION_VALUE_DEFAULT = 0xFF;

/**
 * Negative marker distinct from every byte value, including the 0xFF default, so "no duration
 * given" cannot be confused with a wire value.
 */
public static final int TRANSITION_DURATION_VALUE_NOT_SPECIFIED = -1;

/**
 * Bit position for duration units in minutes.
 */
public static final int TRANSITION_DURATION_VALUE_MINUTES_SHIFT = 0x07;

/**
 * 	Min. color index.
 */
public static final int COLOR_INDEX_MIN = 0x00;

/**
 * Max. color index.
 */
public static final int COLOR_INDEX_MAX = 0x08;

public static final int COLOR_SET_VALUE_MIN = 0x00;

public static final int COLOR_SET_VALUE_MAX = 0xFF;

/**
 *
 * Get supported colors which were read during product detection or after a supported colors request
 *
 * @return The Supported Colors Report or null.
 */
public SupportedColorsReport getCachedSupportedColors();

/**
 *
 * Requests/gets the supported colors from the device.
 *
 * @throws IOException
 */
public SupportedColorsReport getSupportedColors() throws IOException;

/**
 *
 * Get the value of the color_id color component
 *
 * @param colorId
 * @return
 * @throws IOException
 */
public Color getColor(int colorId) throws IOException;

/**
 * Gets the color values of all supported colors.
 *
 * @return Current values of all supported colors.
 * @throws IOException
 */
public Color[] getAllColors() throws IOException;

/**
 *
 * Send the parameters for a single color component
 *
 * @param color
 * @param durationInSeconds
 * @throws IOException
 */
public void setColor(Color color, long durationInSeconds) throws IOException;

/**
 *
 * Set number of encapsulated colors.
 *
 * @param color The encapsulated colors in an array
 * @param durationInSeconds  Transition duration
 * @throws IOException
 */
public void setColors(Color[] color, long durationInSeconds) throws IOException;

/**
 * Start the transition for the color component color_id to the value start_level in time (duration)
 * @param colorId Color component Identifier.
 * @param isUp Direction of transition, true/false.
 * @param start Color values for start of transition.
 * @param durationInSeconds Duration of transition.
 * @throws IOException
 */
public void startLevelChange(int colorId, boolean isUp, Color start, long durationInSeconds) throws IOException;

/**
 *
 * Stops a started transition
 *
 * @param colorId
 * @throws IOException
 */
public void stopLevelChange(int colorId) throws IOException;

public void validateTransitionDuration(long seconds);

/**
 *
 * Checks if the specified duration is supported
 *
 * @param seconds
 * @return
 */
public boolean isDurationSupported(int seconds);

public void validateNumberOfColorComponets(int value);

public void validateColorId(int colorId) throws IOException;

public void validateColor(Color color) throws IOException;

/*****************************************************************
* Public classes                                            

*****************************************************************/

class SupportedColorsReport {

	public byte supportedColorsBitmask[];

	/**
	 * Requires at least two parameter bytes, otherwise indexing throws; extra bytes are kept in
	 * the array but stay zero.
	 */
	public SupportedColorsReport(byte[] parameters) {
		//--- first clear the reserved bits of suppColorsMask
		supportedColorsBitmask = new byte[parameters.length];
		supportedColorsBitmask[0] = (byte) (parameters[0] & 0xFF);  // all bits from this byte are significant
		// Only bit 0 of the second byte is kept, limiting ids to 0..8 to match COLOR_INDEX_MAX.
		supportedColorsBitmask[1] = (byte) (parameters[1] & 0x01);  // only the bit 0 is significant
	}

	public SupportedColorsReport() {
	}

	/**
	 * A null source leaves the bitmask null, which toString shows as "n/a".
	 */
	public SupportedColorsReport(SupportedColorsReport other) {
		if (other == null) {
			return;
		}
		if (other.supportedColorsBitmask != null) {
			supportedColorsBitmask = new byte[other.supportedColorsBitmask.length];
			System.arraycopy(
				other.supportedColorsBitmask, 0, supportedColorsBitmask, 0, other.supportedColorsBitmask.length);
			}
			else {
				supportedColorsBitmask = null;
		}
	}

	@java.lang.Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int[] suppTypes = parseBitmask(supportedColorsBitmask);
		sb.append("[supportedColorIds:").append((suppTypes != null ? Util.toHexString(suppTypes) : "n/a")).append("]");
		return sb.toString();
	}

	public static final int[] parseBitmask(byte[] bm) {
		if (bm == null) {
			return null;
		}
		// Sized for color ids 0..8 only; a ninth set bit beyond id 8, such as a reserved bit left
		// set, would overflow this array.
		int[] tmp = new int[9];  // color ids 0..8
		int indx = 0;
		for (int i = 0; i < bm.length; i++) {
			for (int j = 0; j < 8; j++) {
				// Bit j of byte i maps to color id i * 8 + j, so 0x05 in byte 0 yields ids 0 and 2
				// and 0x01 in byte 1 yields id 8.
				if ((bm[i] & (1 << j)) != 0){
					tmp[indx++] = i * 8 + j;
				}
			}
		}
		int[] res = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
		return res;
	}

}
}

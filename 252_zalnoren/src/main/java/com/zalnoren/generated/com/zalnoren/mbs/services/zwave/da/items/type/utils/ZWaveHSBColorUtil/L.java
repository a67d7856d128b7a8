package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveHSBColorUtil;

/**
 * Class containing method IDs for all methods of the {@link com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveHSBColorUtil} class. 
 * This is an auto-generated file, it must not be edited by hand.
 *
 */
public class L {
	/**
	 * Zero goes to the constructor and the conversion methods follow from one, matching the
	 * pattern of the other generated ID classes.
	 */
	public static final int ZWaveHSBColorUtil = 0;
	public static final int convertColorUnitToDriverColors = 1;
	public static final int convertDriverColorsToRGBColorUnit = 2;
}

package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveSensorTypesUtil;

/**
 * Class containing method IDs for all methods of the {@link com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveSensorTypesUtil} class. 
 * This is an auto-generated file, it must not be edited by hand.
 *
 */
public class L {
	/**
	 * Same numbering as the meter util: constructor at zero, then the two map getters at 1 and 2.
	 */
	public static final int ZWaveSensorTypesUtil = 0;
	public static final int getCharacteristicToScaleInfosMap = 1;
	public static final int getQuantityToScaleInfosMap = 2;
}

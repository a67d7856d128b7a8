package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveMeterTypeUtil;

/**
 * Class containing method IDs for all methods of the {@link com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveMeterTypeUtil} class. 
 * This is an auto-generated file, it must not be edited by hand.
 *
 */
public class L {
	/**
	 * Zero marks the constructor; the two map getters take 1 and 2 in the order they are listed.
	 */
	public static final int ZWaveMeterTypeUtil = 0;
	public static final int getCharacteristicToScaleInfosMap = 1;
	public static final int getQuantityToScaleInfosMap = 2;
}

package com.welvera.domovea.devices.enums;

/**
 * A fan selection is stored as device parameter and we can only choose between
 * percentage or on/off display (percentage is set per default). The value to be
 * transmitted on the bus when the fan is linked to another machine is
 * dependent on the fan indication type (see {@link FanIndicationTypeEnum}.<br>
 * This parameter leads to display or not a slider (and the % of speed) when the
 * fan is linked to another machine.
 *
 */
public enum FanSelectionTypeEnum {
	/**
	 * A percentage slider is shown when the fan is linked to a machine (currently
	 * Shutter and swing) (default case)
	 */
	PERCENTAGE(0),
	/**
	 * Only an On/Off switch is shown when the fan is linked to a machine (currently
	 * Shutter and swing)
	 */
	ONOFF(1);

	private final int value;

	private FanSelectionTypeEnum(int pValue) {
		value = pValue;
	}

	public int getMode() {
		return value;
	}

	public boolean equalsMode(int pValue) {
		return value == pValue;
	}

	public static FanSelectionTypeEnum getModeFromInt(int pValue) {
		FanSelectionTypeEnum result;
		switch (pValue) {
		case 1:
			result = FanSelectionTypeEnum.ONOFF;
			break;
		// 0 and any unknown value both give PERCENTAGE, the default.
		case 0:
		default:
			result = FanSelectionTypeEnum.PERCENTAGE;
		}
		return result;
	}
}

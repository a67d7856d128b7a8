package com.welvera.domovea.devices.enums;

public enum FanIndicationTypeEnum {

	/**
	 * No indication value will be displayed on the different machines linked to
	 * the fan
	 */
	NO_INDICATION(0),
	/**
	 * The value of the fan will be displayed in percent on the fan and its linked
	 * machines
	 */
	PERCENTAGE(1),
	/**
	 * The value of the fan will be displayed in ON/OFF on the fan and its linked
	 * machines
	 */
	ONOFF(2),

	/**
	 * The value of the fan will be displayed in Value on the fan and its linked
	 * machines
	 */
	VALUE(3);

	private final int value;

	private FanIndicationTypeEnum(int pValue) {
		value = pValue;
	}

	public int getMode() {
		return value;
	}

	public boolean equalsMode(int pValue) {
		return value == pValue;
	}

	public static FanIndicationTypeEnum getModeFromInt(int pValue) {
		FanIndicationTypeEnum result;
		switch (pValue) {
		case 1:
			result = FanIndicationTypeEnum.PERCENTAGE;
			break;
		case 2:
			result = FanIndicationTypeEnum.ONOFF;
			break;
		case 3:
			result = FanIndicationTypeEnum.VALUE;
			break;
		// 0 and any unknown value both give NO_INDICATION.
		case 0:
		default:
			result = FanIndicationTypeEnum.NO_INDICATION;
		}
		return result;
	}
}

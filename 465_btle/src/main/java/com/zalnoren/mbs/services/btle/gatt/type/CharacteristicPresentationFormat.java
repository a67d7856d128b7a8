/*
 * Decodes a 7-byte presentation format descriptor once, in the constructor, into five immutable
 * int fields read at fixed offsets 0, 1, 2, 4 and 5, and prints them in toString.
 */
package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * The value of a Characteristic Presentation Format descriptor: format, exponent, unit,
 * name space and description (7 bytes).
 */
public final class CharacteristicPresentationFormat {

	private final int format;
	private final int exponent;
	private final int unit;
	private final int nameSpace;
	private final int description;

	/** Parses the descriptor value. */
	public CharacteristicPresentationFormat(byte[] value) {
		format = BtUtils.characteristicGetIntValue(value, BtUtils.FORMAT_UINT8, 0);
		// Read as unsigned, then cast to byte so the exponent comes out signed: a stored 0xFE
		// reads as 254 and becomes -2.
		exponent = (byte) BtUtils.characteristicGetIntValue(value, BtUtils.FORMAT_UINT8, 1);
		unit = BtUtils.characteristicGetIntValue(value, BtUtils.FORMAT_UINT16, 2);
		nameSpace = BtUtils.characteristicGetIntValue(value, BtUtils.FORMAT_UINT8, 4);
		description = BtUtils.characteristicGetIntValue(value, BtUtils.FORMAT_UINT16, 5);
	}

	@Override
	public String toString() {
		// Only the unit is printed in hex; the other fields are printed in decimal.
		return "CharacteristicPresentationFormat[format=" + format + ", exponent=" + exponent + ", unit="
				+ Integer.toHexString(unit) + ", nameSpace=" + nameSpace + ", description=" + description + ']';
	}
}

package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * The value of the Blood Pressure Feature characteristic: a 16-bit field of supported features.
 */
public final class BloodPressureFeature {

	private final int value;

	/** Parses the characteristic value (unsigned 16-bit, little endian). */
	public BloodPressureFeature(byte[] value) {
		// Only the first two bytes are read, low byte first; the bytes {0x03, 0x00} give 0x3.
		this.value = BtUtils.characteristicGetIntValue(value, BtUtils.FORMAT_UINT16, 0);
	}

	@Override
	public String toString() {
		return "BloodPressureFeature[0x" + Integer.toHexString(value) + ']';
	}
}

package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * The value of a Client Characteristic Configuration descriptor: a 16-bit field, bit 0 enables
 * notifications, bit 1 indications.
 */
public final class ClientCharacteristicConfiguration {

	private final int value;

	/** Parses the descriptor value (unsigned 16-bit, little endian). */
	public ClientCharacteristicConfiguration(byte[] value) {
		// Bytes {0x01, 0x00} give 1 (notifications on); {0x02, 0x00} give 2 (indications on).
		this.value = BtUtils.characteristicGetIntValue(value, BtUtils.FORMAT_UINT16, 0);
	}

	/** Returns the 16-bit field. */
	public int getValue() {
		// Returns the raw field, any bits above bit 1 included.
		return value;
	}

	@Override
	public String toString() {
		return "ClientCharacteristicConfiguration[notification=" + ((value & 1) != 0) + ", indication="
				+ ((value & 2) != 0) + ']';
	}
}

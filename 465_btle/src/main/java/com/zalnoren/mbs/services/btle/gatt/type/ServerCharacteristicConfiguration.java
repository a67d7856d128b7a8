package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class represents the Server Characteristic Configuration characteristic.
 *
 */
public class ServerCharacteristicConfiguration {

	/**
	 * The value (Broadcasts Enabled) of this {@link ServerCharacteristicConfiguration}.
	 */
	private final int value;

	/**
	 * Type: uint16
	 * 
	 * Size: 2 octets
	 */
	private final byte[] data;

	/**
	 * Broadcasts enabled.
	 */
	public static final int BROADCASTS_ENABLED = 0x0001;

	/**
	 * Constructs a new ServerCharacteristicConfiguration with specified data.
	 * 
	 * @param data
	 *            The data to create the characteristic from.
	 */
	public ServerCharacteristicConfiguration(byte[] data) {
		// 18 is the unsigned 16-bit value format
		value = BtUtils.characteristicGetIntValue(data, 18, 0);
		// The array is stored without copying, so getBytesData returns the same array the caller
		// passed in.
		this.data = data;
	}

	/**
	 * Returns the value of this {@link ServerCharacteristicConfiguration}.
	 * 
	 * @return the value defined by the Bluetooth specification.
	 */
	public int getValue() {
		// The whole 16-bit value is returned; testing BROADCASTS_ENABLED means masking it with
		// that constant.
		return value;
	}

	/**
	 * Returns the data which this {@link ServerCharacteristicConfiguration}
	 * represents.
	 * 
	 * @return the data which this class represents.
	 */
	public byte[] getBytesData() {
		return data;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return the string representation of this object.
	 */
	@Override
	public String toString() {
		StringBuilder value = new StringBuilder(50);
		value.append("[ServerCharacteristicConfiguration] value: ").append(this.value);

		return value.toString();
	}

}

package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Convenient class to extract results from Self Test Result Characteristic of
 * BOSCH Connected Industrial Smart Sensor GATT based service.
 */
public final class SelfTestResult {

	private final byte[] data;

	private final boolean statusChipIdBMA280;
	private final boolean statusI2CCommBMA280;
	private final boolean statusSelfTestBMA280;

	private final boolean statusChipIdBMG160;
	private final boolean statusI2CCommBMG160;
	private final boolean statusSelfTestBMG160;

	private final boolean statusChipIdBMM050;
	private final boolean statusI2CCommBMM050;
	private final boolean statusSelfTestBMM050;

	private final boolean statusChipIdBME280;
	private final boolean statusI2CCommBME280;

	private final boolean statusConfigRegMAX44009;
	private final boolean statusI2CCommMAX44009;

	/**
	 * Constructs a {@code SelfTestResult} object by the raw data of a
	 * characteristic received by the Sensor BOSCH. The characteristic raw
	 * data.
	 * Must be at least 3 bytes length.
	 *
	 * @param data characteristic raw data. Must be at least 3 bytes length.
	 */
	public SelfTestResult(byte[] data) {
		// The array is stored without a copy, so later changes by the caller affect getBytesData
		// but not the flags, which are decoded once below.
		this.data = data;
		// Each of the first three bytes is a failure bitmask: a clear bit means the test passed,
		// so a byte of 0x00 reports every test in it as passed. Format 17 is passed through to
		// BtUtils as the format id and the last argument is the byte offset, so byte 0 is read
		// here.
		int statusMask = BtUtils.characteristicGetIntValue(data, 17, 0);
		// Byte 0 low nibble holds BMA280 bits 0-2 and the high nibble holds BMG160 bits 4-6; bits
		// 3 and 7 are not read. Example: 0x21 marks BMA280 chip ID and BMG160 I2C as failed.
		statusChipIdBMA280 = (statusMask & 0x01) == 0;
		statusI2CCommBMA280 = (statusMask & 0x02) == 0;
		statusSelfTestBMA280 = (statusMask & 0x04) == 0;
		statusChipIdBMG160 = (statusMask & 0x10) == 0;
		statusI2CCommBMG160 = (statusMask & 0x20) == 0;
		statusSelfTestBMG160 = (statusMask & 0x40) == 0;

		// Byte 1 carries BMM050 in bits 0-2 and BME280 in bits 4-5; BME280 has no self test bit.
		statusMask = BtUtils.characteristicGetIntValue(data, 17, 1);
		statusChipIdBMM050 = (statusMask & 0x01) == 0;
		statusI2CCommBMM050 = (statusMask & 0x02) == 0;
		statusSelfTestBMM050 = (statusMask & 0x04) == 0;
		statusChipIdBME280 = (statusMask & 0x10) == 0;
		statusI2CCommBME280 = (statusMask & 0x20) == 0;

		// Byte 2 carries only the two MAX44009 bits, so a data array shorter than 3 bytes fails
		// here or earlier.
		statusMask = BtUtils.characteristicGetIntValue(data, 17, 2);
		statusConfigRegMAX44009 = (statusMask & 0x01) == 0;
		statusI2CCommMAX44009 = (statusMask & 0x02) == 0;
	}

	/**
	 * @return {@code true} if BMA280 data chip ID test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusChipIdBMA280() {
		return statusChipIdBMA280;
	}

	/**
	 * @return {@code true} if BMA280 data I2C communication test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusI2CCommBMA280() {
		return statusI2CCommBMA280;
	}

	/**
	 * @return {@code true} if BMA280 data self test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusSelfTestBMA280() {
		return statusSelfTestBMA280;
	}

	/**
	 * @return {@code true} if BMG160 data chip ID test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusChipIdBMG160() {
		return statusChipIdBMG160;
	}

	/**
	 * @return {@code true} if BMG160 data I2C communication test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusI2CCommBMG160() {
		return statusI2CCommBMG160;
	}

	/**
	 * @return {@code true} if BMG160 data self test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusSelfTestBMG160() {
		return statusSelfTestBMG160;
	}

	/**
	 * @return {@code true} if BMM050 data chip ID test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusChipIdBMM050() {
		return statusChipIdBMM050;
	}

	/**
	 * @return {@code true} if BMM050 data I2C communication test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusI2CCommBMM050() {
		return statusI2CCommBMM050;
	}

	/**
	 * @return {@code true} if BMM050 data self test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusSelfTestBMM050() {
		return statusSelfTestBMM050;
	}

	/**
	 * @return {@code true} if BME280 data chip ID test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusChipIdBME280() {
		return statusChipIdBME280;
	}

	/**
	 * @return {@code true} if BME280 data I2C communication test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusI2CCommBME280() {
		return statusI2CCommBME280;
	}

	/**
	 * @return {@code true} if MAX44009 data config. reg. test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusConfigRegMAX44009() {
		return statusConfigRegMAX44009;
	}

	/**
	 * @return {@code true} if MAX44009 data I2C communication test successful
	 *         {@code false} otherwise
	 */
	public boolean isStatusI2CCommMAX44009() {
		return statusI2CCommMAX44009;
	}

	/**
	 * Gets the characteristic's Bluetooth data.
	 *
	 * @return the characteristic's Bluetooth data
	 */
	public byte[] getBytesData() {
		// Returns a copy so callers cannot alter the stored bytes through the result.
		return data.clone();
	}

	/**
	 * Returns human-readable description of the {@code SelfTestResult}.
	 */
	@Override
	public String toString() {
		// The initial capacity is only a sizing hint; the builder grows if the text is longer.
		StringBuilder stringBuilder = new StringBuilder(100);
		stringBuilder.append('[').append("Self Test Result Characteristic").append(']');

		stringBuilder.append("\n\tBMA280 chip ID test: ").append(readableSelfTestStatus(statusChipIdBMA280));
		stringBuilder.append("\n\tBMA280 I2C comm test: ").append(readableSelfTestStatus(statusI2CCommBMA280));
		stringBuilder.append("\n\tBMA280 self test: ").append(readableSelfTestStatus(statusSelfTestBMA280));

		stringBuilder.append("\n\tBMG160 chip ID test: ").append(readableSelfTestStatus(statusChipIdBMG160));
		stringBuilder.append("\n\tBMG160 I2C comm test: ").append(readableSelfTestStatus(statusI2CCommBMG160));
		stringBuilder.append("\n\tBMG160 self test: ").append(readableSelfTestStatus(statusSelfTestBMG160));

		stringBuilder.append("\n\tBMM050 chip ID test: ").append(readableSelfTestStatus(statusChipIdBMM050));
		stringBuilder.append("\n\tBMM050 I2C comm test: ").append(readableSelfTestStatus(statusI2CCommBMM050));
		stringBuilder.append("\n\tBMM050 self test: ").append(readableSelfTestStatus(statusSelfTestBMM050));

		stringBuilder.append("\n\tBME280 chip ID test: ").append(readableSelfTestStatus(statusChipIdBME280));
		stringBuilder.append("\n\tBME280 I2C comm test: ").append(readableSelfTestStatus(statusI2CCommBME280));

		stringBuilder.append("\n\tMAX44009 config reg. test: ").append(readableSelfTestStatus(statusConfigRegMAX44009));
		stringBuilder.append("\n\tMAX44009 I2C comm test: ").append(readableSelfTestStatus(statusI2CCommMAX44009));

		return stringBuilder.toString();
	}

	/**
	 * Maps the inverted-bit result to text, so true always prints "Passed".
	 */
	private String readableSelfTestStatus(boolean status) {
		return status ? "Passed" : "Failure";
	}
}

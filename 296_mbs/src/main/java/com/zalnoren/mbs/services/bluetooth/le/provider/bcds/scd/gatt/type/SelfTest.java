package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type;

/**
 * Represents the failure results of the performed self-test operation.
 */
public final class SelfTest {

	/**
	 * These fields are filled only by ResolutionUtils.initSelfTest, from bits 0 to 5 of the first
	 * byte.
	 */
	boolean failedADXL372;
	boolean failedBMM150;
	boolean failedMAX44009;
	boolean failedMX25R8035F;
	boolean failedTMP116;
	boolean failedCRC;

	/**
	 * Constructs new SelfTest from data.
	 * 
	 * @param data
	 *            the data containing SelfTest
	 */
	public SelfTest(byte[] data) {
		// Throws if data is too short to hold the flag byte; nothing is copied from data.
		ResolutionUtils.initSelfTest(data, this);
	}

	/**
	 * Returns true if the ADXL372 sensor test is failed
	 * 
	 * @return the failedADXL372
	 */
	public boolean isFailedADXL372() {
		return failedADXL372;
	}

	/**
	 * Returns true if the BMM150 sensor test is failed
	 * 
	 * @return the failedBMM150
	 */
	public boolean isFailedBMM150() {
		return failedBMM150;
	}

	/**
	 * Returns true if the MAX44009 sensor test is failed
	 * 
	 * @return the failedMAX44009
	 */
	public boolean isFailedMAX44009() {
		return failedMAX44009;
	}

	/**
	 * Returns true if the MX25R8035F sensor test is failed
	 * 
	 * @return the failedMX25R8035F
	 */
	public boolean isFailedMX25R8035F() {
		return failedMX25R8035F;
	}

	/**
	 * Returns true if the TMP116 sensor test is failed
	 * 
	 * @return the failedTMP116
	 */
	public boolean isFailedTMP116() {
		return failedTMP116;
	}

	/**
	 * Returns true if the CRC sensor test is failed
	 * 
	 * @return the failedCRC
	 */
	public boolean isFailedCRC() {
		return failedCRC;
	}

	/**
	 * The report shows passed rather than failed, so each flag is inverted when printed.
	 */
	@Override
	public String toString() {
		return new StringBuilder(100)
			.append('[').append("Self-Test Results Characteristic").append(']')
			.append("\n\tADXL372 sensor test passed: ").append(!isFailedADXL372())
			.append("\n\tBMM150 sensor test passed: ").append(!isFailedBMM150())
			.append("\n\tMAX44009 sensor test passed: ").append(!isFailedMAX44009())
			.append("\n\tMX25R8035F sensor test passed: ").append(!isFailedMX25R8035F())
			.append("\n\tTMP116 sensor test passed: ").append(!isFailedTMP116())
			.append("\n\tCRC sensor test passed: ").append(!isFailedCRC())
			.toString();
	}
}

package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents information about the results of the device self-test.
 * 
 */
@Version("1.0.0")
@ProviderType
public interface SelfTestResults {

	/**
	 * Indicates failure of the ADXL372 sensor.
	 */
	@Getter("failedADXL372")
	@Description("ADXL372 sensor failure.")
	public boolean isFailedADXL372();

	/**
	 * Indicates failure of the BMM150 sensor.
	 */
	@Getter("failedBMM150")
	@Description("BMM150 sensor failure.")
	public boolean isFailedBMM150();

	/**
	 * Indicates failure of the MAX44009 sensor.
	 */
	@Getter("failedMAX44009")
	@Description("MAX44009 sensor failure.")
	public boolean isFailedMAX44009();

	/**
	 * Indicates failure of the MX25R8035F sensor.
	 */
	@Getter("failedMX25R8035F")
	@Description("MX25R8035F sensor failure.")
	public boolean isFailedMX25R8035F();

	/**
	 * Indicates failure of the TMP116 sensor.
	 */
	@Getter("failedTMP116")
	@Description("TMP116 sensor failure.")
	public boolean isFailedTMP116();

	/**
	 * Indicates a wrong CRC checksum.
	 */
	@Getter("failedCRC")
	@Description("Wrong CRC checksum.")
	public boolean isFailedCRC();
}

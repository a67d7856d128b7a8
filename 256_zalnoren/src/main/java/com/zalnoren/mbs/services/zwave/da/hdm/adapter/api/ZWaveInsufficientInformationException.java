/*
 * Checked exception declared by ZWaveDeviceClassSpi.init. Its message is built the same way as
 * ZWaveDeviceClassSpiException's, but it carries no code.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

public class ZWaveInsufficientInformationException extends Exception {

	public ZWaveInsufficientInformationException(	ZWaveDeviceClassSpi sourceSpi,
																ZWaveNetworkAccess zwNetAcc,
																Throwable cause,
																String format,
																Object... params) {

		super(String.format(	"[%s::%s] - %s",
									zwNetAcc,
									sourceSpi.getClass(),
									String.format(format, params)),
				cause);
	}

}

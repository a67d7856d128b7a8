package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

/**
 * Thrown when a device class SPI finds that the Z-Wave device it was asked to handle is not one it
 * supports. The message has the "[access::spiClass] - text" layout of the other SPI exceptions.
 */
public class ZWaveUnsupportedDeviceException extends Exception {

	public ZWaveUnsupportedDeviceException(	ZWaveDeviceClassSpi sourceSpi,
											ZWaveNetworkAccess zwNetAcc,
											Throwable cause,
											String format,
											Object... params) {
		// The caller's format is applied first and its result passed in as an argument, so a '%'
		// inside the params is not read again by the outer format. The SPI part prints as
		// Class.toString, with its "class " prefix. A null sourceSpi throws NullPointerException.
		super(String.format(	"[%s::%s] - %s",
								zwNetAcc,
								sourceSpi.getClass(),
								String.format(format, params)),
				cause);
	}

}

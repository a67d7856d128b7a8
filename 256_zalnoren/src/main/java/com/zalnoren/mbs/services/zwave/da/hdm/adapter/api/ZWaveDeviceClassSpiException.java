/*
 * Home device exception raised by device classes. It carries one of the codes below and a message
 * prefixed with the network access and the raising class.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

public class ZWaveDeviceClassSpiException extends HomeDeviceException {

	public static final int OPERATION_NOT_SUPPORTED = 0x01;

	public static final int UNKNOWN = 0x02;

	public static final int COMMUNICATION_ERORR = 0x05;

	public ZWaveDeviceClassSpiException(	ZWaveDeviceClassSpi sourceSpi,
														ZWaveNetworkAccess zwNetAcc,
														int code,
														Throwable cause,
														String format,
														Object... params) {

		// With format "bad value %d" and param 5, the message ends in "- bad value 5" after the
		// bracketed prefix. sourceSpi must be non-null, because getClass is called on it.
		super(String.format(	"[%s::%s] - %s",
									zwNetAcc,
									sourceSpi.getClass(),
									String.format(format, params)),
				code,
				cause);

	}

}

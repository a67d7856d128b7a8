/*
 * Converts a StatusErrorInternal17 into a StatusErrorInternal18 by turning its enum error code
 * into a fixed integer and carrying the message across unchanged.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.StatusErrorInternal17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.StatusErrorInternal18;

/**
 * Class containing error conversion utilities
 *
 */
public final class HDMSpiUtility18 {

	private HDMSpiUtility18() {
	}

	/**
	 * Returns null for null input; otherwise maps the nine ErrorCodeInternal17 constants to 1
	 * through 9 in their declaration order, so IN_DUTY_CYCLE becomes 6.
	 */
	public static StatusErrorInternal18 getErrorInternal(StatusErrorInternal17 error) {
		if (error == null) {
			return null;
		}
		boolean isPredefinedCode = true;
		int errorCode;
		switch (error.getCode()) {
		case DEVICE_NOT_ACCESSIBLE:
			errorCode = 1;
			break;
		case DEVICE_BROKEN:
			errorCode = 2;
			break;
		case DEVICE_DATA_INSUFFICIENT:
			errorCode = 3;
			break;
		case DEVICE_COMMUNICATION_ERROR:
			errorCode = 4;
			break;
		case NO_PROTOCOL_ADAPTER:
			errorCode = 5;
			break;
		case IN_DUTY_CYCLE:
			errorCode = 6;
			break;
		case CONFIGURATION_NOT_APPLIED:
			errorCode = 7;
			break;
		case CONFIGURATION_NOT_VALID:
			errorCode = 8;
			break;
		case DEVICE_REMOVED_LOCALLY:
			errorCode = 9;
			break;
		// Any code not matched above is rejected with an exception instead of being given a
		// number.
		default:
			throw new IllegalArgumentException(
					"Invalid error code " + error.getCode());
		}
		// Every code that reaches this line is passed as predefined.
		return StatusErrorInternal18.create(isPredefinedCode, errorCode, error.getMessage());
	}
}

/*
 * Maps each supported ErrorCodeInternal17 constant to a one-byte database value from 1 to 9, and
 * maps that byte back again. The two switches must stay exact mirrors, so that a byte that was
 * written reads back as the same constant.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

public class ExternalizableErrorCode17 {

	/**
	 * Returns the stored byte for a code; for example DEVICE_BROKEN gives 2. Any other constant
	 * throws IllegalStateException, so an unmapped code is never written. A null code throws
	 * NullPointerException at the switch.
	 */
	public static byte getDBValue(final ErrorCodeInternal17 code) {
		byte result;

		switch (code) {
		case DEVICE_NOT_ACCESSIBLE: {
			result = 1;
			break;
		}
		case DEVICE_BROKEN: {
			result = 2;
			break;
		}
		case DEVICE_DATA_INSUFFICIENT: {
			result = 3;
			break;
		}
		case DEVICE_COMMUNICATION_ERROR: {
			result = 4;
			break;
		}
		case NO_PROTOCOL_ADAPTER: {
			result = 5;
			break;
		}
		case IN_DUTY_CYCLE: {
			result = 6;
			break;
		}
		case CONFIGURATION_NOT_APPLIED: {
			result = 7;
			break;
		}
		case CONFIGURATION_NOT_VALID: {
			result = 8;
			break;
		}
		case DEVICE_REMOVED_LOCALLY: {
			result = 9;
			break;
		}
		default:
			throw new IllegalStateException("Internal error - device status error code '" + code.name() +
											"' is not supported in the Device Access DB");
		}

		return result;
	}

	/**
	 * Works as the inverse of getDBValue; for example 6 gives IN_DUTY_CYCLE. A value of 0, any
	 * negative value or any value above 9 throws IllegalStateException, so an unknown byte in a
	 * stored record makes the read fail.
	 */
	public static ErrorCodeInternal17 getCode(final byte value) {
		ErrorCodeInternal17 result;

		switch (value) {
		case 1: {
			result = ErrorCodeInternal17.DEVICE_NOT_ACCESSIBLE;
			break;
		}
		case 2: {
			result = ErrorCodeInternal17.DEVICE_BROKEN;
			break;
		}
		case 3: {
			result = ErrorCodeInternal17.DEVICE_DATA_INSUFFICIENT;
			break;
		}
		case 4: {
			result = ErrorCodeInternal17.DEVICE_COMMUNICATION_ERROR;
			break;
		}
		case 5: {
			result = ErrorCodeInternal17.NO_PROTOCOL_ADAPTER;
			break;
		}
		case 6: {
			result = ErrorCodeInternal17.IN_DUTY_CYCLE;
			break;
		}
		case 7: {
			result = ErrorCodeInternal17.CONFIGURATION_NOT_APPLIED;
			break;
		}
		case 8: {
			result = ErrorCodeInternal17.CONFIGURATION_NOT_VALID;
			break;
		}
		case 9: {
			result = ErrorCodeInternal17.DEVICE_REMOVED_LOCALLY;
			break;
		}
		default:
			throw new IllegalStateException("Internal error - device status error code is not supported for the Device Access DB value " + value);
		}

		return result;
	}
}

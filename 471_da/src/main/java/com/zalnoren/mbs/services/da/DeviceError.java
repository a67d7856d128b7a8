package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Defines values and methods for the {@link Device#ERROR} property. The class
 * also defines error codes for system errors.
 */
@Version("1.0.1")
@SuppressWarnings("ALL")
public class DeviceError {

	/** System error code 3000 - "Device is not accessible." */
	public static final int DEVICE_NOT_ACCESSIBLE = 3000;

	/** System error code 3001 - "Device is broken." */
	public static final int DEVICE_BROKEN = 3001;

	/** System error code 3002 - "Not enough data for successful device item creation." */
	public static final int DEVICE_DATA_INSUFFICIENT = 3002;

	/** System error code 3003 - "Device communication is not functional." */
	public static final int DEVICE_COMMUNICATION_ERROR = 3003;

	/** System error code 3004 - "No protocol adapter found" */
	public static final int NO_PROTOCOL_ADAPTER = 3004;

	/** System error code 3005 - "Device is restricted by duty cycle" */
	public static final int IN_DUTY_CYCLE = 3005;

	/** System error code 3006 - "Configuration not applied" */
	public static final int CONFIGURATION_NOT_APPLIED = 3006;

	/** System error code 3007 - "Configuration not valid" */
	public static final int CONFIGURATION_NOT_VALID = 3007;
	
	/** System error code 3008 - "Device removed locally" */
	public static final int DEVICE_REMOVED_LOCALLY = 3008;

	/**
	 * The code is either one of the 3000-3008 system codes above or any other value the caller
	 * picks; neither constructor checks it.
	 */
	private int 	code;
	private String 	message;

	/**
	 * Creates a device error with the specified code and no message.
	 * 
	 * @param code The error code.
	 */
	public DeviceError(int code) {
		this.code = code;
		// getMessage() returns null for errors built this way.
		this.message = null;
	}

	/**
	 * Creates a device error with the specified code and message.
	 * 
	 * @param code    The error code.
	 * @param message The error message.
	 */
	public DeviceError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Returns the error code.
	 * 
	 * @return The integer value of the error code.
	 */
	@Description("Error code")
	public int getCode() {
		return code;
	}

	/**
	 * Returns the error message.
	 * 
	 * @return The error message as String.
	 */
	@Description("Error message")
	public String getMessage() {
		return message;
	}
}

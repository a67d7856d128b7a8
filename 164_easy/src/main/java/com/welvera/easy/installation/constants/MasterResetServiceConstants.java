/*
 * String keys and values for the master reset service: a profile key with its two values, a media
 * key with its two values, a restart timeout property given as key, description and default, and
 * keys for a PIN code, a multiple-PIN detection flag and a response.
 */
package com.welvera.easy.installation.constants;

/**
 * Class for constants for masterReset service
 */
public class MasterResetServiceConstants {

	public static final String PROP_PROFILE_TYPE = "Profile";
	public static final String PROP_PROFILE_FEC = "FEC";
	public static final String PROP_PROFILE_SEC = "SEC";

	public static final String PROP_MEDIA_TYPE = "Media";
	public static final String PROP_MEDIA_RF = "RF";
	public static final String PROP_MEDIA_TP = "TP";

	public static final String RESTART_TIMEOUT_TIME = "restart.timeout";
	public static final String RESTART_TIMEOUT_TIME_DESC = "Product restart timeout, in seconds";
	/**
	 * Goes with the key and description above as one configurable property.
	 */
	public static final int RESTART_TIMEOUT_TIME_DEFAULT_VALUE = 20000;

	public static final String PIN_CODE = "PinCode";

	public static final String MORE_THAN_ONE_CODEPIN_DETECTED = "MoreThanOneCodePinDetected";

	public static final String DOA_RESPONSE = "DoAResponse";

	/**
	 * Only static constants are held, so instances are blocked.
	 */
	private MasterResetServiceConstants () {}

}

package com.zalnoren.mbs.services.network;

import java.util.Dictionary;

/**
 * An abstract class that contains the associated with this class constant properties. A wireless access point represents a
 * wireless network. When using this class you can extract some important properties of the network such as channel, beacon,
 * supported encryption and authentication, signal strength, etc.
 * 
 */
public abstract class WLANAccessPoint {

	/**
	 * Constant defining the SSID (domain name) of the access point. An application can use this constant in order to retrieve
	 * the property that represents the name of the current access point. This is a <code>String</code> property.
	 */
	public static final String SSID = "SSID"; // String

	/**
	 * Constant defining channel used for wireless communication. This is a number property.
	 */
	public static final String CHANNEL = "Channel"; // Integer

	/**
	 * Signal strength of the device.
	 */
	public static final String SIGNAL_STRENGHTH = "SignalStrength"; // Integer

	/**
	 * Supported transmit rates.
	 */
	public static final String POSSIBLE_TRANSMIT_RATE = "PossibleDataTransmitRate";

	/**
	 * Beacon type
	 */
	public static final String BEACON_TYPE = "BeaconType";

	/**
	 * WEP encryption level property name.
	 */
	public static final String WEP_ENCRYPTION_LEVEL = "WEPEncryptionLevel";

	/**
	 * Basic encryption modes property name.
	 * 
	 * @see WLANAccessPoint#WEP_ENCRYPTION_LEVEL
	 */
	public static final String BASIC_ENCRYPTION_MODES = "BasicEncryptionModes";

	/**
	 * Basic authentication mode property name.
	 */
	public static final String BASIC_AUTHENTICATION_MODE = "BasicAuthenticationMode";

	/**
	 * WPA authentication mode property name.
	 */
	public static final String WPA_AUTHENTICATION_MODE = "WPAAuthenticationMode";

	/**
	 * @deprecated Use BEACON_TYPE instead
	 */
	@Deprecated
	public static final String BeaconType = BEACON_TYPE;

	/**
	 * @deprecated Use WEP_ENCRYPTION_LEVEL instead
	 */
	@Deprecated
	public static final String WEPEncryptionLevel = WEP_ENCRYPTION_LEVEL;

	/**
	 * @deprecated Use BASIC_ENCRYPTION_MODES instead
	 */
	@Deprecated
	public static final String BasicEncryptionModes = BASIC_ENCRYPTION_MODES;

	/**
	 * @deprecated Use BASIC_AUTHENTICATION_MODE instead
	 */
	@Deprecated
	public static final String BasicAuthenticationMode = BASIC_AUTHENTICATION_MODE;

	/**
	 * @deprecated Use WPA_AUTHENTICATION_MODE instead
	 */
	@Deprecated
	public static final String WPAAuthenticationMode = WPA_AUTHENTICATION_MODE;

	/**
	 * Constant defining the WPA encryption modes.
	 */
	public static final String WPA_ENCRYPTION = "WPAEncryptionModes";

	/**
	 * Constant defining the WEP encryption key used for wireless communication. This is a <code>String</code> property.
	 */
	public static final String WEP_KEY = "WEPKey"; // String

	/**
	 * Constant defining the key passphrase. This is a <code>String</code> property.
	 */
	public static final String WEP_KEY_PASS = "KeyPassphrase"; // String

	/**
	 * Returns the properties of this wireless access point as a <code>Dictionary</code> object.
	 * 
	 * @return the properties that this wireless access point uses in a <code>Dictionary</code> object.
	 */
	public abstract Dictionary getProperties();

}

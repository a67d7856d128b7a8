package com.hg.osgi.fwk.services.secureconnection.impl.constants;

/**
 * The set of constants used when runing the 'secureconnection' bundle.
 * All constants are used as configuration file parameter names and their values are stored into {@link SecureConnectionProperties} instance.
 *
 */
public class SecureConnectionPropertiesConstants {
	
	//=================================================
	// Secure connection Properties
	//=================================================
	
	/** Absolute path to keytool location. */
	public static final String KEYTOOL_PATH 			= "secureconnection.keytool.path";
}

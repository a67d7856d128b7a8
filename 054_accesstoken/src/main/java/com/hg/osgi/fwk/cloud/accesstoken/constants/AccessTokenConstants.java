/*
 * Holds the map keys for a token's gateway, device and user identifiers; the private constructor
 * stops instantiation.
 */
package com.hg.osgi.fwk.cloud.accesstoken.constants;

/**
 * Access token keys
 * 
 *
 */
public class AccessTokenConstants {

	private AccessTokenConstants() {
	}

	public static final String DEVICEID_KEY = "deviceId";
	public static final String USERID_KEY = "userId";
	public static final String GATEWAYID_KEY = "gatewayId";

}

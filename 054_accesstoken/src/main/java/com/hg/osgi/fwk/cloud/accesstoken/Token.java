/*
 * Keeps token claims in a key-sorted TreeMap and turns them into a JSON object with Gson, so keys
 * are written in alphabetical order.
 */
package com.hg.osgi.fwk.cloud.accesstoken;

import com.google.gson.Gson;
import com.hg.osgi.fwk.cloud.accesstoken.constants.AccessTokenConstants;

import java.util.Map;
import java.util.TreeMap;

/**
 * An unsigned JWT token object that can be transferred as JSON web token value
 *
 */
public class Token {

	private Map<String, String> properties = new TreeMap<>();

	public Token(Map<String, String> properties) {
		// Copies the entries, so later changes to the caller's map do not affect the token.
		this.properties=new TreeMap<>(properties);
	}

	public Token(String gatewayId, String deviceId, String userId) {
		properties.put(AccessTokenConstants.GATEWAYID_KEY, gatewayId);
		properties.put(AccessTokenConstants.DEVICEID_KEY, deviceId);
		properties.put(AccessTokenConstants.USERID_KEY, userId);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public String toJson() {
		return new Gson().toJson(properties);
	}

}

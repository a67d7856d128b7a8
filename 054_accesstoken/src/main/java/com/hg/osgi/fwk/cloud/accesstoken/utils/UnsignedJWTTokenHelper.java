/*
 * Turns a Token into a compact three-segment string: its JSON is base64url-encoded without padding
 * and placed between a fixed header segment and an empty trailing segment.
 */
package com.hg.osgi.fwk.cloud.accesstoken.utils;

import com.hg.osgi.fwk.cloud.accesstoken.Token;

import java.security.InvalidParameterException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An unsigned token utility class
 * 
 *
 */
public class UnsignedJWTTokenHelper {

	/**
	 * Private so the class is used only through its static method.
	 */
	private UnsignedJWTTokenHelper() {

	}

	static String PAYLOAD = "PAYLOAD";
	/**
	 * The trailing dot leaves the third segment empty, so no signature is attached.
	 */
	static String JSON_TEMPLATE = "eyJhbGciOiJub25lIn0." + PAYLOAD + ".";

	static Logger LOGGER = LoggerFactory.getLogger(UnsignedJWTTokenHelper.class);

	/**
	 * @param token
	 *            to be transferred
	 * @return the unsigned token string
	 */
	public static String generate(Token token) {

		if (token == null) {
			LOGGER.error("The token cannot be null.");
			throw new InvalidParameterException("The token cannot be null.");
		}

		// URL-safe alphabet without '=' padding; the bytes use the platform default charset.
		byte[] encodedBytes = Base64.getUrlEncoder().withoutPadding().encode(token.toJson().getBytes());

		// The placeholder appears once in the template, so only the middle segment is replaced.
		return JSON_TEMPLATE.replace(PAYLOAD, new String(encodedBytes));
	}

}

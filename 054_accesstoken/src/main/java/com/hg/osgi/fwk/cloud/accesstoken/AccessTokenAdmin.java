package com.hg.osgi.fwk.cloud.accesstoken;

import com.hg.osgi.fwk.cloud.accesstoken.exceptions.AccessTokenException;

import java.util.Map;

/**
 * Token generator
 *
 */
public interface AccessTokenAdmin {

	/**
	 * 
	 * @param propertyMap the properties carried by the token
	 * @return the generated token
	 */
	public String create(Map<String, String> propertyMap) throws AccessTokenException;

}

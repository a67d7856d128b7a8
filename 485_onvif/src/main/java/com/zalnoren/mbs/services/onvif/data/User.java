package com.zalnoren.mbs.services.onvif.data;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Data type that represents a device user.
 *
 */
@ProviderType
public interface User {
	
	/**
	 * Gets the user name of a user.
	 * 
	 * @return the user name.
	 */
	String getUserName();
	
	/**
	 * Gets the user level of a user.
	 * 
	 * @return the user level.
	 */
	String getUserLevel();
}

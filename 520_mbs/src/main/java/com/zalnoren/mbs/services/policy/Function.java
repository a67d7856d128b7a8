package com.zalnoren.mbs.services.policy;

import java.security.Permission;

import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * A function of the policy admin: a named set of permissions that policies grant or deny to
 * identities. Its provider type tells which function provider made it.
 */
public interface Function {

	/**
	 * @return the unique id of the function
	 */
	String getUID();

	/**
	 * @return the function provider type
	 */
	String getType();

	/**
	 * @param locale a locale such as "en_US", or null for the default
	 * @return the function's name in that locale
	 */
	String getName(String locale);

	/**
	 * @param locale a locale such as "en_US", or null for the default
	 * @return the function's description in that locale
	 */
	String getDescription(String locale);

	/**
	 * @return the permissions the function was made of
	 */
	PermissionInfo[] getPermissions();

	/**
	 * @param permission a permission to check
	 * @return true if the function's permissions imply it
	 */
	boolean implies(Permission permission);
}

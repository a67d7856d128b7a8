/*
 * Holds the base paths of the user and role resources; the private constructor prevents
 * instantiation.
 */
package com.hg.osgi.fwk.services.useradministration.rest.constants;

public class UserAdminRestPathConstants {

	public static final String USER_API_PATH = "/API/administration/users";

	public static final String ROLE_API_PATH = "/API/administration/roles";

	private UserAdminRestPathConstants() {

	}
}

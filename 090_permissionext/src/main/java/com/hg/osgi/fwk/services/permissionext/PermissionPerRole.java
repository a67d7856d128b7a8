package com.hg.osgi.fwk.services.permissionext;

/**
 * The names of the permissions a role is given, as a permissions file lists them.
 */
public class PermissionPerRole {

	private String role;

	private String[] permissions;

	public String getRole() {
		return role;
	}

	/**
	 * Returns the array itself, not a copy, so a caller that changes it changes this object.
	 */
	public String[] getPermissions() {
		return permissions;
	}
}

package com.hg.osgi.fwk.services.useradministration.rest;

/**
 * Body of a password change request: the current password and the new one.
 */
public class PasswordModify {

	/**
	 * Neither password is checked here; empty or null values pass through unchanged.
	 */
	private String oldPassword;

	private String newPassword;

	public String getOldPassword() {
		return oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}
}

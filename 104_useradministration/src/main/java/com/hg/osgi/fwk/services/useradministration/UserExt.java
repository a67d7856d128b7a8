package com.hg.osgi.fwk.services.useradministration;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.useradmin.User;

/**
 * A user of the gateway: name, password (only when creating or changing it), role, contact data,
 * who created it, its parent user, and whether it is enabled or remote. Built from the user
 * admin's user, whose text properties hold these fields; every property is also copied to the
 * free properties.
 */
public class UserExt extends AbstractIdentityExt {

	private String password;

	private String role;

	private String address;

	private String createdBy;

	private String displayName;

	private String email;

	private boolean enabled = true;

	private String phone;

	private boolean remote;

	private String parent;

	public UserExt() {
	}

	/**
	 * @param user the user admin's user; its properties give the fields
	 */
	public UserExt(final User user) {
		name = user.getName();
		// The user admin returns a raw Dictionary, so this cast is unchecked; values that are not
		// Strings are filtered out below.
		@SuppressWarnings("unchecked")
		final Dictionary<String, Object> prop = user.getProperties();
		if (prop != null) {
			description = text(prop, "description");
			version = text(prop, "version");
			address = text(prop, "address");
			createdBy = text(prop, "createdBy");
			displayName = text(prop, "displayName");
			email = text(prop, "email");
			phone = text(prop, "phone");
			role = text(prop, "role");
			parent = text(prop, "parent");
			final String enabledText = text(prop, "enabled");
			// A missing enabled property means enabled; any text other than "true" (ignoring case)
			// disables the user.
			enabled = enabledText == null || Boolean.parseBoolean(enabledText);
			// Remote defaults to false: a missing value or any text other than "true" means not
			// remote.
			remote = Boolean.parseBoolean(text(prop, "remote"));
			final Enumeration<String> keys = prop.keys();
			while (keys.hasMoreElements()) {
				final String key = keys.nextElement();
				final Object value = prop.get(key);
				// Only text values are copied; byte[] values, which the user admin also allows,
				// are skipped.
				if (value instanceof String) {
					properties.put(key, (String) value);
				}
			}
		}
	}

	/**
	 * Anything that is not a String, including a missing key, reads as null.
	 */
	private static String text(final Dictionary<String, Object> prop, final String key) {
		final Object value = prop.get(key);
		return value instanceof String ? (String) value : null;
	}

	/**
	 * Checks the fields a user must have: a name no longer than the given length.
	 *
	 * @param nameMaxLength the maximum length of the name
	 * @return the errors found, by field name (empty when the user is valid)
	 */
	public Map<String, String> validate(final int nameMaxLength) {
		final Map<String, String> errors = new HashMap<>();
		// The two errors exclude each other; a name of exactly nameMaxLength characters passes.
		if (name == null || name.isEmpty()) {
			errors.put("name", "name must not be empty");
		} else if (name.length() > nameMaxLength) {
			errors.put("name", "name must not be longer than " + nameMaxLength + " characters");
		}
		return errors;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getRole() {
		return role;
	}

	public void setRole(final String role) {
		this.role = role;
	}

	public String getAddress() {
		return address;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(final String createdBy) {
		this.createdBy = createdBy;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public String getPhone() {
		return phone;
	}

	public boolean isRemote() {
		return remote;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(final String parent) {
		this.parent = parent;
	}
}

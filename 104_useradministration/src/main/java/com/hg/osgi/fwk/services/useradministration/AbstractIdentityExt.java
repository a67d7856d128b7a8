package com.hg.osgi.fwk.services.useradministration;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields and accessors that users and roles share: name, description, version and free text
 * properties. The version is kept as text, as the user admin stores it, and read back as a number;
 * a missing or non-numeric version reads as 0.
 */
public abstract class AbstractIdentityExt implements IdentityExt {

	protected String name;

	protected String description;

	protected String version;

	/**
	 * Starts as an empty map, so subclasses can add to it without a null check, unless
	 * setProperties later passes null.
	 */
	protected Map<String, String> properties = new HashMap<>();

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(final String description) {
		this.description = description;
	}

	@Override
	public Integer getVersion() {
		try {
			// Trimmed before parsing, so " 12 " reads as 12; null, empty, "1.5" or a value beyond
			// the int range all read as 0.
			return version == null ? 0 : Integer.valueOf(version.trim());
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void setVersion(final String version) {
		this.version = version;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public void setProperties(final Map<String, String> properties) {
		this.properties = properties;
	}
}

/*
 * Immutable carrier of one application's fields for the REST layer: the constructor stores each
 * value and the getters hand it back unchanged.
 */
package com.hg.osgi.fwk.services.rest.dto;

import com.hg.osgi.fwk.services.applicationcapability.Capability;

import java.util.List;
import java.util.Map;

/**
 * An application as the application REST resource returns it.
 */
public class ApplicationDTO {

	private final Map<String, List<Capability>> capabilitiesPerRole;

	private final String description;

	private final String id;

	private final String name;

	private final String state;

	private final String url;

	private final String version;

	private final Map<String, Object> properties;

	/**
	 * The maps are kept as passed, not copied, so later changes a caller makes to them show
	 * through getCapabilitiesPerRole and getProperties; a null argument is stored and returned as
	 * null.
	 */
	public ApplicationDTO(final Map<String, List<Capability>> capabilitiesPerRole, final String description,
			final String id, final String name, final String state, final String url, final String version,
			final Map<String, Object> properties) {
		this.capabilitiesPerRole = capabilitiesPerRole;
		this.description = description;
		this.id = id;
		this.name = name;
		this.state = state;
		this.url = url;
		this.version = version;
		this.properties = properties;
	}

	public Map<String, List<Capability>> getCapabilitiesPerRole() {
		return capabilitiesPerRole;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}

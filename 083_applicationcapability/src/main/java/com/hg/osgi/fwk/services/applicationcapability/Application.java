package com.hg.osgi.fwk.services.applicationcapability;

import java.util.List;
import java.util.Map;

/**
 * An application of the gateway as its provider describes it (read from the provider's JSON file):
 * id, name, description, state, URL, version, free properties, and the capabilities it offers to
 * each role.
 */
public class Application {

	private Map<String, List<Capability>> capabilitiesPerRole;

	private String description;

	private String id;

	private String name;

	private String state;

	private String url;

	private String version;

	private Map<String, Object> properties;

	/**
	 * @param capabilitiesPerRole the capabilities by role name
	 * @param description the description
	 * @param id the id
	 * @param name the name
	 * @param state the state
	 * @param url the URL
	 * @param version the version
	 * @param properties the free properties
	 */
	public Application(final Map<String, List<Capability>> capabilitiesPerRole, final String description,
			final String id, final String name, final String state, final String url, final String version,
			final Map<String, Object> properties) {
		// The maps are stored as given, not copied, so later changes by the caller show through
		// the getters.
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

	/**
	 * Only the properties can be replaced after construction; every other field is fixed by the
	 * constructor.
	 */
	public void setProperties(final Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		// Prints every field, including the capability map and the properties, so the text grows
		// with the number of roles.
		return "Application [id=" + id + ", name=" + name + ", version=" + version + ", state=" + state + ", url="
				+ url + ", description=" + description + ", capabilitiesPerRole=" + capabilitiesPerRole
				+ ", properties=" + properties + "]";
	}
}

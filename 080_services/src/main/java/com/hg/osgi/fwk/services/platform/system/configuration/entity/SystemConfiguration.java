package com.hg.osgi.fwk.services.platform.system.configuration.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * System Configuration entity.
 * 
 * 
 * 
 */
public final class SystemConfiguration implements MappableEntity {
	/**
	 * Serialization ID.
	 */
	private static final long serialVersionUID = -7362545517919151859L;

	/**
	 * The Node in which the configuration properties will be stored.
	 */
	public static final String CONFIGURATION_NODE = "SystemConfiguration";

	/**
	 * The Configurable for Platform Configuration.
	 */
	public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";

	/**
	 * Default Hostname property.
	 */
	public static final String PROPERTY_DEFAULT_HOSTNAME = "DefaultHostname";

	/**
	 * Default hostname. By default it is {@code null}.
	 */
	private String defaultHostname = null;

	/**
	 * Default constructor.
	 */
	public SystemConfiguration() {
		// no-op
	}

	/**
	 * Creates a {@link SystemConfiguration} object with given {@code defaultHostname}.
	 *
	 * @param hostname
	 *            The default hostname of the device.
	 */
	public SystemConfiguration(final String hostname) {
		this.defaultHostname = hostname;
	}

	/**
	 * Get the default hostname of the board.
	 * 
	 * @return {@code defaultHostname}, which represents the default hostname of the board.
	 */
	public String getDefaultHostname() {
		return this.defaultHostname;
	}

	/**
	 * Sets the default hostname of the board
	 * 
	 * @param defaultHostname
	 *            The default hostname to set.
	 */
	public void setDefaultHostname(String defaultHostname) {
		this.defaultHostname = defaultHostname;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> props = new HashMap<>();
		// The key is always present, even with a null hostname, so a stored map can carry a null
		// value.
		props.put(PROPERTY_DEFAULT_HOSTNAME, this.defaultHostname);
		return props;

	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		// A null map leaves the entity unchanged instead of failing.
		if (properties != null) {
			Object defaultHostnameProp = properties.get(PROPERTY_DEFAULT_HOSTNAME);
			// Values that are missing or not Strings are ignored, so the previous hostname
			// survives; a stored null never clears it.
			if (defaultHostnameProp instanceof String) {
				this.defaultHostname = (String) defaultHostnameProp;
			}
		}
	}

	@Override
	public String getConfigurable() {
		// Repeats the literal in PlatformConfigurable; if one side changes, the other must change
		// too.
		return CONFIGURABLE_TYPE;
	}

	@Override
	public String getNodeName() {
		return CONFIGURATION_NODE;
	}

	@Override
	public int hashCode() {
		// Hashes only defaultHostname, matching equals, so two entities with the same hostname
		// collide as intended.
		return Objects.hash(defaultHostname);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// instanceof also covers null, and the class is final, so equality stays symmetric.
		if (!(obj instanceof SystemConfiguration)) {
			return false;
		}
		SystemConfiguration other = (SystemConfiguration) obj;
		return Objects.equals(defaultHostname, other.defaultHostname);
	}

}

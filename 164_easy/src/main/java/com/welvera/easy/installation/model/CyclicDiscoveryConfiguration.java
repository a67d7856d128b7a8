package com.welvera.easy.installation.model;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

/**
 * POJO that holds the properties of cyclic discovery. Provides methods for
 * mapping the entity to a Map and from a Map.
 */
public class CyclicDiscoveryConfiguration implements MappableEntity {

	private static final long serialVersionUID = 2068537484138595049L;

	/**
	 * Configurable type this entity is stored for.
	 */
	public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";
	/**
	 * Node name.
	 */
	public static final String CONFIGURATION_NODE = "CyclicDiscovery";
	/**
	 * Property for enabling/disabling cyclic discovery.
	 */
	public static final String PROPERTY_ENABLE_CYCLIC_DISCOVERY = "Enabled";
	/**
	 * Default value for enabling/disabling cyclic discovery.
	 */
	public static final boolean PROPERTY_ENABLE_CYCLIC_DISCOVERY_DEFAULT_VALUE = false;
	/**
	 * Property for cyclic discovery period.
	 */
	public static final String PROPERTY_CYCLIC_DISCOVERY_PERIOD = "Period";
	/**
	 * Default value for cyclic discovery period. By default use 10 minutes.
	 */
	public static final long PROPERTY_CYCLIC_DISCOVERY_PERIOD_DEFAULT_VALUE = 10 * 1000 * 60;

	/**
	 * Both fields start at the defaults, so a fresh instance or a fromMap call with missing keys
	 * keeps disabled and 600000 ms.
	 */
	private boolean enableCyclicDiscovery = PROPERTY_ENABLE_CYCLIC_DISCOVERY_DEFAULT_VALUE;
	private long cyclicDiscoveryPeriod = PROPERTY_CYCLIC_DISCOVERY_PERIOD_DEFAULT_VALUE;

	public CyclicDiscoveryConfiguration() {
	}

	/**
	 * The arguments overwrite the defaults set by the field initializers; this() adds nothing
	 * beyond them.
	 */
	public CyclicDiscoveryConfiguration(final boolean enabled,
			final long period) {
		this();
		this.cyclicDiscoveryPeriod = period;
		this.enableCyclicDiscovery = enabled;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> props = new HashMap<String, Object>();
		// The period is stored as a boxed Long in milliseconds, so fromMap only restores it when
		// the map yields a Long again.
		props.put(PROPERTY_CYCLIC_DISCOVERY_PERIOD, cyclicDiscoveryPeriod);
		props.put(PROPERTY_ENABLE_CYCLIC_DISCOVERY, enableCyclicDiscovery);
		return props;
	}

	@SuppressWarnings("boxing")
	@Override
	public void fromMap(final Map<String, Object> properties)
			throws PersistenceException {
		// A null map, a missing key or a value of another type leaves the current field value
		// unchanged, and nothing is thrown. An Integer period, for example, is ignored rather than
		// widened.
		if (properties != null) {
			Object o = properties.get(PROPERTY_ENABLE_CYCLIC_DISCOVERY);
			if (o instanceof Boolean) {
				this.enableCyclicDiscovery = ((Boolean) o).booleanValue();
			}
			o = properties.get(PROPERTY_CYCLIC_DISCOVERY_PERIOD);
			if (o instanceof Long) {
				this.cyclicDiscoveryPeriod = (Long) o;
			}
		}
	}

	/**
	 * Returns the constant configurable type under which this entity is stored, together with the
	 * fixed node name.
	 */
	public String getConfigurable() {
		return CONFIGURABLE_TYPE;
	}

	public String getNodeName() {
		return CONFIGURATION_NODE;
	}

	/**
	 * @return the enableCyclicDiscovery
	 */
	public boolean isEnableCyclicDiscovery() {
		return enableCyclicDiscovery;
	}

	/**
	 * @param enableCyclicDiscovery
	 *            the enableCyclicDiscovery to set
	 */
	public void setEnableCyclicDiscovery(final boolean enableCyclicDiscovery) {
		this.enableCyclicDiscovery = enableCyclicDiscovery;
	}

	/**
	 * @return the cyclicDiscoveryPeriod
	 */
	public long getCyclicDiscoveryPeriod() {
		return cyclicDiscoveryPeriod;
	}

	/**
	 * @param cyclicDiscoveryPeriod
	 *            the cyclicDiscoveryPeriod to set
	 */
	public void setCyclicDiscoveryPeriod(final long cyclicDiscoveryPeriod) {
		this.cyclicDiscoveryPeriod = cyclicDiscoveryPeriod;
	}
}

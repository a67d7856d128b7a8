package com.zalnoren.mbs.impl.services.netatmo.adapter;

import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.netatmo.adapter.items.def.NetatmoConnectFI;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Netatmo protocol adapter information class.
 */
public class ProtocolAdapterInfoImpl implements ProtocolAdapterInfo {
	/** The system property key for the Netatmo polling interval in ms. */
	public static final String SYS_PROP_netatmo_polling_interval_ms = "netatmo.polling.interval.ms";
	/** Default polling interval is 5 min = 300000ms. */
	public static final long POLL_PERIOD = Long.parseLong(System.getProperty(SYS_PROP_netatmo_polling_interval_ms, Long.toString(300000L)));
	
	private String version;

	/** The protocol name. Protocol name to be used when registering. */
	public static final String PROTOCOL_NAME = "Netatmo";	
	
	/** The metadata mandatory properties. */
	private static final Map<String, Object> METADATA_MANDATORY_PROPERTIES = new HashMap<>();
	
	static {
		// All of the Netatmo properties values are only readable from external application.
		METADATA_MANDATORY_PROPERTIES.put("access", "r");
	}	
	
	/**
	 * Instantiates the protocol adapter information using bundle context.
	 * 
	 * @param context The bundle context used to get the version.
	 */
	public ProtocolAdapterInfoImpl(BundleContext context) {
		// The version is taken once, from the bundle given at construction.
		version = context.getBundle().getVersion().toString();
	}
	
	@Override public String getName() {
		return PROTOCOL_NAME;
	}

	@Override public String getVersion() {
		return version;
	}

	/**
	 * Lists the property keys each device class must supply, with null values: "da.equipment" for
	 * devices, and the sensor keys for Sensor. Other classes get an empty map.
	 */
	@Override public Map<String, Object> getProperties(String deviceClass) {
		Map<String, Object> ret = new HashMap<String, Object>();
		if (deviceClass == null) {
			ret.put("da.equipment", null);
		} else if (Sensor.class.getName().equals(deviceClass)) {
			ret.put("da.sensor.type", null);
			ret.put("da.sensor.medium", null);
			ret.put("da.quantity", null);
		}
		return ret;
	}

	/**
	 * Returns the metadata map of all mandatory properties for Netatmo devices. The 'access' property is
	 * the only mandatory property.
	 */
	@Override public Map<String, Object> getPropertyMetaData(String propertyName) {
		// The same shared map is returned for every name, so callers must not modify it.
		return METADATA_MANDATORY_PROPERTIES;
	}

	@Override public String[] getDeviceClasses() {
		return new String[] {
				Sensor.class.getName(),
				NetatmoConnectFI.class.getName()};
	}
	
	@Override public String[] getDeviceClassTypes(String deviceClass) {
		// Every class gets all capability types, whatever deviceClass is.
		return NetatmoDcoType.getTypes();
	}

	@Override public int getOperations() {
		return 0;
	}

	@Override public long getMinimalPollingInterval() {
		return POLL_PERIOD;
	}	
}

package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.knx.dpt.DatapointType;

import java.util.Map;

/**
 * Abstract class for KNX device class provider.
 *
 */
public abstract class KnxDeviceClassProviderBase implements KnxDeviceClassProvider {
	/**
	 * A provider that describes one device class: its name, id, datapoint names and property
	 * names.
	 */
	private final String name;
	private final String deviceClass;
	private final String[] datapointNames;
	private final String[] properties;
	/** The data point types. Set when the data point type is updated. */
	private final DatapointType[] datapointTypes;

	/** Create instance. */
	public KnxDeviceClassProviderBase(String name, String deviceClass,
			String[] datapointNames, String[] properties) {
		this.name = name;
		this.deviceClass = deviceClass;
		this.datapointNames = datapointNames;
		this.properties = properties;
		this.datapointTypes = datapointNames != null ? new DatapointType[datapointNames.length] : null;
	}

	public final String getName() {
		return name;
	}

	public final String getDeviceClass() {
		return deviceClass;
	}

	public final String[] getDatapointNames() {
		return datapointNames;
	}

	public final String[] getPropertyNames() {
		return properties;
	}

	public String getDatapointDecription(String datapointName) {
		return getDatapointDescription(datapointName);
	}

	public String getDatapointDescription(String datapointName) {
		return null;
	}

	public Map<String, Object> getPropertyMetaData(String datapointName) {
		return null;
	}

	public Object parsePropertyValue(String propertyName, String value) {
		// Only range properties ending in _min_raw, _max_raw, _min_display or _max_display are
		// converted through the datapoint's type; any other property keeps its string value.
		if (propertyName.endsWith("_min_raw")
				|| propertyName.endsWith("_max_raw")
				|| propertyName.endsWith("_min_display")
				|| propertyName.endsWith("_max_display"))
		return getDatapointPropertyValue((String) null, propertyName, value);
		else
		return value;
	}

	/**
	 * Get property value from string representation.
	 * @param datapointName data point name, or <code>null</code> to derive it from the property name.
	 * @param propertyName property name to get value for.
	 * @param value property value string representation.
	 * @return property value object.
	 */
	protected Object getDatapointPropertyValue(String datapointName, String propertyName, String value) {
		if (datapointName == null)
			datapointName = KnxDeviceClassProviderUtil.getDatapointName(propertyName);
		return KnxDeviceClassProviderUtil.getDatapointPropertyValue(getDatapointType(datapointName),
				propertyName, value);
	}

	/**
	 * Gets the DPT of the specified data point.
	 * @param datapointName the data point to get DPT of.
	 * @return the DPT of the specified data point.
	 */
	protected DatapointType getDatapointType(String datapointName) {
		// This returns null for an unknown name, or for a known one whose type has not been
		// updated yet.
		if (datapointNames != null)
			for (int i=0; i < datapointNames.length; i++)
				if (datapointName.equals(datapointNames[i]))
					return datapointTypes[i];
		return null;
	}

	public final boolean handleDatapointTypeUpdated(Map<String, Object> configuration,
			String datapointName, DatapointType datapointType) {
		// check if such data point exists
		boolean found = false;
		// The type is stored before the subclass hook runs, so handleDatapointTypeUpdated0 already
		// sees the new type through getDatapointType.
		if (datapointNames != null)
			for (int i=0; i < datapointNames.length; i++) {
				if (datapointName.equals(datapointNames[i])) {
					datapointTypes[i] = datapointType;
					found = true;
					break;
				}
			}
		// Unknown names are rejected, and so is every name when datapointNames is null.
		if (!found)
			throw new IllegalArgumentException("Invalid data point name: " + datapointName);

		return handleDatapointTypeUpdated0(configuration, datapointName, datapointType);
	}

	protected abstract boolean handleDatapointTypeUpdated0(Map<String, Object> configuration, String datapointName,
			DatapointType datapointType);

	public String[] getDeviceClassTypes() {
		return null;
	}
}

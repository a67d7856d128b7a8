/*
 * Base for device class providers built on one KNX datapoint, which is always mandatory and never
 * defaults to none. Type lookups compare against the single datapoint name, but
 * getDatapointDefaultFlags returns the flags for any name. handleDatapointTypeUpdated replaces the
 * stored type and then calls the handleDatapointTypeUpdated0 hook. Description, property and parse
 * hooks default to null or pass the value through.
 */
package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;

import java.util.Map;

public abstract class KnxSingleDatapointDeviceClassProvider implements KnxDeviceClassProvider {

	private final String name;
	private final String deviceClass;
	
	private final String datapointName;
	private final String datapointFlags;
	private DatapointType datapointType;
	
	/**
	 * Uses read-write flags, so matching requires a write-enabled datapoint.
	 */
	public KnxSingleDatapointDeviceClassProvider(
			String name, String deviceClass,
			String datapointName, DatapointType datapointType) {
		this(name, deviceClass, datapointName, datapointType, KnxDeviceClassProviderUtil.FLAGS_READ_WRITE);
	}
	
	public KnxSingleDatapointDeviceClassProvider(
			String name, String deviceClass,
			String datapointName, DatapointType datapointType, String datapointFlags) {
		this.name = name;
		this.deviceClass = deviceClass;
		this.datapointName = datapointName;
		this.datapointType = datapointType;
		// A null flag string falls back to read-write. Upper-casing lets a lowercase 'w' count for
		// the 'W' test.
		if (datapointFlags == null) {
			datapointFlags = KnxDeviceClassProviderUtil.FLAGS_READ_WRITE;
		}
		this.datapointFlags = datapointFlags.toUpperCase();
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String getDeviceClass() {
		return deviceClass;
	}

	@Override
	public final String[] getDatapointNames() {
		return new String[] {datapointName};
	}

	@Override
	public boolean matchDatapoint(String datapointName, DatapointInfo datapoint) {
		boolean write = (datapointFlags.indexOf('W') != -1);
		return (this.datapointName.equals(datapointName)
				&& ((write && datapoint.isWriteEnabled())
						|| (!write && datapoint.isEnabled()))
				&& (datapoint.getType().getSizeInBits() == datapointType.getSizeInBits()));
	}

	@Override
	public final boolean isDatapointMandatory(String datapointName) {
		return this.datapointName.equals(datapointName);
	}
	
	@Override
	public final boolean isDatapointDefaultNone(String datapointName) {
		return false;
	}

	@Override
	public final String getDatapointDefaultType(String datapointName) {
		return (this.datapointName.equals(datapointName) ? datapointType.getId() : null);
	}

	protected final DatapointType getDatapointType(String datapointName) {
		return (this.datapointName.equals(datapointName) ? datapointType : null);
	}
	
	/**
	 * The name is ignored here, unlike the other lookups.
	 */
	@Override
	public final String getDatapointDefaultFlags(String datapointName) {
		return datapointFlags;
	}

	@Override
	public final String getDatapointDecription(String datapointName) {
		return getDatapointDescription(datapointName);
	}

	public String getDatapointDescription(String datapointName) {
		return null;
	}

	@Override
	public String[] getPropertyNames() {
		return null;
	}

	@Override
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		return null;
	}

	@Override
	public Object parsePropertyValue(String propertyId, String propertyValue) {
		return propertyValue;
	}

	@Override
	public final boolean handleDatapointTypeUpdated(Map<String, Object> configuration, String datapointName, DatapointType datapointType) {
		if (this.datapointName.equals(datapointName)) {
			this.datapointType = datapointType;
			
		} else {
			throw new IllegalArgumentException("Invalid data point name: " + datapointName);
		}
		
		return handleDatapointTypeUpdated0(configuration, datapointName, datapointType);
	}

	protected boolean handleDatapointTypeUpdated0(Map<String, Object> configuration, String datapointName, DatapointType datapointType) {
		return false;
	}

	public final String[] getDeviceClassTypes() {
		return null;
	}
	
}

/*
 * Base for device class providers built on two KNX datapoints: the first is mandatory and the
 * second defaults to none. Name, device class and flags are fixed at construction. The two
 * datapoint types can be replaced through handleDatapointTypeUpdated, which stores the new type
 * and then runs the handleDatapointTypeUpdated0 hook for subclasses. Each lookup by datapoint name
 * checks the first name before the second and gives null or false for any other name. Description,
 * property and parse hooks default to null or pass the value through.
 */
package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;

import java.util.Map;

public abstract class KnxDoubleDatapointDeviceClassProvider implements KnxDeviceClassProvider {

	private final String name;
	private final String deviceClass;
	
	private final String datapointName1;
	private final String datapointFlags1;
	private DatapointType datapointType1;
	
	private final String datapointName2;
	private final String datapointFlags2;
	private DatapointType datapointType2;
	
	public KnxDoubleDatapointDeviceClassProvider(
			String name, String deviceClass,
			String datapointName1, DatapointType datapointType1, String datapointFlags1,
			String datapointName2, DatapointType datapointType2, String datapointFlags2) {
		
		this.name = name;
		this.deviceClass = deviceClass;
		this.datapointName1 = datapointName1;
		this.datapointType1 = datapointType1;
		// A null flag string falls back to read-write. Upper-casing lets a lowercase 'w' count
		// when matchDatapoint searches for 'W'.
		if (datapointFlags1 == null) {
			datapointFlags1 = KnxDeviceClassProviderUtil.FLAGS_READ_WRITE;
		}
		this.datapointFlags1 = datapointFlags1.toUpperCase();
		
		this.datapointName2 = datapointName2;
		this.datapointType2 = datapointType2;
		if (datapointFlags2 == null) {
			datapointFlags2 = KnxDeviceClassProviderUtil.FLAGS_READ_WRITE;
		}
		this.datapointFlags2 = datapointFlags2.toUpperCase();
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
		return new String[] {datapointName1, datapointName2};
	}

	@Override
	public boolean matchDatapoint(String datapointName, DatapointInfo datapoint) {
		boolean valid = false;
		if (datapointName1.equals(datapointName)) {
			boolean write = (datapointFlags1.indexOf('W') != -1);
			valid = (((write && datapoint.isWriteEnabled()) || (!write && datapoint.isEnabled())) &&
					(datapoint.getType().getSizeInBits() == datapointType1.getSizeInBits()));
			
		} else if (datapointName2.equals(datapointName)) {
			boolean write = (datapointFlags2.indexOf('W') != -1);
			valid = (((write && datapoint.isWriteEnabled()) || (!write && datapoint.isEnabled())) &&
					(datapoint.getType().getSizeInBits() == datapointType2.getSizeInBits()));
		}
		
		return valid;
	}

	@Override
	public boolean isDatapointMandatory(String datapointName) {
		return datapointName1.equals(datapointName);
	}
	
	/**
	 * Only the second datapoint may be left unassigned by default.
	 */
	@Override
	public boolean isDatapointDefaultNone(String datapointName) {
		return datapointName2.equals(datapointName);
	}

	@Override
	public final String getDatapointDefaultType(String datapointName) {
		return (datapointName1.equals(datapointName) ? datapointType1.getId() :
				datapointName2.equals(datapointName) ?
						datapointType2.getId() : null);
	}

	protected DatapointType getDatapointType(String datapointName) {
		return (datapointName1.equals(datapointName) ? datapointType1 :
				datapointName2.equals(datapointName) ?
						datapointType2 : null);
	}
	
	@Override
	public final String getDatapointDefaultFlags(String datapointName) {
		return (datapointName1.equals(datapointName) ? datapointFlags1 :
				datapointName2.equals(datapointName) ? datapointFlags2 : null);
	}

	/**
	 * Forwards to getDatapointDescription, the overridable spelling, so subclasses supply text
	 * there.
	 */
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
		if (datapointName1.equals(datapointName)) {
			datapointType1 = datapointType;
			
		} else if (datapointName2.equals(datapointName)) {
			datapointType2 = datapointType;
			
		} else {
			throw new IllegalArgumentException("Invalid data point name: " + datapointName);
		}
		
		return handleDatapointTypeUpdated0(configuration, datapointName, datapointType);
	}

	/**
	 * Subclasses override this to adjust the configuration. The boolean is passed back unchanged
	 * by handleDatapointTypeUpdated.
	 */
	protected boolean handleDatapointTypeUpdated0(Map<String, Object> configuration, String datapointName, DatapointType datapointType) {
		return false;
	}

	@Override
	public String[] getDeviceClassTypes() {
		return null;
	}
	
}

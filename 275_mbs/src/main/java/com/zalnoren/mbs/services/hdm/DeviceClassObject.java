/*
 * Deprecated contract for one device class of a home device. It lists the class's property and
 * operation names, returns a metadata map for each, keeps a polling interval per property along
 * with a refresh request, and leads back to the owning HomeDevice. The string constants hold fixed
 * key names for metadata and type.
 */
package com.zalnoren.mbs.services.hdm;

import java.util.Map;

public interface DeviceClassObject {
	
	String META_INFO_PROPERTY_DESCRIPTION = "description";
	
	String META_INFO_PROPERTY_UNIT = "unit";
	
	String META_INFO_PROPERTY_ACCESS = "access";
	
	String META_INFO_PROPERTY_ENUM = "enum";
	
	String META_INFO_PROPERTY_MIN = "min";
	
	String META_INFO_PROPERTY_MAX = "max";
	
	String META_INFO_PROPERTY_STEP = "step";
	
	String META_INFO_PROPERTY_UPPER_THRESHOLD = "upper.threshold";
	
	String META_INFO_PROPERTY_LOWER_THRESHOLD = "lower.threshold";
	
	String META_INFO_PROPERTY_THRESHOLD = "threshold";
	
	String META_INFO_PROPERTY_IS_DEFAULT = "is.default";
	
	String META_INFO_PROPERTY_DEFAULT_VALUE = "default.value";
	
	String META_INFO_PROPERTY_IS_PENDING = "is.pending";
	
	/**
	 * Same text as META_INFO_PROPERTY_DESCRIPTION, so the two constants cannot be told apart when
	 * compared by value.
	 */
	String META_INFO_OPERATION_DESCRIPTION = "description";
	
	String META_INFO_OPERATION_PREFIX_IN = "IN";
	
	String META_INFO_OPERATION_OUT = "OUT";
	
	String TYPE = "type";
	
	@Deprecated
	String getDeviceClass();
	
	@Deprecated
	String[] getPropertyNames();
	
	@Deprecated
	String[] getOperationNames();
	
	/**
	 * Property metadata values are Objects, while operation metadata values are Strings.
	 */
	@Deprecated
	Map<String, Object> getPropertyMetaData(String propertyName);
	
	@Deprecated
	Map<String, String> getOperationMetaData(String operationName);
	
	@Deprecated
	void setPollingInterval(long pollingInterval, String propertyName);
	
	@Deprecated
	long getPollingInterval(String propertyName);
	
	@Deprecated
	void refresh(String propertyName);
	
	@Deprecated
	String getType();
	
	@Deprecated
	HomeDevice getHomeDevice();
	
}

package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;

import java.util.Map;

/**
 * Interface for providing KNX device class.
 *
 */
public interface KnxDeviceClassProvider {
	/** Name attribute key. */
	static final String NAME = "name";
	/** Device class attribute key. */
	static final String DEVICE_CLASS = "deviceClass";

	/**
	 * Get service name.
	 * @return service name.
	 */
	String getName();

	/**
	 * Get device class id.
	 * @return the device class id.
	 */
	String getDeviceClass();

	/**
	 * Get device class types supported by this device class.
	 * @return device class types supported by this device class
	 *         or <code>null</code>.
	 */
	String[] getDeviceClassTypes();

	/**
	 * Get data point names.
	 * @return data point names.
	 */
	String[] getDatapointNames();

	/**
	 * Get property names for this device class.
	 * @return property names for this device class.
	 */
	String[] getPropertyNames();

	/**
	 * Check if data point is matching criteria for this device class.
	 * @return <code>true</code> if data point is matching criteria for this device class,
	 *         <code>false</code> otherwise.
	 */
	boolean matchDatapoint(String datapointName, DatapointInfo datapointInfo);

	/**
	 * Check if data point is mandatory to this device class type.
	 * @return <code>true</code> if data point is mandatory to this device class type,
	 *         <code>false</code> otherwise.
	 */
	boolean isDatapointMandatory(String datapointName);

	/**
	 * Check if data point may default to none.
	 * @return <code>true</code> if data point may default to none,
	 *         <code>false</code> otherwise.
	 */
	boolean isDatapointDefaultNone(String datapointName);

	/**
	 * Get default data point type for this device class.
	 * @return the default data point type for this device class
	 *         or <code>null</code> if not available.
	 */
	String getDatapointDefaultType(String datapointName);

	/**
	 * Get default flags for this device class.
	 * @return the default flags for this device class
	 *         or <code>null</code> if not available.
	 */
	String getDatapointDefaultFlags(String datapointName);

	/**
	 * Get data point description for this device class.
	 * @return the data point description for this device class
	 *         or <code>null</code> if not available.
	 */
	@Deprecated
	String getDatapointDecription(String datapointName);

	/**
	 * Get data point description for this device class.
	 * @return the data point description for this device class
	 *         or <code>null</code> if not available.
	 */
	String getDatapointDescription(String datapointName);

	/**
	 * Get metadata map for a specified property.
	 * @return metadata map for a specified property or <code>null</code> if not available.
	 */
	Map<String, Object> getPropertyMetaData(String datapointName);

	/**
	 * This method is called when data point data type is being updated.
	 * @param configuration new configuration data point types.
	 * @param datapointName the data point name to be updated.
	 * @param datapointType the data point type of the data point to be updated.
	 * @return the result of handling the update.
	 */
	boolean handleDatapointTypeUpdated(Map<String, Object> configuration, String datapointName, DatapointType datapointType);

	/**
	 * Parses property value from String.
	 * @return the property parsed value or <code>null</code> if not available.
	 */
	Object parsePropertyValue(String propertyName, String value);

	/**
	 * Creates new KNX device class.
	 * @param knxDevice KNX device to be created for.
	 * @param datapoints datapoints to be used.
	 * @param properties properties map to be used.
	 * @return new KNX device class.
	 */
	KnxDeviceClass createKnxDeviceClass(KnxDevice knxDevice, Map<String, Datapoint> datapoints, Map<String, Object> properties);
}

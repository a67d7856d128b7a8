package com.zalnoren.mbs.services.peripheral;

import java.util.Arrays;
import java.util.Map;

/**
 * <p>
 * Base implementation of {@link PeripheralDescriptor}.
 * </p>
 * @see PeripheralDescriptor
 */
public class DefaultPeripheralDescriptor implements PeripheralDescriptor
{
	/**
	 * UID for the peripheral device.
	 */
	private String uID;

	/**
	 * Name of the peripheral device
	 */
	private String name;

	/**
	 * Specifies a driver to be used for device operation.
	 */
	private DriverInfo driverInfo;

	/**
	 * Specifies properties that will be used to match devices.
	 */
	private Map matchProperties;

	/**
	 * Specifies additional properties that will be used as ServiceProperties
	 */
	private Map properties;

	/**
	 * Specifies the device specific set of properties.
	 */
	private String[] specificPropertyNames;

	/**
	 * The type of the peripheral device.
	 */
	private String type;

	/**
	 * The model of the peripheral device.
	 */
	private String model;

	/**
	 * The vendor of the peripheral device.
	 */
	private String vendor;

	/**
	 * The version of the peripheral device.
	 */
	private String version;

	/**
	 * {@inheritDoc}
	 */
	public String getUID()
	{
		return uID;
	}

	/**
	 * Returns the name of the peripheral device.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public DriverInfo getDriverInfo()
	{
		return driverInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map getMatchProperties()
	{
		return matchProperties;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getSpecificPropertyNames()
	{
		// Returns the stored array itself; a caller writing into it changes this descriptor's
		// state.
		return specificPropertyNames;
	}

	/**
	 * Returns the type of the peripheral device.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Returns the model of the peripheral device.
	 */
	public String getModel()
	{
		return model;
	}

	/**
	 * Returns the vendor of the peripheral device.
	 */
	public String getVendor()
	{
		return vendor;
	}

	/**
	 * Returns the version of the peripheral device.
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Sets the UID
	 * @param uID
	 */
	public void setUID(String uID)
	{
		this.uID = uID;
	}

	/**
	 * Sets the name of the PeripheralDevice
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sets the DriverInfo
	 * @param driverInfo
	 */
	public void setDriverInfo(DriverInfo driverInfo)
	{
		this.driverInfo = driverInfo;
	}

	/**
	 * Sets the MatchProperties
	 * @param matchProperties
	 */
	public void setMatchProperties(Map matchProperties)
	{
		// Null is accepted and kept; getMatchProperties then returns null.
		this.matchProperties = matchProperties;
	}

	/**
	 * Sets additional service properties which can be used as ServiceProperties
	 * @param properties
	 */
	public void setProperties(Map properties)
	{
		this.properties = properties;
	}

	/**
	 * Sets the SpecificPropertyNames
	 * @param specificPropertyNames
	 */
	public void setSpecificPropertyNames(String[] specificPropertyNames)
	{
		// No copy is taken; the caller's array is kept and may still be modified by the caller.
		this.specificPropertyNames = specificPropertyNames;
	}

	/**
	 * Sets the type of the peripheral device
	 * @param deviceType
	 */
	public void setType(String deviceType)
	{
		this.type = deviceType;
	}

	/**
	 * Sets the model of the peripheral device
	 * @param deviceModel
	 */
	public void setModel(String deviceModel)
	{
		this.model = deviceModel;
	}

	/**
	 * Sets the vendor of the peripheral device
	 * @param vendor
	 */
	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}

	/**
	 * Sets the version of the peripheral device
	 * @param version
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		// Plain mutable holder: setters store the given references as-is, so later changes to a
		// passed Map or array show through the getters and toString. Initial capacity 120 only
		// presizes the buffer; longer output grows it.
		StringBuffer sb = new StringBuffer(120);

		// Model and the additional properties map are not part of this text, so two descriptors
		// differing only in those print the same.
		sb
			.append("UID: ").append(uID).append('\n')
			.append("Name: ").append(name).append('\n')
			.append("Vendor: ").append(vendor).append('\n')
			.append("Version: ").append(version).append('\n')
			.append("DeviceType: ").append(type).append('\n')
			.append("MatchProperties: ").append(matchProperties).append('\n')
			.append("SpecificPropertyNames: ").append(specificPropertyNames != null ? Arrays.asList(specificPropertyNames) : null).append('\n');

		// The driver section is left out entirely when no DriverInfo is set, so the output ends
		// after the property names line in that case.
		if (driverInfo != null)
		{
			sb.append("___DriverInfo:\n").append(driverInfo).append('\n');
		}

		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public Map getProperties()
	{
		return properties;
	}
}

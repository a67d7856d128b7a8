package com.zalnoren.mbs.impl.services.da.xml.mapping.config.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the device vendor property of a mapping configuration. The data is parsed
 * from a mapping XML file.
 */
public class MappingConfigDevice {
    /** Device type.*/
	private final String type;
    /** Device vendor.*/
	private final String vendor;
    /** Device version.*/
	private final String version;
    /** Device name.*/
	private final String name;
    /** Additional device properties.*/
	private final Map<String, String> deviceProperties;
    /** Device attributes.*/
	private final HashMap<String, Object> attributes;
    /** Device tags.*/
	private final Set<String> tags;
    /** LDAP filter.*/
	private final String ldap;
	/** Whether the LDAP filter is used or not.*/
	private final boolean isLdap;

	/**
	 * Creates new instance.
	 * 
	 * @param type Type of device
	 * @param vendor Vendor of device
	 * @param version Version of device
	 * @param name Name of device
	 * @param deviceProperties Additional device properties
	 * @param tags MappingConfig tags
	 * @param attributes Device attributes
	 * @param ldap LDAP filter
	 * @param isLdap Whether the LDAP filter is used
	 */
	private MappingConfigDevice(final String type, final String vendor,
			final String version, final String name, 
			final Map<String, String> deviceProperties, 
			final Set<String> tags, final HashMap<String, Object> attributes,
			final String ldap, boolean isLdap) {
		this.type = type;
		this.vendor = vendor;
		this.version = version;
		this.name = name;
		this.deviceProperties = deviceProperties;
		this.tags = tags;
		this.attributes = attributes;
		this.ldap = ldap;
		this.isLdap = isLdap;
	}
	
	/**
	 * Creates device vendor property.
	 * 
	 * @param type Type of device
	 * @param vendor Vendor of device
	 * @param version Version of device
	 * @param name Name of device
	 * @param deviceProperties Additional device properties
	 * @param tags MappingConfig tags
	 * @param attributes Device attributes
	 * @param ldap LDAP filter
	 */
	public static MappingConfigDevice create(final String type, final String vendor,
			final String version, final String name, 
			final Map<String, String> deviceProperties, 
			final Set<String> tags, final HashMap<String, Object> attributes,
			final String ldap) {
		// When the attributes of the device vendor property are erroneous,
		// throw exception.
		if (isDeviceProperties(type, vendor, version, name, deviceProperties, tags, attributes, ldap)) {
			return new MappingConfigDevice(type, vendor, version, name, deviceProperties, tags, attributes);
		} else {
			return new MappingConfigDevice(ldap);
		}
	}

	
	/**
	 * It is checked that the parsed attributes from the mapping XML file are
	 * with the appropriate values. Either the LDAP filter or at least one of type,
	 * vendor, version, name, deviceProperties, tags and attributes must be
	 * defined, but not both.
	 * @param type Type of device
	 * @param vendor Vendor of device
	 * @param version Version of device
	 * @param name Name of device
	 * @param deviceProperties Additional device properties
	 * @param tags MappingConfig tags
	 * @param attributes Device attributes
	 * @param ldap LDAP
	 * @return True if the device properties are defined and false if the LDAP filter is defined
	 * @throws IllegalArgumentException If both or neither are defined
	 */
	private static boolean isDeviceProperties(String type,
			String vendor, String version, String name,
			Map<String, String> deviceProperties, Set<String> tags,
			HashMap<String, Object> attributes, String ldap) {
		boolean ldapFilter = false;
		boolean propertiesFilter = false;
		// Check whether LDAP filter is defined
		if (ldap != null) {
			ldapFilter = true;
		}
		// Check whether any of the properties of a device is defined
		if (type != null || vendor != null || version != null || name != null || 
				(deviceProperties != null && !deviceProperties.isEmpty()) || 
				(tags != null && !tags.isEmpty()) || (attributes != null && !attributes.isEmpty())) {
			propertiesFilter = true;
		}
		// Equal flags mean that both kinds or neither kind were given; for example, an LDAP filter
		// together with a type throws, and all-null input throws as well.
		if (ldapFilter == propertiesFilter) {
			throw new IllegalArgumentException("Invalid XML tree. Either type, vendor, " +
					"version, name and properties or LDAP must be defined");
		} else {
			return propertiesFilter;
		}
	}
	
	/**
	 * Creates new instance.
	 * 
	 * @param type Type of device
	 * @param vendor Vendor of device
	 * @param version Version of device
	 * @param name Name of device
	 * @param deviceProperties Additional device properties
	 * @param tags MappingConfig tags
	 * @param attributes Device attributes
	 */
	private MappingConfigDevice(final String type,
			final String vendor, final String version,
			final String name, final Map<String, String> deviceProperties,
			final Set<String> tags, final HashMap<String, Object> attributes) {
		// The property form always has a null ldap and isLdap set to false.
		this(type, vendor, version, name, deviceProperties, tags, attributes, null, false);
	}
	
	/**
	 * Creates new instance.
	 * @param ldap LDAP filter 
	 */
	private MappingConfigDevice(String ldap) {
		// The LDAP form leaves every property field null, so getters such as getTags return null
		// rather than an empty collection.
		this(null, null, null, null, null, null, null, ldap, true);
	}

	/**
	 * Gets the type of the device.
	 * 
	 * @return Type of the device
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the vendor of the device.
	 * 
	 * @return Vendor of the device
	 */
	public String getVendor() {
		return vendor;
	}

	/**
	 * Gets the version of the device.
	 * 
	 * @return Version of the device
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Gets the name of the device.
	 * 
	 * @return Name of the device
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the device properties of the device.
	 * 
	 * @return Map containing the properties of the device
	 */
	public Map<String, String> getAdditionalDeviceProperties() {
		// The map is returned as passed in, without a copy or read-only wrapper.
		return deviceProperties;
	}

	/**
	 * Gets the tags of the device.
	 * 
	 * @return Collection with the tags
	 */
	public Set<String> getTags() {
		return tags;
	}

	/**
	 * Gets the attributes of the device.
	 * 
	 * @return Map containing the attributes of the device
	 */
	public HashMap<String, Object> getAttributes() {
		return attributes;
	}
	
	/**
	 * Gets the LDAP filter.
	 * @return LDAP
	 */
	public String getLDAP() {
		return ldap;
	}

	/**
	 * Returns whether has LDAP filter.
	 * @return True or false
	 */
	public boolean hasLDAP() {
		// This flag matches getLDAP() != null for instances built through create.
		return isLdap;
	}
}

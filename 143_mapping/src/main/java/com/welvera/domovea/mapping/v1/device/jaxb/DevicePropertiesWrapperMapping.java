package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.device.DevicePropertyMapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Wrapper between devices and properties.
 */
public class DevicePropertiesWrapperMapping extends AbstractV1ToV2Mapping {

	/** The list of properties. */
	@XmlElement(name = "property")
	private List<JAXBDevicePropertyMapping> properties;
	
	/**
	 * Get the list of properties mapping.
	 * 
	 * @return The list of properties mapping.
	 */
	public List<DevicePropertyMapping> getDevicePropertiesMapping() {
		// A missing "property" element gives an empty list. The list is new on each call, so
		// changes made by callers stay local to them.
		return properties != null ? new ArrayList<DevicePropertyMapping>(properties) : new ArrayList<DevicePropertyMapping>();
	}
}

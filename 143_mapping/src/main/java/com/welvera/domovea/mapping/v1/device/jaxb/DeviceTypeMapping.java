package com.welvera.domovea.mapping.v1.device.jaxb;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Device type mapping between v1 and v2, with its usage.
 */
public class DeviceTypeMapping extends AbstractV1ToV2Mapping {

	/** The usage. */
	@XmlAttribute(name = "usage")
	private String usage;
	
	/**
	 * Get the usage.
	 * 
	 * @return The usage.
	 */
	public String getUsage() {
		// Null when the "usage" attribute is absent.
		return usage;
	}
}

/*
 * Default datapoint read from XML, where JAXB fills v1, v2 and the default value from attributes.
 */
package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.device.DeviceDefaultDatapoint;

import javax.xml.bind.annotation.XmlAttribute;

public class JAXBDeviceDefaultDatapoint extends AbstractV1ToV2Mapping implements DeviceDefaultDatapoint {

	/** The default value. */
	@XmlAttribute(name = "value")
	private String value;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getValue() {
		// Null when the value attribute is absent.
		return value;
	}

}

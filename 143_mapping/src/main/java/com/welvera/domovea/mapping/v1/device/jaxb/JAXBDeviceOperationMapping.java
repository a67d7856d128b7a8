package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.device.DeviceOperationMapping;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Operation entry mapping a v1 parameter to a v2 parameter, read from the XML attributes.
 */
public class JAXBDeviceOperationMapping extends AbstractV1ToV2Mapping implements DeviceOperationMapping {

	/** The parameter v1. */
	@XmlAttribute(name = "parameterV1")
	private String parameterV1;
	
	/** The parameter v2. */
	@XmlAttribute(name = "parameterV2")
	private String parameterV2;
	
	/** Indicate if the same parameter value should be use. */
	@XmlAttribute(name = "useSameParameterValue")
	private boolean useSameParameterValue;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getParameterV1() {
		return parameterV1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getParameterV2() {
		return parameterV2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean useSameParameterValue() {
		return useSameParameterValue;
	}

}

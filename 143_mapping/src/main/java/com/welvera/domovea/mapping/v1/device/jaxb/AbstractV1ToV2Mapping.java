/*
 * Base for the XML-bound mappings: JAXB sets the private v1 and v2 fields from attributes of those
 * names.
 */
package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.V1ToV2Mapping;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class AbstractV1ToV2Mapping implements V1ToV2Mapping {

	/** The v1 name. */
	@XmlAttribute(name = "v1")
	private String v1;
	
	/** The v2 name. */
	@XmlAttribute(name = "v2")
	private String v2;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getV1() {
		// Null when that attribute is absent from the XML.
		return v1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getV2() {
		return v2;
	}

}

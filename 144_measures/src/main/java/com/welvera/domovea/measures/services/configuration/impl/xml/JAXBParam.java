/*
 * JAXB binding for a param element; its key and value attributes are exposed read-only through
 * Param.
 */
package com.welvera.domovea.measures.services.configuration.impl.xml;

import com.welvera.domovea.measures.configuration.xml.Param;

import javax.xml.bind.annotation.XmlAttribute;

public class JAXBParam implements Param {

	@XmlAttribute(name = "key")
	public String key;

	@XmlAttribute(name = "value")
	public String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

}

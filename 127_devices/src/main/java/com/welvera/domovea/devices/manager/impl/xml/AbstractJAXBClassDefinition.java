/*
 * Base for JAXB-bound definitions that pair a required id attribute with a required javaClass
 * attribute, both read back through plain getters.
 */
package com.welvera.domovea.devices.manager.impl.xml;

import javax.xml.bind.annotation.XmlAttribute;

abstract public class AbstractJAXBClassDefinition {

	@XmlAttribute(name = "id", required = true)
	public String id;
	@XmlAttribute(name = "javaClass", required = true)
	public String javaClass;

	public String getId() {
		return id;
	}

	public String getJavaClass() {
		return javaClass;
	}

}

package com.welvera.domovea.devices.manager.impl.xml;

import com.welvera.domovea.devices.manager.Parameter;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One param element of a device class read from XML: key, value and display text.
 */
public class JAXBParameter implements Parameter {

	@XmlAttribute(name = "key", required = true)
	public String key;
	/**
	 * Value and display are optional attributes; when absent, their getters return null.
	 */
	@XmlAttribute(name = "value")
	public String value;
	@XmlAttribute(name = "display")
	public String display;

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getDisplay() {
		return display;
	}

}

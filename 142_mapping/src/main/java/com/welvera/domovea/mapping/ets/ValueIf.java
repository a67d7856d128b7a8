/*
 * AbstractIf condition that adds a value attribute and is nested inside DeviceParameter elements.
 */
package com.welvera.domovea.mapping.ets;

import javax.xml.bind.annotation.XmlAttribute;

public class ValueIf extends AbstractIf {

	@XmlAttribute(name = "value")
	private String value;

	public String getValue() {
		return value;
	}

}

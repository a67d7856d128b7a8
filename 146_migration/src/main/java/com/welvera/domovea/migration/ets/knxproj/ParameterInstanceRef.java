/*
 * Reference element that adds a Value attribute, kept as the raw string, to what AbstractJAXBRef
 * binds.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public class ParameterInstanceRef extends AbstractJAXBRef {
	@XmlAttribute(name = "Value")
	private String value;

	public String getValue() {
		return value;
	}
}

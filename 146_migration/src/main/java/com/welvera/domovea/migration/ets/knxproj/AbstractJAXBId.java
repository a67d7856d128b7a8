/*
 * Root of the JAXB id hierarchy, binding the Id XML attribute.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class AbstractJAXBId {

	@XmlAttribute(name = "Id")
	private String id;

	public final String getId() {
		return id;
	}

}

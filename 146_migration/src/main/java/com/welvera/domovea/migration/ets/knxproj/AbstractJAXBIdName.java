/*
 * Adds the Name attribute to the Id binding. The final getters stop subclasses from changing
 * either value.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class AbstractJAXBIdName extends AbstractJAXBId {

	@XmlAttribute(name = "Name")
	private String name;

	public final String getName() {
		return name;
	}

}

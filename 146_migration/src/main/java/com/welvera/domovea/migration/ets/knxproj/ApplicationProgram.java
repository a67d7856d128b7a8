/*
 * Binds an application program element: the inherited Id and Name, a VisibleDescription attribute
 * and one nested Static element.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ApplicationProgram extends AbstractJAXBIdName {

	@XmlAttribute(name = "VisibleDescription")
	private String visibleDescription;

	/**
	 * Static is a Java keyword, so the field is staticInfo and getStatic exposes it.
	 */
	@XmlElement(name = "Static")
	private Static staticInfo;

	public String getVisibleDescription() {
		return visibleDescription;
	}

	public Static getStatic() {
		return staticInfo;
	}

}

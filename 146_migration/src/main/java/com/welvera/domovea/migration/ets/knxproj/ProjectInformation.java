/*
 * ProjectInformation binding that adds a Guid attribute string; getGuid is final, so subclasses
 * cannot override it.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public class ProjectInformation extends AbstractJAXBIdName {
	@XmlAttribute(name = "Guid")
	private String guid;

	public final String getGuid() {
		return guid;
	}

}

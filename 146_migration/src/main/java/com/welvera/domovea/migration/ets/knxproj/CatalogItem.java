package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An item of the ETS project's catalog: its visible description and the reference of the hardware to program
 * link it stands for.
 */
public class CatalogItem extends AbstractJAXBIdName {

	/**
	 * Attribute names match the project XML case-sensitively; an absent attribute leaves its field
	 * null.
	 */
	@XmlAttribute(name = "VisibleDescription")
	private String visibleDescription;

	@XmlAttribute(name = "Hardware2ProgramRefId")
	private String hardware2ProgramRefId;

	public String getVisibleDescription() {
		return visibleDescription;
	}

	public String getHardware2ProgramRefId() {
		return hardware2ProgramRefId;
	}
}

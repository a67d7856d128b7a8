/*
 * Extends the id and name binding with the Comment, Description and Puid attributes, all kept as
 * raw strings.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class AbstractJAXBIdNameDescription extends AbstractJAXBIdName {

	@XmlAttribute(name = "Comment")
	private String comment;

	@XmlAttribute(name = "Description")
	private String description;

	@XmlAttribute(name = "Puid")
	private String puid;

	public final String getComment() {
		return comment;
	}

	public final String getDescription() {
		return description;
	}

	public final String getPuid() {
		return puid;
	}

}

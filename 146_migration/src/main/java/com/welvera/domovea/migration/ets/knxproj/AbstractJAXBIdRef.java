/*
 * Binds an element that carries both its own Id and a RefId, plus a Tag string. None of these
 * values is resolved here.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class AbstractJAXBIdRef extends AbstractJAXBId {

	@XmlAttribute(name = "RefId")
	private String refId;

	@XmlAttribute(name = "Tag")
	private String tag;

	public final String getRefId() {
		return refId;
	}

	public final String getTag() {
		return tag;
	}

}

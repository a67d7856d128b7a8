/*
 * Binds only a RefId attribute, for elements that have a RefId but no Id. The empty Ref subclasses
 * reuse it unchanged.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class AbstractJAXBRef {

	@XmlAttribute(name = "RefId")
	private String refId;

	public final String getRefId() {
		return refId;
	}

}

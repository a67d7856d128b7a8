/*
 * Common base for the Send and Receive connector elements, binding the GroupAddressRefId attribute
 * they share.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public class Connector {

	@XmlAttribute(name = "GroupAddressRefId")
	private String groupAddressRefId;

	public String getGroupAddressRefId() {
		return groupAddressRefId;
	}

}

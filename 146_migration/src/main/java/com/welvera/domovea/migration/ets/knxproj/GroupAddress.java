/*
 * Binds one group address by Id and Name, with an integer Address and a datapoint type string.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public class GroupAddress extends AbstractJAXBIdName {

	/**
	 * Parsed as a single int, so an absent attribute leaves 0.
	 */
	@XmlAttribute(name = "Address")
	private int address;

	@XmlAttribute(name = "DatapointType")
	private String datapointType;

	public int getAddress() {
		return address;
	}

	public String getDatapointType() {
		return datapointType;
	}

}

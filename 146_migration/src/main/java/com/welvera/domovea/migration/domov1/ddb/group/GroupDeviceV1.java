/*
 * JAXB binding for a lowercase "groupdevice" element linking a group id to a device id; a missing
 * child element leaves that id at 0.
 */
package com.welvera.domovea.migration.domov1.ddb.group;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="groupdevice")
public class GroupDeviceV1 {

	@XmlElement(name="groupid")
	private int groupId;

	@XmlElement(name="deviceid")
	private int deviceId;

	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @return the deviceId
	 */
	public int getDeviceId() {
		return deviceId;
	}

}

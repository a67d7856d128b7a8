/*
 * JAXB binding for a "GroupCamera" element linking a group id to a camera id; both are ints, so a
 * missing child element leaves 0.
 */
package com.welvera.domovea.migration.domov1.ddb.group;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="GroupCamera")
public class GroupCameraV1 {

	@XmlElement(name="groupid")
	private int groupId;

	@XmlElement(name="cameraid")
	private int cameraId;

	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @return the cameraId
	 */
	public int getCameraId() {
		return cameraId;
	}

}

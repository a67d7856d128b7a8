/*
 * JAXB binding for a "groupsequence" element linking a group id to a sequence id; either id stays
 * 0 when its child element is missing.
 */
package com.welvera.domovea.migration.domov1.ddb.group;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="groupsequence")
public class GroupSequenceV1 {

	@XmlElement(name="groupid")
	private int groupId;

	@XmlElement(name="sequenceid")
	private int sequenceId;

	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @return the sequenceId
	 */
	public int getSequenceId() {
		return sequenceId;
	}

}

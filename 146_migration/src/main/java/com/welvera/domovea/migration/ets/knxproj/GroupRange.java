/*
 * Recursive node of the group address tree: each range has its own GroupAddress entries and nested
 * GroupRange children. Collecting every address means recursing through getGroupRanges.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class GroupRange {

	@XmlElement(name = "GroupAddress")
	private List<GroupAddress> groupAddresses;

	@XmlElement(name = "GroupRange")
	private List<GroupRange> groupRanges;

	public List<GroupAddress> getGroupAddresses() {
		return ObjectUtils.clone(groupAddresses);
	}

	public List<GroupRange> getGroupRanges() {
		return ObjectUtils.clone(groupRanges);
	}

}

/*
 * Group ranges can appear either inside GroupRanges elements or as GroupRange elements placed
 * directly here. Each form fills its own list, so a caller must read both lists to see every
 * range.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class GroupAddresses {

	@XmlElement(name = "GroupRanges")
	private List<GroupRanges> groupRangesList;

	@XmlElement(name = "GroupRange")
	private List<GroupRange> groupRangeList;

	public List<GroupRanges> getGroupRangesList() {
		return ObjectUtils.clone(groupRangesList);
	}

	public List<GroupRange> getGroupRangeList() {
		return ObjectUtils.clone(groupRangeList);
	}

}

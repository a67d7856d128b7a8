/*
 * Container element for a list of GroupRange children; the getter is getGroupRanges while the
 * field is groupRangeList.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class GroupRanges {

	@XmlElement(name = "GroupRange")
	private List<GroupRange> groupRangeList;

	public List<GroupRange> getGroupRanges() {
		return ObjectUtils.clone(groupRangeList);
	}

}

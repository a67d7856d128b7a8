/*
 * Guava predicate that matches a group link when any of its links has the given input group
 * address and lists the given datapoint id among the values of its input or output channel
 * datapoint maps.
 */
package com.welvera.easy.link.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;

public class GroupLinkByInputDPAndGAPredicate implements Predicate<GroupLink> {

	private GroupAddress groupAddress;
	private long datapointId;

	public GroupLinkByInputDPAndGAPredicate(long datapointId, GroupAddress groupAddress) {
		this.groupAddress = groupAddress;
		this.datapointId = datapointId;
	}

	@Override
	public boolean apply(GroupLink input) {
		// Returns true at the first matching link, so a group link with no links never matches.
		for (Link link : input.getLinks()) {
			if (link.getInputGroupAddress().equals(groupAddress) && (link.getInputsChannelDatapoint().containsValue(datapointId) || link.getOutputsChannelDatapoint().containsValue(datapointId))) {
				return true;
			}
		}
		return false;
	}

}

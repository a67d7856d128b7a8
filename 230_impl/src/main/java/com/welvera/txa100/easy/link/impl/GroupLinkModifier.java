package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.link.model.GroupLink;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the output channel ids added to and removed from a group link and
 * applies the net change, so that output channels removed and added again are
 * handled correctly.
 */
public class GroupLinkModifier {
	/**
	 * Callers fill these sets through the getters before applyModifications.
	 */
	private Set<Long> addedOutputChannelIds;
	private Set<Long> removedOutputChannelIds;
	private GroupLink groupLink;

	/**
	 * Constructor
	 * 
	 * @param groupLink the current group link
	 */
	public GroupLinkModifier(GroupLink groupLink) {
		this.groupLink = groupLink;
		this.addedOutputChannelIds = new HashSet<>();
		this.removedOutputChannelIds = new HashSet<>();
	}

	/**
	 * Get added output channel ids
	 * 
	 * @return set of output channel ids that need to be linked.
	 */
	public Set<Long> getAddedOutputChannelIds() {
		return addedOutputChannelIds;
	}

	/**
	 * Get removed output channel ids
	 * 
	 * @return set of output channel ids that need to be unlinked.
	 */
	public Set<Long> getRemovedOutputChannelIds() {
		return removedOutputChannelIds;
	}

	/**
	 * Apply modifications
	 * 
	 * @return the group link after the modifications has been applied
	 */
	public GroupLink applyModifications() {
		// Ids present in both sets cancel out; the remaining removals and additions are both
		// applied. For example removed {1,2,3} and added {3,4} remove 1 and 2 and add 4.
		Set<Long> netAddedOutputChannelIds = new HashSet<>(addedOutputChannelIds);
		netAddedOutputChannelIds.removeAll(removedOutputChannelIds);
		removedOutputChannelIds.removeAll(addedOutputChannelIds);
		// Mutates the group link's own id collection.
		groupLink.getOutputChannelIds().removeAll(removedOutputChannelIds);
		groupLink.getOutputChannelIds().addAll(netAddedOutputChannelIds);
		return groupLink;
	}
}

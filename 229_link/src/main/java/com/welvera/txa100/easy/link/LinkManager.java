package com.welvera.txa100.easy.link;

import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;

import java.util.Collection;

/**
 * Manages the links like a link service
 *
 */
public interface LinkManager
{
	/**
	 * Stops the manager. No arguments are taken.
	 */
	public void stop();

	/**
	 * Optimizes the group addresses used by the given links of a channel.
	 */
	void optimizeAddresses(Collection<Link> linksofChannel);

	// Link creation
	/**
	 * Creates all the group link you can from the the transmitters and the receivers given as Parameters.
	 * The address for all group link will be optimized.
	 *
	 * @param transmittersIds
	 *            Set of the ids of the transmitters channels
	 * @param receiversIds
	 *            Set of the ids of the receiver channels
	 */
	public void createGroupLinks(Collection<Long> transmittersIds, Collection<Long> receiversIds) throws GroupLinkException;

	/**
	 * Creates links between the transmitter and receiver channel ids. Unlike createGroupLinks it
	 * declares no GroupLinkException.
	 */
	public abstract void createLinks(Collection<Long> transmitters, Collection<Long> receivers);

	// Link remove
	public void removeLinks(Collection<Link> links) throws GroupLinkException; ;

	/**
	 * Removes every link of the given channel ids.
	 */
	public void removeLinksOfChannels(Collection<Long> channelIds) throws GroupLinkException;

	/**
	 * Updates the given existing group links and may throw GroupLinkException.
	 */
	public void updateGroupLinks(Collection<GroupLink> existingGroupLinks) throws GroupLinkException;
}

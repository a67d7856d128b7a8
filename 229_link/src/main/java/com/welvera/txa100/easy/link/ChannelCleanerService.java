package com.welvera.txa100.easy.link;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.link.exception.GroupLinkException;

import java.util.Collection;
import java.util.List;

/**
 * Cleans up channels before deletion. Both group links and group address table entries reference
 * the channel, so both must be handled.
 */
public interface ChannelCleanerService
{
	/** Clean the group address table and delete the group links */
	public void cleanAndRemove(List<Channel> chans) throws ChannelException;

	/** delete the group links */
	public void removeLinks(Collection<Long> ids)throws GroupLinkException;

	/** Clean the group address table */
	public void cleanGroupAddresses(Long id) throws ChannelException;

	/** Remove addresses from RF groups (RTGL), update the channel logic and stop the recorder:
	 *
	 * @param channels
	 * @return wether or not the removal of RF link will require the channel to be initialized before saving
	 * @throws ChannelException
	 */
	public boolean prepareRemoval(List<Channel> channels) throws ChannelException;
}

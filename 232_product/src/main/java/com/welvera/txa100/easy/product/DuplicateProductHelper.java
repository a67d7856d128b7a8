/*
 * Declares four void operations on Channel collections, and each can throw ProductException. With
 * no return values, results show only as changes to the passed collections or to other state.
 */
package com.welvera.txa100.easy.product;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.product.exception.ProductException;

import java.util.Collection;
import java.util.List;

public interface DuplicateProductHelper {
	void copyNormalChannels(Collection<Channel> fromChannels, Collection<Channel> toChannels) throws ProductException;

	void copyDeviceChannels(Collection<Channel> fromChannels, Collection<Channel> toChannels) throws ProductException;

	void duplicateLinksForChannels(Collection<Channel> channelsFromOrigin, Collection<Channel> channelsFromDestination)
			throws ProductException;

	/**
	 * Takes a List, where the other three methods take a Collection.
	 */
	void removeLinkFromTarget(List<Channel> channels) throws ProductException;
}

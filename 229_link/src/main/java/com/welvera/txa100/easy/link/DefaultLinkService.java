package com.welvera.txa100.easy.link;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;

/**
 * Creates the links a channel gets by default. Both overloads work from catalog data for the
 * channel.
 */
public interface DefaultLinkService
{
	/** Initializes the DefaultLinks for the given channel */
	boolean initializeDefaultLinks(Channel channel);

	/**
	 * Adds the missing link between mappableChannel and another channel of catalogChannel
	 * that has same function
	 */
	void initializeDefaultLinks(MappableChannel mappableChannel, ChannelOfProduct catalogChannel, ChannelCatalog currentCatalog);

}

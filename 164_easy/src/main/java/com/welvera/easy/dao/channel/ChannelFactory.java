/*
 * Declares channel creation: one call creates a new channel for a product id, and the other builds
 * a Channel from catalog data, properties, an index, a diff value and the product id.
 */
package com.welvera.easy.dao.channel;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;

import java.util.Map;

/**
 * Service used to create a channel
 */

public interface ChannelFactory {

	void createNewChannel(Long idProduct);

	Channel createChannel(ChannelCatalog catalog,
			ChannelOfProduct channelOfProduct, Map<String, Object> properties,
			int index, Integer diff, Long idProduct);

}

/*
 * Builds lists of Channel objects either from persisted data or from a product context, both given
 * as string-keyed maps. It also builds a single Channel from a catalog channel paired with a
 * product channel, and exposes the functional block and parameter factories used alongside it.
 */
package com.welvera.txa100.easy.factory;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;

import java.util.List;
import java.util.Map;

public interface ChannelsFactory {
	
	List<Channel> createChannelsFromPersistence(Map<String, Object> chanDAO);
	
	List<Channel> createChannelsFromContext(Map<String, Object> productContextDAO);
	
	FunctionalBlockFactory getFunctionalBlockFactory();
	
	ParameterFactory getParameterFactory();
	
	Channel createChannel(ChannelCatalog catalogChannel,
			ChannelOfProduct productChannel,
			Map<String, Object> attributes, Integer originalNumber,
			Integer newNumber, Long lastOfIndex, int productConfigId);

}

/*
 * Adds to ChannelFactory one method that builds a Channel from a product's device channel, a
 * string-keyed map and a last index.
 */
package com.welvera.txa100.easy.factory;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.dao.channel.ChannelFactory;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;

import java.util.Map;

public interface DeviceChannelFactory extends ChannelFactory {
	
	Channel createChannel(DeviceChannelOfProduct deviceChannel,
			Map<String, Object> chanDAO, Long indexOfLastChannel);

}

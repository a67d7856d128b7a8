/*
 * Declares one operation that adds supervision addresses to a channel.
 */
package com.welvera.txa100.easy.link;

import com.welvera.easy.channel.model.Channel;

public interface SupervisionLinkServiceWithoutOptimization
{
	public void addSupervisionAddresses(Channel channel);
}

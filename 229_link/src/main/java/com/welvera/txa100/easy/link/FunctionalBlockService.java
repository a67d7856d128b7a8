/*
 * Declares functional-block operations on channels that draw on a ChannelCatalog or on catalog
 * parameter descriptions: replacing blocks, updating their parameters, and setting a function on a
 * GenericChannel while a default link is set.
 */
package com.welvera.txa100.easy.link;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;

import java.util.List;

/**
 * Manages the functional blocks for channels and other related stuff */
public interface FunctionalBlockService
{
	public void replaceFunctionalBlocksInChannel(Channel channel, ChannelCatalog currentCatalog, UserFunctionOfChannel from);

	/**
	 * Returns a list of Parameter built from the given parameter list and catalog parameters, and
	 * declares no checked exception.
	 */
	public List<Parameter> updateParamsOfFunctionalBlocks(Channel channel,
			ParametersOfUserFunction parameterList,
			FunctionOfChannel.Parameters parameters);

	public boolean setFunctionOnGenericChannelWhenSettingDefaultLink(GenericChannel gc, ChannelOfProduct destChan, ChannelCatalog currentCatalog);

}

/*
 * Creates plain BasicChannel objects through the base factory's template, adding function blocks
 * without a user function and connection code lists in non-generic mode.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.channel.model.BasicChannel;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.txa100.easy.factory.BasicChannelFactory;
import com.welvera.txa100.easy.factory.FunctionalBlockFactory;

public class BasicChannelFactoryImpl extends AbstractChannelFactory implements BasicChannelFactory {
	
	public BasicChannelFactoryImpl(CatalogService catalogService,
			FunctionalBlockFactory functionalBlockFactory) {
		super(catalogService, functionalBlockFactory);
	}

	@Override
	public void createNewChannel(Long channelId) {
		channel = new BasicChannel(channelId);
	}

	@Override
	protected void completeChannelWithFunctionInfos(ChannelCatalog channelCatalog,
			ChannelOfProduct channelOfProduct, int objectIndex, int propertyId, Integer userFunctionId) {
		// The given user function id is not forwarded; null is passed, so the blocks are built as
		// if no function had been selected.
		completeChannelWithFunctionalBlocks(channelCatalog, channelOfProduct, null, objectIndex, propertyId);
	}

	@Override
	protected void completeChannelWithConnectionCodesInfo(ChannelCatalog channelCatalog,
			ChannelOfProduct channelOfProduct) {
		// false selects the non-generic way of building the connection code lists.
		completeChannelWithConnectionCodesLists(channelCatalog, channelOfProduct, false);
	}
	
}

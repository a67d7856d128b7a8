/*
 * Builds localization channels through the shared channel factory base; they need no function
 * resolution and receive no connection codes.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.channel.model.LocalizationChannelImpl;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.txa100.easy.factory.FunctionalBlockFactory;
import com.welvera.txa100.easy.factory.LocalizationChannelFactory;

public class LocalizationChannelFactoryImpl extends AbstractChannelFactory
        implements LocalizationChannelFactory {

    public LocalizationChannelFactoryImpl(CatalogService catalogService,
            FunctionalBlockFactory functionalBlockFactory) {
        super(catalogService, functionalBlockFactory);
    }

    @Override
    public void createNewChannel(Long channelId) {
        // Each call replaces the channel held by the base class with a new LocalizationChannelImpl
        // for the given id.
        channel = new LocalizationChannelImpl(channelId);

    }

    @Override
    protected void completeChannelWithFunctionInfos(
            ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
            int objectIndex, int propertyId, Integer userFunctionId) {
        // No function code is resolved: ajs is passed as null, the given objectIndex is used as
        // is, and userFunctionId is ignored.
        completeChannelWithFunctionalBlocks(channelCatalog, channelOfProduct,
                null, objectIndex, propertyId);

    }

    /**
     * Left empty, so a localization channel gets no connection-code information.
     */
    @Override
    protected void completeChannelWithConnectionCodesInfo(
            ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct) {
    }

}

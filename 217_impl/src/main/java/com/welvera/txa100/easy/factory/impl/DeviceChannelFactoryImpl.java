/*
 * Builds device channels on top of AbstractChannelFactory, which holds the channel being built in
 * its shared channel field along with the functional block factory. createChannel must call
 * createNewChannel first, because each later step writes into that field. It copies name, index,
 * container size and object index from the device product. It then adds functional blocks built
 * from the first property id and object index. The overridden hooks drop the user function id and
 * ask the base class for non-generic connection-code lists.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DeviceChannel;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.txa100.easy.factory.DeviceChannelFactory;
import com.welvera.txa100.easy.factory.FunctionalBlockFactory;

import java.util.Collection;
import java.util.Map;

public class DeviceChannelFactoryImpl extends AbstractChannelFactory implements
               DeviceChannelFactory {

    public DeviceChannelFactoryImpl(CatalogService catalogService,
                               FunctionalBlockFactory functionalBlockFactory) {
        super(catalogService, functionalBlockFactory);
    }

    @Override
    public void createNewChannel(Long channelId) {
        // Replaces the shared channel field, so one instance builds one channel at a time.
        channel = new DeviceChannel(channelId);
    }

    @Override
    protected void completeChannelWithFunctionInfos(ChannelCatalog channelCatalog,
                    ChannelOfProduct channelOfProduct, int objectIndex, int propertyId,
                    Integer userFunctionId) {
        // The userFunctionId argument is ignored; null is passed in its place.
        completeChannelWithFunctionalBlocks(channelCatalog, channelOfProduct, null, objectIndex,
                        propertyId);
    }

    @Override
    protected void completeChannelWithConnectionCodesInfo(ChannelCatalog channelCatalog,
                    ChannelOfProduct channelOfProduct) {
        // false selects non-generic mode, so all codes fall under one key in
        // ConnectionCodesListsFactory.
        completeChannelWithConnectionCodesLists(channelCatalog, channelOfProduct, false);
    }

    @Override
    public Channel createChannel(DeviceChannelOfProduct deviceChannelOfProduct,
                                 Map<String, Object> context, Long channelId) {
        createNewChannel(channelId);
        completeChannelWithDeviceProductInfos(deviceChannelOfProduct, context);
        // Only the first property id is used; an empty array throws
        // ArrayIndexOutOfBoundsException.
        int propertyId = deviceChannelOfProduct.getPropertyId()[0];
        // Reads the object index set from the product's first object index in the step above, so
        // that step must run first.
        int objectIndex = channel.getObjectIndex();
        completeDeviceChannelWithFunctionInfos(objectIndex, propertyId, deviceChannelOfProduct);
        return channel;
    }

    private void completeChannelWithDeviceProductInfos(DeviceChannelOfProduct deviceChannelOfProduct,
                    Map<String, Object> context) {
        channel.setContext(context);
        channel.setContainerSize(deviceChannelOfProduct.getContainerSize());
        channel.setName(deviceChannelOfProduct.getName());
        channel.setIndex(deviceChannelOfProduct.getIndex());
        // The localization index is given the same value as the product index.
        channel.setLocalizationIndex(deviceChannelOfProduct.getIndex());
        channel.setObjectIndex(deviceChannelOfProduct.getObjectIndex()[0]);
    }

    private void completeDeviceChannelWithFunctionInfos(int objectIndex, int propertyId,
                    DeviceChannelOfProduct deviceChannelOfProduct) {
        Collection<FunctionalBlock> functionalBlocks = functionalBlockFactory.create(
                        deviceChannelOfProduct, objectIndex, propertyId);
        // Adds to the channel's existing block list instead of replacing it.
        channel.getFunctionalBlocks().addAll(functionalBlocks);
    }
}

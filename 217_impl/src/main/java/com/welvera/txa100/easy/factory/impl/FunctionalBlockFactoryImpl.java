/*
 * Builds the functional block of a channel, either from a channel catalog entry or from a device
 * channel, by filling one FunctionalBlockImpl with data points from DataPointFactory and
 * parameters from ParameterFactory. Both create methods return a new list that holds exactly that
 * one block. In the catalog path the maps are merged with putAll in a fixed order, so on a shared
 * key the later map wins: private data points replace catalog ones, while standard catalog
 * parameters replace private ones. The private helpers only forward to the two factories given to
 * the constructor.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.FunctionalBlockImpl;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.txa100.easy.factory.DataPointFactory;
import com.welvera.txa100.easy.factory.FunctionalBlockFactory;
import com.welvera.txa100.easy.factory.ParameterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class FunctionalBlockFactoryImpl implements FunctionalBlockFactory {

    private DataPointFactory datapointFactory;

    private ParameterFactory parameterFactory;

    public FunctionalBlockFactoryImpl(DataPointFactory datapointFactory,
            ParameterFactory parameterFactory) {
        this.datapointFactory = datapointFactory;
        this.parameterFactory = parameterFactory;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvera.txa100.easy.factory.FunctionalBlockFactory#create(com.welvera.easy
     * .services.catalog.ChannelCatalog,
     * com.welvera.easy.services.catalog.ChannelOfProduct, java.lang.Integer, int, int,
     * com.welvera.easy.channel.model.MappableChannel)
     */
    @Override
    public Collection<FunctionalBlock> create(ChannelCatalog channelCatalog,
            ChannelOfProduct channelOfProduct, Integer ajs, int objectIndex,
            int propertyId, MappableChannel channel) {

        Collection<FunctionalBlock> fBlockList = new ArrayList<FunctionalBlock>();
        FunctionalBlock functionalBlock = new FunctionalBlockImpl();

        // Catalog data points are selected by the function code ajs, passed on unchanged even when
        // null, and by the channel's subunit.
        Map<Long, DataPoint> datapoints = getDatapointsOfFunctionalBlockFromCatalog(
                channelCatalog, ajs, channel.getSubunit());
        functionalBlock.getMapDataPoints().putAll(datapoints);

        // Private data points are added after the catalog ones, so a private entry with the same
        // key overwrites the catalog entry.
        Map<Long, DataPoint> privateDatapoints = datapointFactory
                .createPrivateDataPoints(channelOfProduct,
                        channel.getBaseOffset());
        functionalBlock.getMapDataPoints().putAll(privateDatapoints);

        // Private parameters get the channel's configuration object index, not the objectIndex
        // argument; only the standard parameters below receive objectIndex.
        Map<Long, Parameter> privateParameters = parameterFactory
                .createPrivateParameters(channelCatalog, channelOfProduct, ajs,
                        channel.getConfigurationObjectIndex(), propertyId);
        functionalBlock.getMapParameters().putAll(privateParameters);

        // These are added last, so a standard parameter whose id matches a private one replaces it
        // in the block.
        Map<Long, Parameter> stdParameters = getParametersOfFunctionalBlockFromCatalog(
                channelCatalog, ajs, objectIndex, propertyId);
        functionalBlock.getMapParameters().putAll(stdParameters);

        fBlockList.add(functionalBlock);
        return fBlockList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvera.txa100.easy.factory.FunctionalBlockFactory#create(com.welvera.easy
     * .services.catalog.DeviceChannelOfProduct, int, int)
     */
    @Override
    public Collection<FunctionalBlock> create(
            DeviceChannelOfProduct deviceChannelOfProduct, int objectIndex,
            int propertyId) {
        
        // The device path has no private data points or private parameters, so the single block
        // holds only what the device channel itself describes.
        Collection<FunctionalBlock> fBlockList = new ArrayList<FunctionalBlock>();
        FunctionalBlock functionalBlock = new FunctionalBlockImpl();

        Map<Long, DataPoint> datapoints = getDatapointsOfFunctionalBlockFromDeviceChannel(deviceChannelOfProduct);

        functionalBlock.getMapDataPoints().putAll(datapoints);

        Map<Long, Parameter> parameters = getParametersOfFunctionalBlockFromDeviceChannel(
                deviceChannelOfProduct, objectIndex, propertyId);

        functionalBlock.getMapParameters().putAll(parameters);
        fBlockList.add(functionalBlock);
        return fBlockList;
        
    }

    private Map<Long, Parameter> getParametersOfFunctionalBlockFromDeviceChannel(
            DeviceChannelOfProduct deviceChannelOfProduct, int objectIndex,
            int propertyId) {

        return parameterFactory.create(deviceChannelOfProduct, objectIndex,
                propertyId);

    }

    private Map<Long, DataPoint> getDatapointsOfFunctionalBlockFromDeviceChannel(
            DeviceChannelOfProduct deviceChannelOfProduct) {

        return datapointFactory.create(deviceChannelOfProduct);
    }

    /**
     * Unlike the other helpers this one is public, but it only forwards its arguments to
     * ParameterFactory.create.
     */
    public Map<Long, Parameter> getParametersOfFunctionalBlockFromCatalog(
            ChannelCatalog channelCatalog, Integer ajs, int objectIndex,
            int propertyId) {

        return parameterFactory.create(channelCatalog, ajs, objectIndex,
                propertyId);
    }

    private Map<Long, DataPoint> getDatapointsOfFunctionalBlockFromCatalog(
            ChannelCatalog channelCatalog, Integer ajs, Integer subunit) {

        return datapointFactory.create(channelCatalog, ajs, subunit);

    }

}

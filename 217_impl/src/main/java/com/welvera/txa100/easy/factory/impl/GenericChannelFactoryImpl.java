/*
 * Configures a GenericChannel through the shared channel factory base. It creates the channel
 * object, attaches a function-selection parameter, resolves an optional user function and its
 * function code, and then asks the base class to add functional blocks. The casts to
 * GenericChannel rely on createNewChannel having set channel to a GenericChannel before the
 * completion hooks run. The function code ajs comes from the catalog function linked to the user
 * function. It stays null when no user function is found, which also leaves the channel's object
 * index and subunit untouched.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.txa100.easy.factory.FunctionalBlockFactory;
import com.welvera.txa100.easy.factory.GenericChannelFactory;
import com.welvera.txa100.easy.factory.ParameterFactory;

public class GenericChannelFactoryImpl extends AbstractChannelFactory implements GenericChannelFactory {

    private ParameterFactory parameterFactory;

    public GenericChannelFactoryImpl(CatalogService catalogService,
            FunctionalBlockFactory functionalBlockFactory,
            ParameterFactory parameterFactory) {
        super(catalogService, functionalBlockFactory);
        this.parameterFactory = parameterFactory;
    }

    @Override
    public void createNewChannel(Long channelId) {
        channel = new GenericChannel(channelId);

    }

    @Override
    protected void completeChannelWithConnectionCodesInfo(
            ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct) {
        // Connection-code lists are filled by the base class helper, and this subclass always
        // passes true as the last argument.
        completeChannelWithConnectionCodesLists(channelCatalog, channelOfProduct, true);

    }

    @Override
    protected void completeChannelWithFunctionInfos(
            ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
            int objectIndex, int propertyId, Integer userFunctionId) {
        // The function parameter is set before any lookup, so the channel gets it even when
        // userFunctionId is null or unknown.
        completeChannelWithFunctionParameter(objectIndex, propertyId);
        
        UserFunctionOfChannel userFunction = completeChannelWithUserFunction(userFunctionId, channelCatalog);        
        if(userFunction!=null){
            FunctionOfChannel functionOfChannel= catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog, userFunctionId);
            setFunctionalBlockOnGeneric(channelCatalog, channelOfProduct, userFunction, functionOfChannel.getAJS(), propertyId);
        }else{
            setFunctionalBlockOnGeneric(channelCatalog, channelOfProduct, userFunction, null, propertyId);
        }
    }

    private void completeChannelWithFunctionParameter(int objectIndex,
            int propertyId) {
        Parameter functionParameter = parameterFactory.createFunctionParameter(objectIndex,
                propertyId);
        // The size comes from the catalog parameter with the same name reference that
        // createFunctionParameter sets. The container size is copied from the channel as it stands
        // at this point.
        functionParameter.setSize(catalogService.getParameter("PART_Adaptive_Selection").getSize());
        functionParameter.setContainerSize(channel.getContainerSize());
        ((GenericChannel) channel).setFunctionParameter(functionParameter);
    }

    private UserFunctionOfChannel completeChannelWithUserFunction(
            Integer userFunctionId, ChannelCatalog channelCatalog) {
        UserFunctionOfChannel userFunction = null;
        // A null id skips the catalog lookup. An id that the catalog does not know leaves the
        // channel's user function id unchanged and makes the method return null.
        if (userFunctionId != null) {
            userFunction = catalogService.getUserFunction(userFunctionId,
                    channelCatalog);
            if (userFunction != null) {
                ((GenericChannel) channel).setUserFunctionId(userFunction.getId());
            }
        }
        return userFunction;
    }

    private void setFunctionalBlockOnGeneric(ChannelCatalog channelCatalog,
            ChannelOfProduct channelOfProduct,
            UserFunctionOfChannel userFunction, Integer ajs, int propertyId) {
        // Object index 0 is what reaches the functional blocks unless both the product's function
        // object indexes and ajs are present. Only in that case is the looked-up index also stored
        // on the channel.
        int functionObjectIndex = 0;
        if (channelOfProduct.getFunctionObjectIndexes() != null && ajs != null) {
            functionObjectIndex = catalogService.findFunctionObjectIndex(ajs,
                    channelOfProduct.getFunctionObjectIndexes().getObjectIndex());
            channel.setObjectIndex(functionObjectIndex);
        }
        
        if (userFunction != null) {
            // A ChannelException here is only logged, and the subunit is still set afterwards.
            try {
                ((GenericChannel) channel).setFunction(ajs, userFunction.getId());
            } catch (ChannelException e) {
                logger.error("Error while setting the function for the channel "+ channel.getName(), e);
            }
            channel.setSubunit(catalogService.getSubUnit(userFunction.getId(), 
                    catalogService.getFunctionOfChannelByAjs(channelCatalog, ajs)));
        }

        // This runs on every path, including when no user function was found and ajs is null.
        completeChannelWithFunctionalBlocks(channelCatalog, channelOfProduct,
                ajs, functionObjectIndex, propertyId);
    }

}

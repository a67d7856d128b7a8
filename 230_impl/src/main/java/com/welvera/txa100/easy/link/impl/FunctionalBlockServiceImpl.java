/*
 * Rebuilds a channel's functional blocks when its user function changes, and writes catalog
 * parameter values onto the channel. setFunctionOnGenericChannelWhenSettingDefaultLink drives the
 * flow. It resolves the product's default-link function and calls
 * replaceFunctionalBlocksInChannel, which swaps the blocks and carries over matching private
 * parameter values. It then writes parameter values through updateParamsOfFunctionalBlocks, sets
 * the channel function and posts a channel UPDATED event. The three injected references are set by
 * the bind and unbind methods and are used without null checks.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.channel.parameters.ParameterValuesConvertor;
import com.welvera.easy.channel.parameters.ParameterValuesConvertorFactory;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.link.FunctionalBlockService;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(FunctionalBlockService.class)
public class FunctionalBlockServiceImpl implements FunctionalBlockService {
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    private ChannelDAO channelDAO;

    @Reference
    private CatalogService catalogService;

    @Reference
    private EventAdmin eventAdmin;

    /**
     * User-function parameters take precedence; the function's default values are used only when
     * the user function supplies none (null or an empty list). The result holds every channel
     * parameter that was touched, one entry per match, so a name given twice appears twice.
     */
    public List<Parameter> updateParamsOfFunctionalBlocks(Channel channel, ParametersOfUserFunction parameters, FunctionOfChannel.Parameters functionParameters) {
        List<Parameter> updatedParameters = new ArrayList<Parameter>();
        if (parameters != null && !CollectionUtils.isNullOrEmpty(parameters.getParameter())) {
            for (com.welvera.easy.services.catalog.ParametersOfUserFunction.Parameter parameterUserFunction : parameters.getParameter()) {
                updateParam(channel, updatedParameters, parameterUserFunction.getName(), parameterUserFunction.getValue());
            }   
        } else if(functionParameters != null && !CollectionUtils.isNullOrEmpty(functionParameters.getParameter())) {
            for (ParameterOfChannel functionParameter : functionParameters.getParameter()) {
                updateParam(channel, updatedParameters, functionParameter.getName(), functionParameter.getDefaultValue());
            }
        }
        return updatedParameters;
    }

    /**
     * The first functional block is captured before the list is cleared, so its private values can
     * be copied onto the new block. Nothing is changed when the catalog has no product channel for
     * the channel's index or userFunction is null. The object index is replaced by the one the
     * catalog finds for the function's AJS value, and the DAO builds the new blocks from it.
     */
    public void replaceFunctionalBlocksInChannel(Channel channel, ChannelCatalog channelCatalog, UserFunctionOfChannel userFunction) {
        
        FunctionalBlock functionalBlockCopy = null;
        if(!channel.getFunctionalBlocks().isEmpty()) {
            functionalBlockCopy = channel.getFunctionalBlocks().iterator().next();
        }
        int propertyId = channel.getPropertyId();
        ChannelOfProduct channelOfProduct = catalogService.findChannelOfProductByIndex(channel.getContext(), channel.getIndex());
        if (channelOfProduct == null || userFunction == null) {
            return;
        }
        FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog, userFunction.getId());
        // Precondition: the catalog must return a function for this user function id, since its
        // AJS value is read directly.
        Integer ajs = functionOfChannel.getAJS();
        
        int functionObjectIndex = catalogService.findFunctionObjectIndexByAjs(channelOfProduct, ajs, channel.getObjectIndex());
        channel.setObjectIndex(functionObjectIndex);
        channel.getFunctionalBlocks().clear();
        channel.getFunctionalBlocks().addAll(channelDAO.createFunctionnalBlock(channel, channelCatalog, ajs, functionObjectIndex, propertyId, channelOfProduct));
        
        // keep the private parameter values of the previous functional block
        copyPrivateParameterValues(channel, functionalBlockCopy);
        return;
    }

    /**
     * Only the first block on each side is compared. Each private parameter of the new first block
     * takes the value of the same-named parameter in the old block; names the old block lacks keep
     * their new values.
     */
    private void copyPrivateParameterValues(Channel channel, FunctionalBlock functionalBlockCopy) {
        if(functionalBlockCopy == null || channel.getFunctionalBlocks().isEmpty()) {
            return;
        }
        List<Parameter> privateParameters = functionalBlockCopy.getPrivateParameters();
        for (Parameter parameterToUpdate : channel.getFunctionalBlocks().iterator().next().getPrivateParameters()) {
            updateParameter(privateParameters, parameterToUpdate);
        }
    }

    /**
     * The loop does not stop at the first match, so if several old parameters share a name, the
     * last one's value wins.
     */
    private void updateParameter(List<Parameter> privateParameters, Parameter parameterToUpdate) {
        for (Parameter parameter : privateParameters) {
            if(parameterToUpdate.getName().equals(parameter.getName())) {
                parameterToUpdate.setValue(parameter.getValue());
            }
        }
    }

    /**
     * Every channel parameter with this name gets the converted value, stored as a string. If
     * conversion fails, the error is logged and the old value stays, but the parameter is still
     * added to updatedParameters.
     */
    private void updateParam(Channel channel, List<Parameter> updatedParameters, String name, BigInteger value) {
        if (name == null || value == null) {
            return;
        }
        for (Parameter parameter : channel.getParameterList()) {
            if (name.equals(parameter.getName())) {
                try {
                    parameter.setValue(String.valueOf(convertToTxa(parameter, value)));
                } catch (ParameterConversionException e) {
                    logger.error("error while converting value of parameter {}", parameter.getName(), e);
                }
                updatedParameters.add(parameter);
            }
        }
    }

    /**
     * The catalog definition is found by the parameter's name reference, and the factory picks a
     * convertor from it. The convertor receives BigInteger.toByteArray, the big-endian
     * two's-complement bytes; for example, 256 gives {0x01, 0x00}. Without a convertor, intValue
     * keeps only the low 32 bits, so values beyond int range wrap.
     */
    private BigDecimal convertToTxa(Parameter parameter, BigInteger defaultValue) throws ParameterConversionException {
        ParameterCatalog catalogParameter = catalogService.getParameter(parameter.getNameRef());
        ParameterValuesConvertor parameterValuesConvertor = ParameterValuesConvertorFactory.getParameterConvertor(catalogParameter);
        if (parameterValuesConvertor != null) {
            return parameterValuesConvertor.convertValueForTXA(defaultValue.toByteArray());
        } else {
            return BigDecimal.valueOf(defaultValue.intValue());
        }
    }

    @Override
    public boolean setFunctionOnGenericChannelWhenSettingDefaultLink(GenericChannel channel, ChannelOfProduct channelOfProduct, ChannelCatalog channelCatalog) {
        boolean updateNeeded = false;
        // Returns false without touching the channel when the default links name no function or no
        // catalog is given; getDefaultLinks must itself be non-null. Every later path returns
        // true, even when replaceFunctionalBlocksInChannel changed nothing.
        if (channelOfProduct.getDefaultLinks().getFunction() == null || channelCatalog == null) {
            return updateNeeded;
        }
        UserFunctionOfChannel userFunction = catalogService.getUserFunction(channelOfProduct.getDefaultLinks().getFunction(), channelCatalog);
        // replaceFunctionalBlocksInChannel create a new functional block
        replaceFunctionalBlocksInChannel(channel, channelCatalog, userFunction);
        // Find the function of channel in order to get the function parameters
        FunctionOfChannel function = null;
        // The AJS value is read from the channel's function parameter before
        // setFunctionWhenSettingDefaultLink below sets the new function.
        if(channel.getFunctionParameter() != null && channel.getFunctionParameter().getValue() != null) {
            function = catalogService.getFunctionOfChannelByAjs(channelCatalog, channel.getFunctionParameter().getValue().intValue());
        }
        updateNeeded = true;
        updateParamsOfFunctionalBlocks(channel, (userFunction == null) ? null : userFunction.getParameters() , (function == null) ? null : function.getParameters());
        if(userFunction != null) {
            setFunctionWhenSettingDefaultLink(channel, channelCatalog, userFunction);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("channel.id", channel.getId());
        // The event carries only the channel id under "channel.id", and EventAdmin.postEvent
        // delivers it asynchronously.
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", params));
        return updateNeeded;
    }
    
    /**
     * A ChannelException is logged and swallowed, so the caller still reports that an update is
     * needed.
     */
    private void setFunctionWhenSettingDefaultLink(GenericChannel channel, ChannelCatalog channelCatalog, UserFunctionOfChannel userFunction) {
        FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog, userFunction.getId());
        try {
            channel.setFunction(functionOfChannel.getAJS(), userFunction.getId());
        } catch (ChannelException e) {
            logger.error("Error when setting user function", e);
        }
    }
    /**
     * Each unbind clears its field only when the instance being removed is the one held. A
     * replacement bound before the old service is unbound is therefore kept.
     */
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO dao) {
        if (this.channelDAO == dao) {
            this.channelDAO = null;
        }
    }
    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService service) {
        if (this.catalogService == service) {
            this.catalogService = null;
        }
    }
    
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}

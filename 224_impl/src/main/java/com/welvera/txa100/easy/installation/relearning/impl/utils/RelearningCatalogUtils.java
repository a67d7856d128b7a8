package com.welvera.txa100.easy.installation.relearning.impl.utils;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.factory.ParameterFactory;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has methods to manage the channel catalog.
 * 
 * 
 */
public class RelearningCatalogUtils {

    /** LOGGER. */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private CatalogService catalogService;

    private ChannelDAO channelDAO;

    private ParameterFactory parameterFactory;

    /**
     * Constructor.
     * 
     * @param catalogService
     * @param channelDAO
     * @param parameterFactory
     */
    public RelearningCatalogUtils(CatalogService catalogService, ChannelDAO channelDAO,
            ParameterFactory parameterFactory) {
        this.catalogService = catalogService;
        this.channelDAO = channelDAO;
        this.parameterFactory = parameterFactory;
    }

    /**
     * Find functionObjectIndex channel according Ajs.
     * 
     * @param channel
     * @return
     */
    public int findFunctionObjectIndexFromChannelOfProductByFunctionParameterValue(Channel channel) {

        // Catalog lookup is by the channel's context and index; the current function parameter
        // value (AJS) and object index then select the function object index.
        ChannelOfProduct channelOfProduct = this.catalogService.findChannelOfProductByIndex(channel.getContext(),
                channel.getIndex());

        int functionObjectIndex = this.catalogService.findFunctionObjectIndexByAjs(channelOfProduct,
                channel.getFunctionParameter().getValue().intValue(), channel.getObjectIndex());

        // The channel is updated in place, so callers holding this channel see the new object
        // index as well as the returned value.
        channel.setObjectIndex(functionObjectIndex);

        return functionObjectIndex;
    }

    /**
     * Recreate channel functional blocks.
     * 
     * @param channelCatalog
     * @param genericChannel
     * @param functionObjectIndex
     * @param parameters
     */
    public void recreateFunctionalBlocksAccordingFunctionParameterValue(ChannelCatalog channelCatalog,
            GenericChannel genericChannel, int functionObjectIndex, Map<Long, Parameter> parameters) {

        // Read current AJS value.
        int ajsAsInt = genericChannel.getFunctionParameter().getValue().intValue();

        // Recreate function block.
        ChannelOfProduct channelOfProduct = this.catalogService.findChannelOfProductByIndex(
                genericChannel.getContext(), genericChannel.getIndex());

        // Find correct User function.
        Collection<UserFunctionOfChannel> correspondingUserFunctionOfChannel = this.catalogService
                .findUserFunctionOfChannel(channelCatalog, ajsAsInt,
                        this.parameterFactory.fromMapOfParameter(parameters).values(),
                        genericChannel.getSubunit(), channelOfProduct);

        // With no matching user function the channel is left untouched: user function ids,
        // functional blocks and parameters keep their previous content.
        if (!CollectionUtils.isNullOrEmpty(correspondingUserFunctionOfChannel)) {

            this.logger.debug("GenericChannel relearning : ChannelRef {} - AJS {} - UserFunction Ids {}",
                    genericChannel.getChannelCatalogReference().toString(), ajsAsInt,
                    Arrays.toString(correspondingUserFunctionOfChannel.toArray()));

            // Feed UserFunction list of the channel.
            genericChannel.getUserFunctionIds().clear();
            for (UserFunctionOfChannel userFunction : correspondingUserFunctionOfChannel) {
                // The id list is cleared before refilling, so it only holds the ids found for
                // the current AJS.
                genericChannel.getUserFunctionIds().add(userFunction.getId());
            }

            // Feed FB list of the channel.
            genericChannel.getFunctionalBlocks().clear();
            // The block list is cleared before refilling, so it only ever holds the blocks built
            // for the current AJS and function object index.
            genericChannel.getFunctionalBlocks().addAll(
                    this.channelDAO.createFunctionnalBlock(genericChannel, channelCatalog, ajsAsInt,
                            functionObjectIndex, genericChannel.getPropertyId(), channelOfProduct));

            // Fill the Parameter list.
            fillParameters(genericChannel, parameters);

        } else {
            this.logger.debug("No UserFunction found");
        }

    }

    /**
     * Fill parameters.
     * 
     * @param channelAsGenericChannel
     * @param parameters
     */
    private void fillParameters(GenericChannel channelAsGenericChannel, Map<Long, Parameter> parameters) {

        // Runs after the functional blocks are rebuilt, because the channel's parameter list is
        // searched for names. Read parameters with no name match are ignored; only the first match
        // by name gets the value.
        for (Parameter readParameter : parameters.values()) {

            // Look for the parameter into functional block parameter list.
            for (Parameter parametersOfFunctionalBlock : channelAsGenericChannel.getParameterList()) {
                if (parametersOfFunctionalBlock.getName().equals(readParameter.getName())) {
                    parametersOfFunctionalBlock.setValue(readParameter.getValue());
                    break;
                }
            }
        }
    }

}

/*
 * Completes channels already built from a parsed installation file by adding their functional
 * block, user function ids and export flag, with most values taken from catalog lookups. The
 * constructor copies the product and channel arrays. map() then stores the installation's link
 * channels in a field and walks the record's channel elements. Each element's id indexes both the
 * channel array and the link channel array, and a link channel's product id indexes the product
 * array. For each element the catalog channel is found through the channel's catalog reference.
 * One functional block is then built from private and standard parameters read out of the file's
 * parameter bytes, plus catalog and private data points carrying file flags and group addresses.
 * User function ids follow for input channels, then the export flag.
 */
package com.welvera.knxng.mapping.mapper.impl;

import com.google.common.collect.Collections2;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.FunctionalBlockImpl;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.channel.model.ParameterImpl;
import com.welvera.easy.channel.model.RestartType;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MappableProduct;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ConnectionCodeCatalog;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.hagerfunction.entities.WelveraFunction;
import com.welvera.knxng.mapping.mapper.TxhMapper;
import com.welvera.txa100.easy.knx.product.ParameterService;
import com.welvera.txa100.easy.link.SupervisionLinkService;
import com.hg.osgi.fwk.parsing.txh.entity.ParameterValues;
import com.hg.osgi.fwk.parsing.txh.entity.RfInputParameterValues;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannel;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelElt;
import com.hg.osgi.fwk.parsing.txh.entity.TxhDptElt;
import com.hg.osgi.fwk.parsing.txh.entity.TxhGaElt;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhKnxDpFlag;
import com.hg.osgi.fwk.parsing.txh.entity.TxhLinkChannel;
import com.hg.osgi.fwk.utils.binary.BinaryUtils;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-run state in fields, so map() has to run before any helper that reads txhLinkChannels.
 */
public class TxhFunctionnalBlockMapper implements TxhMapper<TxhInstallation, MappableChannel> {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private CatalogService catalogService;

    private ParameterService parameterService;

    private SupervisionLinkService supervisionLinkService;

    /**
     * Indexed by TxhChannelElt id. Arrays.copyOf makes a shallow copy, so the channel objects
     * themselves are the caller's and are updated in place.
     */
    private MappableChannel[] mappableChannelsWithoutFunction;

    /**
     * Indexed by the product id of a TxhLinkChannel, both for group address mapping and for
     * private parameter lookup.
     */
    private MappableProduct[] mappableProducts;

    /**
     * Kept as the caller's list, not copied; RF channels filter it by function id to find their
     * user function.
     */
    private List<WelveraFunction> functionsWelveraList;

    /**
     * Assigned by map() and read by most helpers, which cast each entry to TxhLinkChannel and
     * index it by channel element id.
     */
    private TxhChannel[] txhLinkChannels;

    public TxhFunctionnalBlockMapper(final CatalogService pCatalogService, final ParameterService pParameterService,
            final SupervisionLinkService pSupervisionLinkService, final MappableProduct[] pMappableProducts,
            final MappableChannel[] pMappableChannels, final List<WelveraFunction> pFunctionsWelveraList)
                    throws MappingException {
        catalogService = pCatalogService;
        parameterService = pParameterService;
        supervisionLinkService = pSupervisionLinkService;
        init(pMappableProducts, pMappableChannels, pFunctionsWelveraList);
    }

    /**
     * A null channel array is rejected here, so construction fails early. The product array must
     * be non-null because Arrays.copyOf dereferences it.
     */
    private void init(final MappableProduct[] pMappableProducts, final MappableChannel[] pMappableChannels,
            final List<WelveraFunction> pFunctionsWelveraList) throws MappingException {
        if (pMappableChannels == null) {
            throw new MappingException("no channel to update in parameter");
        }
        mappableChannelsWithoutFunction = Arrays.copyOf(pMappableChannels, pMappableChannels.length);
        mappableProducts = Arrays.copyOf(pMappableProducts, pMappableProducts.length);
        functionsWelveraList = pFunctionsWelveraList;
    }

    @Override
    public MappableChannel[] map(final TxhInstallation txhInstallation) throws MappingException {
        // Each level of the channel info chain is checked, so a missing installation, channel info
        // or channel array gives the same exception.
        if (txhInstallation == null || txhInstallation.getChannelInfo() == null
                || txhInstallation.getChannelInfo().getChannels() == null) {
            throw new MappingException("no channel to map");
        }

        // Stored before the record check, so a call that fails on a missing record still replaces
        // the link channels left by an earlier call.
        txhLinkChannels = txhInstallation.getChannelInfo().getChannels();

        if (txhInstallation.getRecord() == null) {
            throw new MappingException("no functionnal block to map");
        }

        return mapChannelsFunctions(txhInstallation.getRecord().getChannelElts());
    }

    /**
     * Returns an array as long as the input channel array, filled by element id. Slots stay null
     * when there is no matching channel or mapping it failed. Element ids must fall inside both
     * indexed arrays.
     */
    private MappableChannel[] mapChannelsFunctions( final TxhChannelElt[] txhChannelElts) throws MappingException {
        if (txhChannelElts == null) {
            throw new MappingException("no functionnal block to map");
        }
        final MappableChannel[] mappableChannelsWithFunctions = new MappableChannel[mappableChannelsWithoutFunction.length];
        int posChannelElt = 0;

        // Computed once over the whole installation before the loop, so a single supervision group
        // address anywhere makes every mapped channel eligible for the export flag.
        final boolean installationDomovea = this.checkIfInstallationDomovea(txhChannelElts);
        for (final TxhChannelElt txhChannelElt : txhChannelElts) {
            final MappableChannel mappableChannelToUpdate = mappableChannelsWithoutFunction[txhChannelElt.getId()];
            if(mappableChannelToUpdate != null){
                // Only MappingException is caught, so one bad channel is skipped while runtime
                // exceptions still abort the whole run. Blocks set before a failure stay on the
                // shared channel object even though its slot stays null.
                try {
                    this.updateChannelWithFunctions(txhChannelElt, mappableChannelToUpdate);
                    this.updateChannelExportFlag(installationDomovea, txhChannelElt, mappableChannelToUpdate);
                    mappableChannelsWithFunctions[txhChannelElt.getId()] =  mappableChannelToUpdate;
                } catch (final MappingException e) {
                    // Logs the loop position, not the element id; elements with ids 3 and 0, in
                    // that order, are logged as positions 0 and 1.
                    logger.error("Problem parsing the functions of the channel " + posChannelElt, e);
                }
            }else {
                logger.debug("Mapped channel of position '"+ txhChannelElt.getId() + "' is not found while mapping channel element");
            }
            posChannelElt++;
        }
        return mappableChannelsWithFunctions;
    }

    /**
     * Only ever sets the flag to true; a channel whose catalog default is false keeps whatever
     * value it already had. The catalog channel is looked up again here instead of being reused.
     */
    private void updateChannelExportFlag(final boolean installationDomovea, final TxhChannelElt txhChannelElt,final MappableChannel mappableChannelToUpdate) throws MappingException {
        if (installationDomovea) {
            final ChannelCatalog channelCatalog = this.getChannelInCatalog(txhChannelElt);
            if (channelCatalog.isIsExportableDefaultValue()) {
                mappableChannelToUpdate.setExportable(true);
            }
        }
    }

    /**
     * The break leaves only the innermost address loop. The remaining data points and elements are
     * still scanned, but they cannot turn the result back to false. Addresses that are null are
     * skipped.
     */
    private boolean checkIfInstallationDomovea(final TxhChannelElt[] txhChannelElts) {
        boolean installationDomovea = false;
        for (final TxhChannelElt txhChannelElt : txhChannelElts) {
            if (txhChannelElt.getTxhDptElts() == null) {
                continue;
            }
            for (final TxhDptElt txhDptElt : txhChannelElt.getTxhDptElts()) {
                if (txhDptElt.getTxhGaElts() == null) {
                    continue;
                }
                for (final TxhGaElt txhGaElt : txhDptElt.getTxhGaElts()) {
                    if (txhGaElt.getAddress() != null
                            && supervisionLinkService.isASupervisionGroupAddress(new GroupAddress(txhGaElt.getAddress().getGa()))) {
                        installationDomovea = true;
                        break;
                    }
                }
            }
        }
        return installationDomovea;
    }

    /**
     * Order matters: user functions for input channels are resolved from the block just built,
     * because generic channels match catalog user functions on that block's parameter values.
     * mapFunctionalBlocks returns exactly one block, so iterator().next() always finds it.
     */
    private void updateChannelWithFunctions(final TxhChannelElt txhChannelElt, final MappableChannel mappableChannelsToUpdate) throws MappingException {

        final ChannelCatalog channelCatalog = getChannelInCatalog(txhChannelElt);

        final Collection<FunctionalBlock> functionalBlocks = mapFunctionalBlocks(txhChannelElt, channelCatalog, mappableChannelsToUpdate);
        mappableChannelsToUpdate.setFunctionalBlocks(functionalBlocks);
        if(channelCatalog.isIsInput()){
            // Ids are appended to the channel's existing list rather than replacing it, so mapping
            // the same channel twice accumulates ids.
            mappableChannelsToUpdate.getUserFunctionIds().addAll(mapUserFunctionIds(txhChannelElt, channelCatalog, functionalBlocks.iterator().next()));
        }
    }

    /**
     * Uses the function number stored in the RF parameter values to filter the Welvera function
     * list, then returns that function's user function id.
     */
    private int getRfChannelUserFunctionId(final RfInputParameterValues txhChannelRf) {
        final int functionWelvera = txhChannelRf.getFunction();
        final Collection<WelveraFunction> functionWelveraTxaFunctions = getTxaUserFunction(functionWelvera);
        if (!functionWelveraTxaFunctions.isEmpty()) {
            return functionWelveraTxaFunctions.iterator().next().getUserFunction().getId();
        }
        // Returns 0 when no Welvera function has the given id. If several match, the first one in
        // list order is used.
        return 0;
    }

    /**
     * Generic channels take one of two paths. RF inputs yield a single id from the Welvera
     * function list. Other generic channels send the ajs and the block's parameter values to the
     * catalog, add every user function it returns, and fail when it returns none. Non-generic
     * channels use the first user function of their first catalog function, or add nothing with a
     * warning.
     */
    private List<Integer> mapUserFunctionIds(final TxhChannelElt txhChannelElt,
            final ChannelCatalog channelCatalog, final FunctionalBlock functionalBlock) throws MappingException {
        final List<Integer> userFunctionIds = new ArrayList<>();
        if (channelCatalog.isIsGenericChannel()) {
            final TxhLinkChannel txhLinkChannel = (TxhLinkChannel) txhLinkChannels[txhChannelElt.getId()];
            if (txhLinkChannel != null && txhLinkChannel.getParamValues() instanceof RfInputParameterValues) {
                final RfInputParameterValues txhChannelRf = (RfInputParameterValues) txhLinkChannel.getParamValues();
                final int userFunctionId = getRfChannelUserFunctionId(txhChannelRf);
                userFunctionIds.add(userFunctionId);
            } else {
                // For wired parameter values the ajs is the first standard parameter byte, the
                // same byte that getFileStdParameterValues skips for generic channels.
                final int ajs = getAjs(txhChannelElt);

                final Collection<ParametersOfUserFunction.Parameter> catalogParameters = getCatalogParameters(functionalBlock);
                final Collection<UserFunctionOfChannel> userFunctionsOfChannel =
                        catalogService.findUserFunctionsOfChannel(channelCatalog, ajs, catalogParameters);
                if (CollectionUtils.isNullOrEmpty(userFunctionsOfChannel)) {
                    final String message = "User function not found for channel of name " + channelCatalog.getName()
                    + " with ajs " + ajs + " and parmeters " + getParameterValuesAsString(catalogParameters);
                    throw new MappingException(message);
                }
                for (final UserFunctionOfChannel userFunctionOfChannel : userFunctionsOfChannel) {
                    userFunctionIds.add(userFunctionOfChannel.getId());
                }
            }

        } else {
            // get(0) cannot fail here: getFunction already threw for a non-generic channel whose
            // catalog has no function, and it ran while the block was being built.
            final FunctionOfChannel.UserFunctions userFunctions = channelCatalog.getFunctions().getFunction().get(0).getUserFunctions();
            if (userFunctions == null || CollectionUtils.isNullOrEmpty(userFunctions.getUserFunction())) {
                logger.warn("no user function for channel of name " + channelCatalog.getName());
            } else {
                userFunctionIds.add(userFunctions.getUserFunction().get(0).getId());
            }
        }
        return userFunctionIds;
    }

    /**
     * Gives "name:value:" for each parameter, trailing separator included; parameters A=1 and B=2
     * give "A:1:B:2:". A null or empty collection gives an empty string.
     */
    private String getParameterValuesAsString(final Collection<ParametersOfUserFunction.Parameter> catalogParameters) {
        final StringBuilder parametersValues = new StringBuilder();
        if (catalogParameters != null) {
            for (final ParametersOfUserFunction.Parameter parameter : catalogParameters) {
                final String separator = ":";
                parametersValues.append(parameter.getName()).append(separator).append(parameter.getValue()).append(separator);
            }
        }
        return parametersValues.toString();
    }

    /**
     * Converts every block parameter, private ones first and then standard ones, into the name and
     * value pairs the catalog's user function lookup takes.
     */
    private Collection<ParametersOfUserFunction.Parameter> getCatalogParameters(final FunctionalBlock functionalBlock) {
        final Collection<ParametersOfUserFunction.Parameter> catalogParameters = new ArrayList<ParametersOfUserFunction.Parameter>();
        for (final com.welvera.easy.channel.model.Parameter parameter : functionalBlock.getParameters()) {
            catalogParameters.add(getCatalogParameter(parameter));
        }
        return catalogParameters;
    }

    /**
     * The parameter value must be set, because toBigInteger is called on it directly.
     */
    private ParametersOfUserFunction.Parameter getCatalogParameter(final com.welvera.easy.channel.model.Parameter parameter) {
        final ParametersOfUserFunction.Parameter catalogParameter = new ParametersOfUserFunction.Parameter();
        catalogParameter.setName(parameter.getName());
        catalogParameter.setValue(parameter.getValue().toBigInteger());
        return catalogParameter;
    }

    /**
     * Always returns a collection holding one block, whose parameters are mapped before its data
     * points.
     */
    private Collection<FunctionalBlock> mapFunctionalBlocks(final TxhChannelElt txhChannelElt,
            final ChannelCatalog channelCatalog, final MappableChannel mappableChannel) throws MappingException {
        final Collection<FunctionalBlock> functionalBlocks = new ArrayList<FunctionalBlock>();
        final FunctionalBlock functionalBlock = new FunctionalBlockImpl();
        final List<Parameter> parameters = mapParameters(txhChannelElt, channelCatalog);
        functionalBlock.setParameters(parameters);
        functionalBlock.setDataPoints(mapDataPoints(txhChannelElt, channelCatalog, mappableChannel));
        functionalBlocks.add(functionalBlock);
        return functionalBlocks;
    }

    /**
     * Private parameters come first in the list, then the standard ones, and both keep their
     * catalog order.
     */
    private List<Parameter> mapParameters(final TxhChannelElt txhChannelElt, final ChannelCatalog channelCatalog)
            throws MappingException {

        final List<Parameter> parameters = new ArrayList<Parameter>();

        parameters.addAll(mapPrivateParameters(txhChannelElt));

        parameters.addAll(mapStdParameters(txhChannelElt, channelCatalog));

        return parameters;
    }

    /**
     * Two separate failures are reported: a channel without a usable reference, and a reference
     * the catalog does not know. Either one makes the caller skip the channel.
     */
    private ChannelCatalog getChannelInCatalog(final TxhChannelElt txhChannelElt) throws MappingException {
        final ChannelCatalogReference channelCatalogReference = getCatalogReference(txhChannelElt);
        if(channelCatalogReference == null || channelCatalogReference.getBytes() == null) {
            throw new MappingException("Channel has no catalog reference. Channel is not mapped");
        }
        final ChannelCatalog channelCatalog = this.catalogService.getChannelCatalog(channelCatalogReference.getBytes());
        if(channelCatalog == null){
            throw new MappingException("channel with reference '" + channelCatalogReference.toString() + "' is not found in catalog. Channel is not mapped");
        }
        return channelCatalog;
    }

    /**
     * Has no null check, so the channel slot for this id must exist; mapChannelsFunctions makes
     * sure of that before any helper runs.
     */
    private ChannelCatalogReference getCatalogReference(final TxhChannelElt txhChannelElt)  {
        final MappableChannel mappableChannel = mappableChannelsWithoutFunction[txhChannelElt.getId()];
        return mappableChannel.getChannelCatalogReference();
    }

    /**
     * Each catalog parameter of the selected function is first built with its catalog default.
     * parameterService.readParameters then fills in values from the file's standard parameter
     * bytes. When the function has no parameters, no bytes are read at all.
     */
    private Collection<Parameter> mapStdParameters( final TxhChannelElt txhChannelElt, final ChannelCatalog channelCatalog) throws MappingException {
        final FunctionOfChannel function = getFunction(txhChannelElt, channelCatalog);
        if(catalogChannelHasNoParameter(function)) {
            return new ArrayList<Parameter>();
        }
        final List<Parameter> parameters = new ArrayList<Parameter>();
        for(final ParameterOfChannel catalogParameter : function.getParameters().getParameter()) {
            parameters.add(mapCatalogInfoToParameter(catalogParameter, channelCatalog));
        }

        List<Parameter> parametersWithValue = null;
        try {
            parametersWithValue = parameterService.readParameters(getFileStdParameterValues(txhChannelElt), parameters);
            return parametersWithValue;
        } catch (final ChannelException e) {
            // ChannelException is wrapped so that the caller's per-channel catch handles it like
            // any other mapping failure.
            throw new MappingException("error while getting parameter value " + getCatalogReference(txhChannelElt), e);
        }
    }

    /**
     * Private parameters come from the product catalog's entry for this channel. Values are read
     * only when the link channel holds ParameterValues. For RF inputs, or a channel absent from
     * the product, the result stays empty and the default-filled parameters are not returned.
     */
    private Collection<Parameter> mapPrivateParameters(final TxhChannelElt txhChannelElt) throws MappingException {
        List<Parameter> parametersWithValue = new ArrayList<>();
        final ChannelCatalogReference catalogReference = getCatalogReference(txhChannelElt);
        final ChannelOfProduct channelOfProduct = getChannelOfProduct(txhChannelElt, catalogReference);
        final List<Parameter> parameters = new ArrayList<>();
        if(channelOfProduct != null && channelOfProduct.getPrivateParameters() != null) {
            for(final ParameterOfChannel catalogParameter : channelOfProduct.getPrivateParameters().getParameter()) {
                // The channel catalog is fetched again for each private parameter; it supplies
                // only the container size.
                parameters.add(mapCatalogInfoToParameter(catalogParameter,
                        this.catalogService.getChannelCatalog(catalogReference.getBytes())));
            }
            try {
                final TxhLinkChannel txhLinkChannel = (TxhLinkChannel) txhLinkChannels[txhChannelElt.getId()];
                if (txhLinkChannel != null && txhLinkChannel.getParamValues() instanceof ParameterValues) {
                    parametersWithValue = parameterService.readParameters(((ParameterValues) txhLinkChannel.getParamValues()).getPrivParam(), parameters);
                }
            } catch (final ChannelException e) {
                throw new MappingException("error while getting parameter value " + getCatalogReference(txhChannelElt), e);
            }
        }
        return parametersWithValue;
    }

    /**
     * The product is reached through the link channel's product id, and its catalog entry is
     * fetched with the DD2 product reference and raw channel info. A channel matches when both
     * references are equal after BinaryUtils.zeroContinuousBitsInByteArray(…, 6) is applied to
     * each. The first match wins, and null means no match.
     */
    private ChannelOfProduct getChannelOfProduct(final TxhChannelElt txhChannelElt, final ChannelCatalogReference catalogReference) {
        final short channelIndex = txhChannelElt.getId();
        final TxhLinkChannel txhLinkChannel = (TxhLinkChannel) txhLinkChannels[channelIndex];
        final short productId = txhLinkChannel.getProductId();
        final MappableProduct mappableProduct = mappableProducts[productId];
        final ProductCatalog productCatalog = catalogService.getProduct(mappableProduct.getDD2().getProductCatalogReference().toString(), mappableProduct.getDD2().getRawChannelInfo());
        final List<ChannelOfProduct> channelsOfProduct = productCatalog.getChannels().getChannel();
        ChannelOfProduct channelOfProduct = null;
        for (final ChannelOfProduct channel : channelsOfProduct) {
            // Both sides are masked identically, so references that differ only in the masked bits
            // still count as the same channel.
            final byte[] channelCatalogReferenceMasked = BinaryUtils.zeroContinuousBitsInByteArray(channel.getChannelref(), 6);
            final byte[] channelCatalogReferenceToCompare = BinaryUtils.zeroContinuousBitsInByteArray(catalogReference.getBytes(), 6);
            if( Arrays.equals(channelCatalogReferenceMasked,channelCatalogReferenceToCompare)) {
                channelOfProduct = channel;
                break;
            }
        }
        return channelOfProduct;
    }

    /**
     * RF inputs supply their standard parameter add block unchanged, and wired channels supply
     * their standard parameter bytes. A channel with neither gives an empty array.
     */
    private byte[] getFileStdParameterValues(final TxhChannelElt txhChannelElt)  throws MappingException {
        final ChannelCatalog channelCatalog = getChannelInCatalog(txhChannelElt);
        final TxhLinkChannel txhLinkChannel = (TxhLinkChannel) txhLinkChannels[txhChannelElt.getId()];
        if (txhLinkChannel != null && txhLinkChannel.getParamValues() instanceof RfInputParameterValues) {
            final RfInputParameterValues txhChannelRf = (RfInputParameterValues) txhLinkChannel.getParamValues();
            return txhChannelRf.getStdParamAddBlock();
        }else if (txhLinkChannel != null && txhLinkChannel.getParamValues() instanceof ParameterValues) {
            final byte[] stdParam = ((ParameterValues) txhLinkChannel.getParamValues()).getStdParam();
            // For generic channels byte 0 is the ajs, not a parameter value. With stdParam {5,
            // 0x10, 0x20}, the ajs is 5 and parameters are read from {0x10, 0x20}.
            // getAjsFromTpParam has already rejected a null or empty array, so a single byte gives
            // an empty range.
            if(channelCatalog.isIsGenericChannel()){
                return Arrays.copyOfRange(stdParam, 1, stdParam.length);
            }else {
                return stdParam;
            }
        }
        return new byte[0];

    }

    /**
     * True when the parameter container, its list, or the list's contents are missing.
     */
    private boolean catalogChannelHasNoParameter(final FunctionOfChannel function) {
        return function.getParameters() == null || function.getParameters().getParameter() == null || function.getParameters().getParameter().isEmpty();
    }

    /**
     * Merges data from the channel's parameter entry and the global parameter definition. Bit
     * offset falls back to 0, container size comes from the channel catalog, and size and MAMC
     * come from the definition. Every parameter built here is marked private, standard ones
     * included.
     */
    private com.welvera.easy.channel.model.Parameter mapCatalogInfoToParameter(final ParameterOfChannel catalogParam,
            final ChannelCatalog channelCatalog) throws MappingException {
        final com.welvera.easy.channel.model.Parameter parameter = new ParameterImpl();
        if(catalogParam.getBitOffset() == null){
            parameter.setBitOffset(0);
        }else{
            parameter.setBitOffset(catalogParam.getBitOffset());
        }
        parameter.setName(catalogParam.getName());
        parameter.setNameRef(catalogParam.getParameterRef());
        if(catalogParam.getPropertyId() != null){
            // ByteBuffer reads the first four bytes as a big-endian int; {0, 0, 1, 2} gives 258.
            // Fewer than four bytes throws BufferUnderflowException.
            parameter.setPropertyID(ByteBuffer.wrap(catalogParam.getPropertyId()).getInt());
        }

        if(catalogParam.getRestartType() != null ) {
            parameter.setRestartType(RestartType.getEnum(catalogParam.getRestartType()));
        }

        parameter.setStartIndex(catalogParam.getStartIndex());
        // The definition lookup happens after several fields are set, so a missing definition
        // discards a partly built parameter and fails the whole channel.
        final ParameterCatalog catalogParameterDef = this.catalogService.getParameter(catalogParam.getParameterRef());
        if(catalogParameterDef == null) {
            throw new MappingException("definition of parameter " + catalogParam.getParameterRef() + " not found in catalog");
        }
        parameter.setContainerSize(channelCatalog.getContainerSize());


        if(catalogParameterDef.isIsMAMC() != null) {
            parameter.setMamc(catalogParameterDef.isIsMAMC());
        }
        parameter.setSize(catalogParameterDef.getSize());

        parameter.setPrivate(true);

        // Without a catalog default the value stays unset; readParameters or the later
        // toBigInteger conversion then depends on the file supplying a value.
        if(catalogParam.getDefaultValue() != null) {
            parameter.setValue(catalogParam.getDefaultValue().toString());
        }else {
            logger.error("no default value in catalog for parameter {}", catalogParam.getName());
        }
        return parameter;
    }

    /**
     * The file's data point list must exist even if the catalog function defines none. Catalog
     * data points of the selected function are mapped first, then the private ones of the
     * channel's product entry, and both end up in one collection.
     */
    private Collection<? extends DataPoint> mapDataPoints(final TxhChannelElt txhChannelElt,
            final ChannelCatalog channelCatalog, final MappableChannel mappableChannel) throws MappingException {
        if(txhChannelElt.getTxhDptElts() == null) {
            throw new MappingException("no data points for channel " + getCatalogReference(txhChannelElt).toString() );
        }
        final Collection<DataPoint> dataPoints = new ArrayList<DataPoint>();
        final FunctionOfChannel function = getFunction(txhChannelElt, channelCatalog);
        if(function.getDatapoints() == null || function.getDatapoints().getDatapoint() == null){
            throw new MappingException("No datapoint found in catalog for channel of reference " + getCatalogReference(txhChannelElt).toString());
        }
        for(DatapointOfChannel catalogDatapoint : function.getDatapoints().getDatapoint()){
            mapDataPoint(txhChannelElt, dataPoints, catalogDatapoint);

        }

        final List<DatapointOfChannel> privateDataPoints = getPrivateDataPoints(mappableChannel);
        for (final DatapointOfChannel privateDataPoint : privateDataPoints) {
            mapDataPoint(txhChannelElt, dataPoints, privateDataPoint);
        }
        return dataPoints;
    }

    /**
     * File data is applied before catalog data, so name, sub unit, DPT number, catalog id and
     * connection codes always come from the catalog.
     */
    private void mapDataPoint(final TxhChannelElt txhChannelElt, final Collection<DataPoint> dataPoints,
            final DatapointOfChannel catalogDatapoint) throws MappingException {
        final DataPoint datapoint = mapTxhInfoToDataPoint(txhChannelElt, catalogDatapoint);
        mapCatalogInfoToDataPoint(datapoint, catalogDatapoint);
        dataPoints.add(datapoint);
    }

    private ChannelCatalogReference getChannelCatalogReference(final TxhChannelElt txhChannelElt) {
        return mappableChannelsWithoutFunction[txhChannelElt.getId()].getChannelCatalogReference();
    }

    /**
     * Generic channels choose their function by ajs, which comes from the first standard parameter
     * byte or, for RF inputs, from the user function. Other channels use the first function in the
     * catalog and fail when there is none or it is null.
     */
    private FunctionOfChannel getFunction(final TxhChannelElt txhChannelElt, final ChannelCatalog channelCatalog) throws MappingException {
        final FunctionOfChannel functionOfChannel;
        if(channelCatalog.isIsGenericChannel()){
            final int ajs = getAjs(txhChannelElt);
            functionOfChannel = this.catalogService.getFunctionOfChannelByAjs(channelCatalog, ajs);
            if(functionOfChannel == null) {
                throw new MappingException("no function for ajs " + ajs + " in channel " + getChannelCatalogReference(txhChannelElt));
            }
        }else{
            if(channelCatalog.getFunctions() == null || CollectionUtils.isNullOrEmpty(channelCatalog.getFunctions().getFunction()) ||
                    channelCatalog.getFunctions().getFunction().get(0) == null) {
                throw new MappingException("no function for channel " + getChannelCatalogReference(txhChannelElt));
            }
            functionOfChannel = channelCatalog.getFunctions().getFunction().get(0);
        }
        return functionOfChannel;
    }

    /**
     * Uses the "product.catalogRef" and "product.channelInfo" entries of the channel context. The
     * result is an empty list when the channel has no index, the product has no such channel, or
     * the channel has no private data points.
     */
    private List<DatapointOfChannel> getPrivateDataPoints(final MappableChannel channel) {
        final List<DatapointOfChannel> listOfPrivateDataPoint = new ArrayList<DatapointOfChannel>();
        if (channel.getIndex() == null) {
            // no index in channel means no private function
            return listOfPrivateDataPoint;
        }
        final String productCatalogRef = (String) channel.getContext().get("product.catalogRef");
        final ChannelOfProduct c = catalogService.findChannelOfProductByIndex(productCatalogRef, channel.getIndex(),
                (byte[]) channel.getContext().get("product.channelInfo"));
        if (c != null && c.getPrivateDatapoints() != null && !CollectionUtils.isNullOrEmpty(c.getPrivateDatapoints().getDatapoint())) {
            return c.getPrivateDatapoints().getDatapoint();
        }
        return listOfPrivateDataPoint;
    }

    /**
     * RF parameter values are tested first. A missing link channel or an unknown parameter value
     * type fails the channel, because no function can be chosen without an ajs.
     */
    private int getAjs(final TxhChannelElt txhChannelElt)  throws MappingException {
        final TxhLinkChannel txhLinkChannel = (TxhLinkChannel) txhLinkChannels[txhChannelElt.getId()];
        if (txhLinkChannel != null && txhLinkChannel.getParamValues() instanceof RfInputParameterValues) {
            return getAjsFromRfParam(txhChannelElt, txhLinkChannel);
        }else if (txhLinkChannel != null && txhLinkChannel.getParamValues() instanceof ParameterValues) {
            return getAjsFromTpParam(txhChannelElt, txhLinkChannel);
        }

        throw new MappingException("unknown instance of parameter values. no ajs value found for channel of reference " + getCatalogReference(txhChannelElt).toString());
    }

    private int getAjsFromTpParam(final TxhChannelElt txhChannelElt, final TxhLinkChannel txhLinkChannel) throws MappingException {
        if(((ParameterValues)txhLinkChannel.getParamValues()).getStdParam() != null &&
                ((ParameterValues)txhLinkChannel.getParamValues()).getStdParam().length != 0) {
            // The byte is sign-extended, so values from 0x80 upward become negative; 0x85 gives
            // -123.
            return ((ParameterValues)txhLinkChannel.getParamValues()).getStdParam()[0];
        }
        throw new MappingException("no ajs value found for channel of reference " + getCatalogReference(txhChannelElt).toString());
    }

    /**
     * Resolves the ajs in reverse: RF function number, then Welvera user function id, then the
     * catalog function holding that user function, whose AJS is returned. When no Welvera function
     * matches, the catalog is searched with user function id 0.
     */
    private int getAjsFromRfParam(final TxhChannelElt txhChannelElt, final TxhLinkChannel txhLinkChannel)
            throws MappingException {
        final RfInputParameterValues txhChannelRf = (RfInputParameterValues) txhLinkChannel.getParamValues();
        final int userfunctionId = getRfChannelUserFunctionId(txhChannelRf);
        final ChannelCatalog channelCatalog = getChannelInCatalog(txhChannelElt);
        final FunctionOfChannel functionOfChannel = catalogService
                .getFunctionOfChannelWithUserFunctionId(channelCatalog, userfunctionId);
        if(functionOfChannel == null){
            logger.error("functionOfChannel is null with reference " + getChannelCatalogReference(txhChannelElt) );
            throw new MappingException("functionOfChannel is null with reference " + getChannelCatalogReference(txhChannelElt)  + " and userFunctionId " +  userfunctionId) ;
        }
        return functionOfChannel.getAJS();
    }

    /**
     * Collections2.filter returns a live filtered view of the list, built with
     * WelveraFunctionByIdPredicate for the given id.
     */
    private Collection<WelveraFunction> getTxaUserFunction(final int functionWelvera) {
        return Collections2.filter(functionsWelveraList, new WelveraFunctionByIdPredicate(functionWelvera));
    }

    private void mapCatalogInfoToDataPoint( final DataPoint datapoint, final DatapointOfChannel catalogDatapoint) {
        datapoint.setName(catalogDatapoint.getName());
        datapoint.setSubUnit(catalogDatapoint.getSubUnit());
        datapoint.setDptNumber(catalogDatapoint.getDPTNumber());
        datapoint.setCatalogId(catalogDatapoint.getId());

        final Collection<ConnectionCode> connectionCodes = new ArrayList<ConnectionCode>();
        // Each catalog connection code is wrapped through its value(); an empty catalog list
        // leaves the data point with an empty collection.
        for(final ConnectionCodeCatalog connectionCodeCatalog : catalogDatapoint.getConnectionCode()){
            final ConnectionCode connectionCode = new ConnectionCode(connectionCodeCatalog.value());
            connectionCodes.add(connectionCode);
        }
        datapoint.setConnectionCodes(connectionCodes);

    }

    /**
     * When the file has this data point, its flags and group addresses are used. When it does not,
     * input and output follow the catalog flag "I" or "O", the other flags keep their defaults,
     * and no address set is assigned. Supervisable always comes from the catalog.
     */
    private DataPoint mapTxhInfoToDataPoint(final TxhChannelElt txhChannelElt, final DatapointOfChannel catalogDatapoint)
            throws MappingException {
        final DataPoint dataPoint = new DataPoint();
        final TxhDptElt txhDptElt = getTxhDataPoint(txhChannelElt, catalogDatapoint.getId());
        if(txhDptElt != null) {
            mapFlag(dataPoint, txhDptElt.getFlag());

            final Collection<GroupAddress> groupAddresses = mapGroupAddresses(txhChannelElt, txhDptElt.getTxhGaElts(), txhDptElt);
            dataPoint.setAddressSet(groupAddresses);
        }else {
            dataPoint.setInput("I".equals(catalogDatapoint.getFlag()));
            dataPoint.setOutput("O".equals(catalogDatapoint.getFlag()));
        }
        dataPoint.setSupervisable(catalogDatapoint.isIsDomovea());
        return dataPoint;
    }

    /**
     * Linear search over the file's data points; catalog id 3 matches the file entry with id 2.
     * Null means the data point is not in the file, which callers handle with catalog defaults.
     */
    private TxhDptElt getTxhDataPoint(final TxhChannelElt txhChannelElt, final int catalogDptId) throws MappingException {
        if(txhChannelElt.getTxhDptElts() == null){
            throw new MappingException("no datapoint found in the file for channel " + getChannelCatalogReference(txhChannelElt).toString());
        }
        for(final TxhDptElt txhDptElt : txhChannelElt.getTxhDptElts()){
            if(txhDptElt.getId() == (catalogDptId -1)){// file ids start from zero, catalog ids from one
                return txhDptElt;
            }
        }

        logger.debug("Datapoint number " + catalogDptId + " not found in the file for catalog channel " + getChannelCatalogReference(txhChannelElt).toString());
        return null;
    }

    /**
     * Any group address entry without an address aborts the whole channel instead of skipping that
     * entry.
     */
    private Collection<GroupAddress> mapGroupAddresses(final TxhChannelElt txhChannelElt,
            final TxhGaElt[] txhGaElts, final TxhDptElt txhDptElt) throws MappingException {
        final TxhLinkChannel txhLinkChannel = (TxhLinkChannel) txhLinkChannels[txhChannelElt.getId()];
        if(txhGaElts == null){
            throw new MappingException("no group address for channel. Error in parsing.");
        }
        final Collection<GroupAddress> groupAddresses = new ArrayList<GroupAddress>();
        for(final TxhGaElt txhGaElt : txhGaElts){
            if(txhGaElt.getAddress() == null){
                throw new MappingException("impossible to map group address. Error in parsing.");
            }
            mapGroupAddress(txhLinkChannel, groupAddresses, txhGaElt, txhDptElt);
        }
        return groupAddresses;
    }

    /**
     * RF products get extended addresses. Output data points of SEC profile products carry the
     * product's own serial number, and every other RF case uses the serial number stored beside
     * the address in the file. Non-RF or missing products get a plain group address.
     */
    private void mapGroupAddress(final TxhLinkChannel txhLinkChannel, final Collection<GroupAddress> groupAddresses,
            final TxhGaElt txhGaElt, final TxhDptElt txhDptElt) {
        final MappableProduct product = mappableProducts[txhLinkChannel.getProductId()];
        if(product != null && MediaType.RF.equals(product.getMedia())){
            if(txhDptElt.getFlag().isOutput() && ProductProfile.SEC.equals(product.getProfile())){
                groupAddresses.add(new ExtendedGroupAddress(txhGaElt.getAddress().getGa(), product.getSerialNumber()));
            }else {
                groupAddresses.add(new ExtendedGroupAddress(txhGaElt.getAddress().getGa(), new SerialNumber(txhGaElt.getAddress().getSn())));
            }
        }else {
            groupAddresses.add(new GroupAddress(txhGaElt.getAddress().getGa()));
        }
    }

    /**
     * A missing flag fails the whole channel. Otherwise all five file flags are copied onto the
     * data point, overriding its defaults.
     */
    private void mapFlag(final DataPoint dataPoint, final TxhKnxDpFlag flag) throws MappingException {
        if(flag == null) {
            throw new MappingException("flag is null in channel");
        }

        dataPoint.setAdaptative(flag.isAdapt());
        dataPoint.setInput(flag.isInput());
        dataPoint.setLocalisation(flag.isLoc());
        dataPoint.setOutput(flag.isOutput());
        dataPoint.setVisualisation(flag.isVisu());
    }


}

/*
 * Adds default group addresses from a channel's catalog product entry to the channel's datapoints,
 * and sets a default user function. The MappableChannel entry point is given the catalog data,
 * sets the function and functional block itself, and then adds the addresses. The Channel entry
 * point looks up the catalog data, lets the FunctionalBlockService set the function on generic
 * channels only, and then adds the addresses. RF channels get ExtendedGroupAddress values paired
 * with the product serial number, while any other media type gets plain GroupAddress values.
 * Dependencies arrive through Declarative Services bind and unbind methods.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.services.catalog.Addresses;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DefaultLinks;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.link.DefaultLinkService;
import com.welvera.txa100.easy.link.FunctionalBlockService;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service assigns the default links to the channel when it is added.<br/>
 * It also assigns default functions for generic objects.
 *
 */
@Component
@Service(DefaultLinkService.class)
public class DefaultLinkServiceImpl implements DefaultLinkService {

    /**
     * Used only to log an AddressingException raised while one default link's addresses are added.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Used only to create functional blocks when a default function is set.
     */
    @Reference
    ChannelDAO channelDAO;

    @Reference
    CatalogService catalogService;
    
    /**
     * Called only on the RF path, for datapoints that are not inputs.
     */
    @Reference
    GroupAddressRepository groupAddressRepository;
    
    /**
     * Used only by the Channel overload, and only for generic channels.
     */
    @Reference
    FunctionalBlockService channelMemoryService;

    /**
     * Initialize the links of a channel when it is added.
     *
     * @param channel
     *            The channel associated with the links.
     * @param channelOfProduct
     *            The channel of the product.
     * @param channelCatalog
     *            The channel catalog containing the function of the channel.
     *
     */
    @Override
    public void initializeDefaultLinks(final MappableChannel channel, final ChannelOfProduct channelOfProduct,
            final ChannelCatalog channelCatalog) {
        // Same test as channelHasDefaultLink, so a product with no listed default links gets
        // neither a function nor addresses. It also ensures getDefaultLinks() is non-null before
        // setDefaultFunction and setDefaultLinks read it.
        if (channelOfProduct != null && channelOfProduct.getDefaultLinks() != null
                && !CollectionUtils.isNullOrEmpty(channelOfProduct.getDefaultLinks().getLink())) {
            // set default function
            setDefaultFunction(channel, channelOfProduct, channelCatalog);
            // set default group addresses
            setDefaultLinks(channel, channelOfProduct);
        }
    }
    
    /**
     * Initialize the default links of the given channel.
     *
     * @param channel
     *            The channel to initialize.
     *
     * @return <code>true</code> if the link configuration has been changed.
     *
     */
    @Override
    public boolean initializeDefaultLinks(final Channel channel) {
        boolean updateNeeded = false;

        // May return null, and channelHasDefaultLink treats that as having no default links.
        ChannelOfProduct channelOfProduct = catalogService.findChannelOfProductByIndex(channel.getContext(), channel.getIndex());

        // Null when the channel has no catalog reference; this null is still passed to the
        // generic-channel function setter.
        ChannelCatalog channelCatalog = getChannelCatalog(channel);

        if (channelHasDefaultLink(channelOfProduct)) {
            // Set before any address is added, so the |= results cannot make it false. The method
            // returns true whenever at least one default link is listed, even if no datapoint
            // matched.
            updateNeeded = true;
            // The cast to GenericChannel is reached only after isGenericChannel() confirms it.
            if(channel.isGenericChannel()){
                updateNeeded |= channelMemoryService.setFunctionOnGenericChannelWhenSettingDefaultLink((GenericChannel)channel, channelOfProduct, channelCatalog);
            }
            // A Channel is accepted here as a MappableChannel.
            updateNeeded |= setDefaultLinks(channel, channelOfProduct);
        }

        return updateNeeded;
    }

    /**
     * Returns null when either the catalog reference or its bytes are missing; otherwise it looks
     * up the catalog by those bytes.
     */
    private ChannelCatalog getChannelCatalog(final Channel channel) {
        ChannelCatalog channelCatalog = null;

        if (channel.getChannelCatalogReference() != null && channel.getChannelCatalogReference().getBytes() != null) {
            channelCatalog = catalogService.getChannelCatalog(channel.getChannelCatalogReference().getBytes());
        }
        return channelCatalog;
    }

    /**
     * Add the default group addresses to the given datapoint.
     *
     * @param dpt
     *            The datapoint.
     * @param addresses
     *            The addresses to add.
     *
     * @throws AddressingException
     *             Error generating rf address for the given tp address.
     */
    private void addDefaultLinksGroupAddresses(final MappableChannel channel, final DataPoint dpt,
            final List<Addresses.Address> addresses) throws AddressingException {

        // A link whose datapoint id resolved to no datapoint adds nothing.
        if (dpt == null) {
            return;
        }
        // Each address value listed for the link becomes one group address, so a link with three
        // values adds three addresses to the datapoint.
        for (Addresses.Address address : addresses) {
            int addressValue = address.getValue();
            GroupAddress theGroupAddress = null;
            if (MediaType.RF.equals(channel.getMediaType())) {
                GroupAddress rfAddress = null;
                GroupAddress tpAddress = null;
                // On RF, both branches add an ExtendedGroupAddress that pairs the value with the
                // channel's product serial number. The input branch first passes the value through
                // a plain GroupAddress and uses its getAddress().
                if (dpt.isInput()) {
                    tpAddress = new GroupAddress(addressValue);
                    rfAddress = new ExtendedGroupAddress(tpAddress.getAddress(), channel.getProductSerialNumber());
                    theGroupAddress = rfAddress;
                } else {
                    tpAddress = groupAddressRepository.generateAddress(MediaType.TP, channel.getProductProfile(), null, null);
                    rfAddress = new ExtendedGroupAddress(addressValue, channel.getProductSerialNumber());
                    theGroupAddress = rfAddress;
                }
            } else {
                // Any non-RF media type uses the catalog value unchanged.
                theGroupAddress = new GroupAddress(addressValue);
            }

            dpt.add(theGroupAddress);
        }
    }

    /**
     * Tells if the given channel has a default link.
     *
     * @param channelOfProduct
     *            The channel to check.
     *
     * @return <code>true</code> if the channel has a default link.
     *
     */
    private boolean channelHasDefaultLink(final ChannelOfProduct channelOfProduct) {
        // Null-safe chain: a null product entry, null default links, or a null or empty link list
        // all give false.
        return channelOfProduct != null && channelOfProduct.getDefaultLinks() != null
                && !CollectionUtils.isNullOrEmpty(channelOfProduct.getDefaultLinks().getLink());
    }

    private void setDefaultFunction(final MappableChannel channel, final ChannelOfProduct channelOfProduct,final ChannelCatalog channelCatalog) {
        // Nothing changes unless the default links name a function and the catalog is known. If
        // getUserFunction returns null, the channel is also left unchanged.
        if (channelOfProduct.getDefaultLinks().getFunction() != null && channelCatalog != null) {
            UserFunctionOfChannel userFunction = catalogService.getUserFunction(
                    channelOfProduct.getDefaultLinks().getFunction(), channelCatalog);
            if (userFunction != null) {
                // The channel stores the user function id first, and a functional block for that
                // same function is then built.
                channel.setUserFunctionId(userFunction.getId());
                setDefaultFunctionnalBlock(channel, channelOfProduct, channelCatalog, userFunction);
            }
        }
    }

    private void setDefaultFunctionnalBlock(final MappableChannel channel, final ChannelOfProduct channelOfProduct,
            final ChannelCatalog channelCatalog, final UserFunctionOfChannel userFunction) {
        // The catalog function's AJS value and the channel's current object index are passed to
        // findFunctionObjectIndexByAjs to obtain the object index used to create the block.
        FunctionOfChannel functionOfChannel = catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog, userFunction.getId());
        Integer ajs = functionOfChannel.getAJS();
        int objectIndex = catalogService.findFunctionObjectIndexByAjs(channelOfProduct, ajs, channel.getObjectIndex());
        Collection<FunctionalBlock> functionalBlocks = channelDAO.createFunctionnalBlock(channel,
                channelCatalog, ajs, objectIndex, channel.getPropertyId(), channelOfProduct);
        
        // A null or empty result leaves the channel's existing functional blocks in place.
        // Otherwise any earlier blocks are replaced.
        if (!CollectionUtils.isNullOrEmpty(functionalBlocks)) {
            // keep only the first created functional block
            channel.getFunctionalBlocks().clear();
            channel.getFunctionalBlocks().add( functionalBlocks.iterator().next());
        }
    }

    /**
     * Callers must have checked that getDefaultLinks() is non-null. The result is true as soon as
     * the link list has one entry, whatever the address outcome.
     */
    private boolean setDefaultLinks(final MappableChannel channel,
            final ChannelOfProduct channelOfProduct) {
        
        boolean updateNeeded = false;
        // there are default group addresses.
        for (DefaultLinks.Link l : channelOfProduct.getDefaultLinks().getLink()) {
            updateNeeded = true;
            // the datapoint is looked up by its catalog id
            DataPoint dpt = channel.getDataPointByCatalogId(l.getDatapoint());
            // A failing link is logged and the loop moves on to the next link. Addresses already
            // added for that link before the exception stay on the datapoint.
            try {
                addDefaultLinksGroupAddresses(channel, dpt, l.getAddresses().getAddress());
            } catch (AddressingException e) {
                logger.error("Error when adding defaults links group addresses on channel", e);
            }
        }
        return updateNeeded;
    }

    /**
     * Declarative Services bind method; it replaces the held reference.
     */
    protected void bindChannelDAO(final ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    /**
     * Clears the field only if the departing instance is the one held, so a replacement bound
     * earlier is not wiped. The other unbind methods below follow the same rule.
     */
    protected void unbindChannelDAO(final ChannelDAO dao) {
        if (channelDAO == dao) {
            channelDAO = null;
        }
    }

    protected void bindCatalogService(final CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(final CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
        }
    }

    protected void bindGroupAddressRepository(final GroupAddressRepository groupAddressRepository) {
        this.groupAddressRepository = groupAddressRepository;
    }

    protected void unbindGroupAddressRepository(final GroupAddressRepository repository) {
        if (groupAddressRepository == repository) {
            groupAddressRepository = null;
        }
    }

    protected void bindChannelMemoryService(final FunctionalBlockService channelMemoryService) {
        this.channelMemoryService = channelMemoryService;
    }

    protected void unbindChannelMemoryService(final FunctionalBlockService service) {
        if (channelMemoryService == service) {
            channelMemoryService = null;
        }
    }
}

package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.link.ChannelCleanerService;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.easy.link.SupervisionLinkService;
import com.welvera.txa100.link.session.LinkRequestManagerFactory;
import com.welvera.txa100.link.session.LinkSessionManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see ChannelCleanerService
 * 
 */
@Component
@Service({ ChannelCleanerService.class })
public class ChannelCleanerServiceImpl implements ChannelCleanerService {

    /** LOGGER. */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** Interne Server-Referenz auf den LinkManager. */
    @Reference
    private LinkManager linkManager;

    /** Service to add, retreive or remove export channels for supervision. */
    @Reference
    private SupervisionLinkService supervisionLinkService;

    /** Channel DAO. */
    @Reference
    private ChannelDAO channelDAO;

    /** Building LinkRequestManager service. */
    @Reference
    private LinkRequestManagerFactory linkRequestManagerFactory;

    /** Session manager. */
    @Reference
    private LinkSessionManager linkSessionManager;

    /** {@inheritDoc} */
    public void removeLinks(final Collection<Long> channelIds) throws GroupLinkException {
        logger.debug("Clean all references to the channel " + channelIds + " in all groupLinks");
        try {
            // The session is flushed in finally, so whatever changes were queued are flushed even
            // when link removal throws; the exception still reaches the caller.
            linkSessionManager.open("ChannelCleanerService#removeLinks");
            linkManager.removeLinksOfChannels(channelIds);
        } finally {
            linkSessionManager.flush();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void cleanAndRemove(final List<Channel> channelsToRemove) throws ChannelException {
        // Links are removed and flushed first, and only then are the channels deleted. If the
        // cleaning throws, no channel is removed.
        cleanChannelsAddressesAndTranslations(channelsToRemove, true);
        channelDAO.removeChannels(channelsToRemove, true);
    }

    /**
     * Clean channel addresses and translations used for device removing.
     * 
     * @param channels
     *            List of concerning channels.
     * @param modifyChannels
     *            True if you want to the channel modification to be effective.
     * @return true if all the channels were successfully flushed.
     * @throws ChannelException
     *             if a problem occurs during removing phase.
     */
    private boolean cleanChannelsAddressesAndTranslations(final List<Channel> channels, final boolean modifyChannels) throws ChannelException {
        boolean areAllChannelsFlushed = true;

        // Each channel gets its own session and flush, so a flush failure on one channel does not
        // stop the others from being processed.
        for (Channel channel : channels) {
            boolean isChannelFlushed = false;
            List<Long> channelIds = Arrays.asList(channel.getId());

            try {
                linkSessionManager.open("cleanChannelsAddressesAndTranslations");

                // Delete GroupLinks of the channel
                linkManager.removeLinksOfChannels(channelIds);

            } catch (GroupLinkException e) {
                // A link removal error aborts the whole loop, but the finally block still flushes
                // that channel's session before the exception propagates. Channels handled earlier
                // stay cleaned.
                throw new ChannelException("Error while removing Links from Channels", e, ChannelExceptionCode.GROUP_ADDRESS_ERROR);
            } finally {
                // With modifyChannels false the channels themselves are left out of the flush,
                // which lets prepareRemoval clear links without saving changes to the channels.
                if (modifyChannels) {
                    isChannelFlushed = linkSessionManager.flush();
                } else {
                    isChannelFlushed = linkSessionManager.flushExcept(channelIds);
                }
            }

            // Remove exportable flag only if channel is flushed in persistence
            if (isChannelFlushed) {
                supervisionLinkService.removeExportableFlag(channel, modifyChannels);
            } else {
                areAllChannelsFlushed = false;
            }
        }
        return areAllChannelsFlushed;
    }

    /** {@inheritDoc} */
    public boolean prepareRemoval(final List<Channel> channelsToRemove) throws ChannelException {
        // Cleans links without committing channel changes. The result tells the caller whether
        // every channel was flushed.
        return cleanChannelsAddressesAndTranslations(channelsToRemove, false);
    }

    // Group links are removed before the datapoint addresses. Any failure is turned into a
    // ChannelException; an addressing error stops at the first address that fails.
    public void cleanGroupAddresses(final Long channelId) throws ChannelException {
        try {
            linkManager.removeLinksOfChannels(Arrays.asList(new Long[] { channelId }));
        } catch (GroupLinkException e) {
            throw new ChannelException("Error when removing grouplinks before function changed", e, ChannelExceptionCode.UPDATE_FUNCTION_ERROR);
        }

        // The channel is read again after the links are removed so its datapoint address sets
        // reflect that removal.
        Channel channel = channelDAO.getChannel(channelId);
        for (FunctionalBlock functionalBlock : channel.getFunctionalBlocks()) {
            for (DataPoint datapoint : functionalBlock.getDataPoints()) {
                for (GroupAddress groupAddress : datapoint.getAddressSet()) {
                    try {
                        linkRequestManagerFactory.getLinkRequestManagerWithChannelPersistence().removeAddressFromDatapoint(groupAddress, channel, datapoint);
                    } catch (AddressingException e) {
                        throw new ChannelException(e, ChannelExceptionCode.GROUP_ADDRESS_ERROR);
                    }
                }
            }
        }
    }

    /**
     * Set the {@link LinkManager} service.
     * 
     * @param linkManager
     *            The {@link LinkManager} to set.
     */
    protected void bindLinkManager(final LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    /**
     * Unset the {@link LinkManager} service.
     * 
     * @param manager
     *            The {@link LinkManager} to unset.
     */
    protected void unbindLinkManager(final LinkManager manager) {
        if (linkManager == manager) {
            linkManager = null;
        }
    }

    /**
     * Set the {@link SupervisionLinkService} service.
     * 
     * @param supervisionLinkService
     *            The {@link SupervisionLinkService} to set.
     */
    protected void bindSupervisionLinkService(final SupervisionLinkService supervisionLinkService) {
        this.supervisionLinkService = supervisionLinkService;
    }

    /**
     * Unset the {@link SupervisionLinkService} service.
     * 
     * @param service
     *            The {@link SupervisionLinkService} to unset.
     */
    protected void unbindSupervisionLinkService(final SupervisionLinkService service) {
        if (supervisionLinkService == service) {
            supervisionLinkService = null;
        }
    }

    /**
     * @param channelDAO
     *            the channelDAO to set
     */
    protected void bindChannelDAO(final ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    /**
     * @param dao
     *            the channelDAO to unset
     */
    protected void unbindChannelDAO(final ChannelDAO dao) {
        if (channelDAO == dao) {
            channelDAO = null;
        }
    }

    /**
     * @param linkRequestManagerFactory
     *            linkRequestManagerFactory to set.
     */
    protected void bindLinkRequestManagerFactory(LinkRequestManagerFactory linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    /**
     * @param factory
     *            linkRequestManagerFactory to unset.
     */
    protected void unbindLinkRequestManagerFactory(LinkRequestManagerFactory factory) {
        if (linkRequestManagerFactory == factory) {
            linkRequestManagerFactory = null;
        }
    }

    /**
     * @param linkSessionManager
     *            linkSessionManager to set.
     */
    protected void bindLinkSessionManager(LinkSessionManager linkSessionManager) {
        this.linkSessionManager = linkSessionManager;
    }

    /**
     * @param manager
     *            linkSessionManager to unset.
     */
    protected void unbindLinkSessionManager(LinkSessionManager manager) {
        if (linkSessionManager == manager) {
            linkSessionManager = null;
        }
    }

}

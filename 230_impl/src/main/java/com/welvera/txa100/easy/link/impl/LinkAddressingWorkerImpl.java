/*
 * Translates batches of new or removed links between datapoints into group-address requests sent
 * through the link session's request manager. createLinks and removeLinks each clear the optimizer
 * cache once, then handle links one by one, passing the whole batch down so sibling links in the
 * same batch are considered. On creation the transmitter is whichever side reports isOutput. A
 * CHANGE decision drops the old transmitter address and re-points the receivers of already
 * addressed links. On removal, transmittersWithRemovedAddress records which transmitter/address
 * pairs this batch has already handled. When the two channels use different media, translations
 * link an extended address to a plain one.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.groupaddress.model.TransmitterGroupAddresses;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.link.model.LinkState;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.services.link.AddressModificationType;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.link.AddressModificationManager;
import com.welvera.txa100.easy.link.GroupAddressOptimizer;
import com.welvera.txa100.easy.link.LinkAddressingWorker;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkAddressingWorkerImpl implements LinkAddressingWorker {

    Logger logger = LoggerFactory.getLogger(getClass());

    private GroupAddressOptimizer groupAddressOptimizer;

    private LinkSessionManager linkRequestManagerFactory;

    private LinkUtils linkUtils;

    private ChannelUtils channelUtils;

    private AddressModificationManager addressModificationManager;

    /**
     * Keyed by transmitter datapoint id; each value lists the address pairs already cleared during
     * the current removeLinks call. It is emptied at the start of every removeLinks, so
     * deduplication never spans batches.
     */
    private Map<Long, Collection<TransmitterGroupAddresses>> transmittersWithRemovedAddress;

    public LinkAddressingWorkerImpl(GroupAddressOptimizer groupAddressOptimizer,
            LinkSessionManager linkRequestManagerFactory, LinkUtils linkUtils, ChannelUtils channelUtils,
            AddressModificationManager addressModificationManager) {
        this.groupAddressOptimizer = groupAddressOptimizer;
        this.linkRequestManagerFactory = linkRequestManagerFactory;
        this.linkUtils = linkUtils;
        this.channelUtils = channelUtils;
        this.addressModificationManager = addressModificationManager;
        transmittersWithRemovedAddress = new ConcurrentHashMap<Long, Collection<TransmitterGroupAddresses>>();

    }

    @Override
    public void createLinks(Collection<Link> links) {
        // A null or empty batch returns at once and leaves the optimizer cache untouched.
        if (!CollectionUtils.isNullOrEmpty(links)) {
            // Cleared once before the loop rather than per link, so every link in the batch is
            // addressed against the same optimizer state as it builds up.
            groupAddressOptimizer.clearCache();
            int linkCount = 0;
            for (Link newLink : links) {
                // Pre-increment makes the progress read 1/N through N/N.
                logger.debug("addressing the link {}/{}", ++linkCount, links.size());
                createGroupAddressesForLink(newLink, links);
            }
        }
    }

    /**
     * Validates the link, marks it ADDRESSING and resolves both datapoints. It then picks the
     * transmitter: the input-side datapoint if it is an output, otherwise the output-side one. If
     * neither is an output, only an error is logged. AddressingException is logged rather than
     * thrown, so one failing link does not stop the batch. This method sets no state after
     * ADDRESSING.
     */
    private void createGroupAddressesForLink(Link link, Collection<Link> allNewLinks) {
        // Invalid links are rejected before any state change, so their state is left as it was.
        if (linkUtils.isInvalidLink(link)) {
            logger.error("invalid link {} in parameter, lnk is not created", link.getId());
            return;
        }
        try {
            link.setState(LinkState.ADDRESSING);
            Channel inputChannel = linkUtils.getInputChannel(link);
            DataPoint inputChannelDatapoint = inputChannel.getDataPoint(link.getInputDatapointId());
            Channel outputChannel = linkUtils.getOutputChannel(link);
            DataPoint outputChannelDatapoint = outputChannel.getDataPoint(link.getOutputDatapointId());
            // The input side is tested first, so when both datapoints are outputs the input
            // channel's datapoint becomes the transmitter.
            if (inputChannelDatapoint.isOutput()) {
                createLink(inputChannel, inputChannelDatapoint, outputChannel, outputChannelDatapoint, allNewLinks);
            } else if (outputChannelDatapoint.isOutput()) {
                createLink(outputChannel, outputChannelDatapoint, inputChannel, inputChannelDatapoint, allNewLinks);
            } else {
                logger.error("no output datapoint for link {}", link.getId());
            }

        } catch (AddressingException e) {
            logger.error("an error occured while trying to address the link {}", link.getId(), e);
        }
    }

    /**
     * Collects the batch links of the transmitter datapoint and the subset already addressed. It
     * asks the optimizer which current address could be reused and lets the modification manager
     * classify the creation. On CHANGE the old address is removed before the new transmitter and
     * receiver addresses are computed and added. The receivers of the earlier addressed links are
     * then moved to the new transmitter address.
     */
    private void createLink(Channel transmitterChannel, DataPoint transmitterDatapoint, Channel receiverChannel,
            DataPoint receiverDatapoint, Collection<Link> allNewLinks) throws AddressingException {
        Collection<Link> newLinksOfDatapoint = linkUtils.getAllLinksOfDatapoint(allNewLinks,
                transmitterDatapoint.getId());
        Collection<Link> oldLinksOfTransmitter = linkUtils.getAddressedLinks(newLinksOfDatapoint);
        GroupAddress addressToOptimize = groupAddressOptimizer.getAddressToOptimize(transmitterChannel,
                transmitterDatapoint, receiverChannel,
                linkRequestManagerFactory.getLinkRequestManager().getUniqueAddress(transmitterDatapoint.getId()));
        AddressModificationType addressModificationType = addressModificationManager.getAddressModificationOnCreation(
                transmitterChannel, newLinksOfDatapoint, transmitterDatapoint, addressToOptimize, allNewLinks);
        if (addressModificationType == AddressModificationType.CHANGE) {
            removeAddressToOptimize(transmitterChannel, transmitterDatapoint, addressToOptimize, receiverChannel);
        }
        // Receiver ids come from every batch link of this transmitter, not only the current one,
        // and feed both the transmitter and receiver address choices.
        Set<Long> newReceiverIds = linkUtils.getLinkedDatapointIds(newLinksOfDatapoint, transmitterDatapoint.getId());
        GroupAddress transmitterAddress = groupAddressOptimizer.getTransmitterAddress(transmitterChannel,
                transmitterDatapoint, newReceiverIds);
        GroupAddress receiverAddress = groupAddressOptimizer.getReceiverAddress(transmitterDatapoint, transmitterAddress,
                receiverChannel, receiverDatapoint, newReceiverIds);

        addOptimizedAddresses(transmitterChannel, transmitterDatapoint, transmitterAddress, receiverChannel,
                receiverDatapoint, receiverAddress);
        // Must run after addOptimizedAddresses so the new transmitter address already exists when
        // receivers are re-pointed to it.
        if (addressModificationType == AddressModificationType.CHANGE) {
            updateReceiversAddress(transmitterDatapoint, transmitterAddress, newReceiverIds, oldLinksOfTransmitter,
                    addressToOptimize);
        }
    }

    /**
     * The transmitter address is added first, then the receiver's. A translation is considered
     * only when the channels use different media.
     */
    private void addOptimizedAddresses(Channel transmitterChannel, DataPoint transmitterDatapoint,
            GroupAddress transmitterAddress, Channel receiverChannel, DataPoint receiverDatapoint,
            GroupAddress receiverAddress) throws AddressingException {
        linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(transmitterChannel,
                transmitterDatapoint, transmitterAddress);
        linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(receiverChannel, receiverDatapoint,
                receiverAddress);
        if (!channelUtils.isSameMedia(receiverChannel, transmitterChannel)) {
            addTranslationWhenNecessary(transmitterChannel, transmitterAddress, receiverChannel, receiverAddress);
        }
    }

    /**
     * An RF channel linked across media loses the translation held on its own product. A TP
     * channel has the address removed from the datapoint. An RF channel on the same media, or any
     * other media type, gets no request.
     */
    private void removeAddressToOptimize(Channel channel, DataPoint datapoint, GroupAddress address,
            Channel linkedChannel) throws AddressingException {
        if (MediaType.RF.equals(channel.getMediaType()) && !channelUtils.isSameMedia(linkedChannel, channel)) {
            linkRequestManagerFactory.getLinkRequestManager().removeTranslation(datapoint.getId(),
                    channel.getProductId());
        } else if (MediaType.TP.equals(channel.getMediaType())) {
            linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(address, channel, datapoint);
        }
    }

    /**
     * RECYCLE and KEEP_UNUSED only release the address inside the optimizer and send no bus
     * request. REMOVE and CHANGE send a removal only for TP channels or input datapoints, so an RF
     * output keeps its address. Any other type is just logged.
     */
    private void clearAddressIfNecessary(Channel channel, DataPoint datapoint, GroupAddress datapointAddress,
            AddressModificationType addressModificationType) throws AddressingException {
        switch (addressModificationType) {
        case RECYCLE:
        case KEEP_UNUSED:
            groupAddressOptimizer.removeAddress(datapointAddress);
            break;
        case REMOVE:
        case CHANGE:
            if (MediaType.TP.equals(channel.getMediaType()) || datapoint.isInput()) {
                linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(datapointAddress, channel,
                        datapoint);
            }
            break;
        default:
            logger.debug("address is not cleared");
        }
    }

    /**
     * Returns early when there is no new transmitter address or no link to update. Whether the old
     * address is still used is read once before the loop, so every receiver gets the same
     * decision. Each receiver gets a freshly computed address plus any needed translation. The old
     * address and its translation are removed only when unused, and the optimizer releases the old
     * address once, after the loop.
     */
    private void updateReceiversAddress(DataPoint transmitterDatapoint, GroupAddress transmitterAddress,
            Set<Long> receiverIds, Collection<Link> transmitterLinks, GroupAddress oldAddress)
            throws AddressingException {
        if (transmitterAddress == null || CollectionUtils.isNullOrEmpty(transmitterLinks)) {
            return;
        }
        boolean isOldAddressStillUsed = linkRequestManagerFactory.getLinkRequestManager()
                .isAddressStillUsed(oldAddress);
        for (Link existingLink : transmitterLinks) {
            Channel transmitterChannel = linkUtils.getChannelOfDatapoint(existingLink, transmitterDatapoint);
            Channel receiverChannel = linkUtils.getLinkedChannel(existingLink, transmitterDatapoint);
            DataPoint receiverDatapoint = linkUtils.getLinkedDatapoint(existingLink, transmitterDatapoint);
            GroupAddress receiverAddress = groupAddressOptimizer.getReceiverAddress(transmitterDatapoint,
                    transmitterAddress, receiverChannel, receiverDatapoint, receiverIds);
            if (!isOldAddressStillUsed) {
                linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(oldAddress,
                        receiverChannel, receiverDatapoint);
                linkRequestManagerFactory.getLinkRequestManager().removeTranslation(oldAddress,
                        getRfProductId(transmitterChannel, receiverChannel));
            }
            linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(receiverChannel, receiverDatapoint,
                    receiverAddress);
            addTranslationWhenNecessary(transmitterChannel, transmitterAddress, receiverChannel, receiverAddress);
        }
        if (!isOldAddressStillUsed) {
            groupAddressOptimizer.removeAddress(oldAddress);
        }
    }

    /**
     * A translation is added only when exactly one side is an ExtendedGroupAddress. It maps that
     * extended address to the plain one on the product of the channel owning the extended side.
     * Example: extended transmitter and plain receiver give addTranslation(transmitterAddress,
     * receiverAddress, transmitter product). A null address fails instanceof and counts as plain.
     */
    private void addTranslationWhenNecessary(Channel channel, GroupAddress address, Channel linkedChannel,
            GroupAddress linkedAddress) throws AddressingException {
        if (address instanceof ExtendedGroupAddress && !(linkedAddress instanceof ExtendedGroupAddress)) {
            linkRequestManagerFactory.getLinkRequestManager().addTranslation((ExtendedGroupAddress) address,
                    linkedAddress, channel.getProductId());
        } else if (!(address instanceof ExtendedGroupAddress) && (linkedAddress instanceof ExtendedGroupAddress)) {
            linkRequestManagerFactory.getLinkRequestManager().addTranslation((ExtendedGroupAddress) linkedAddress,
                    address, linkedChannel.getProductId());
        }
    }

    @Override
    public void removeLinks(Collection<Link> removedLinks) {
        // Both the cache and the removed-address memo are reset, so duplicate detection covers
        // only this batch.
        groupAddressOptimizer.clearCache();
        transmittersWithRemovedAddress.clear();
        int linkCount = 0;
        for (Link link : removedLinks) {
            logger.debug("removing the link {}/{}", ++linkCount, removedLinks.size());
            removeLink(link, removedLinks);
        }
    }

    /**
     * Invalid links are set to ERROR. Otherwise each side whose channel resolves is cleared, input
     * side first. A null channel skips only that side. Any AddressingException marks the link
     * ERROR and also skips the output side if it came from the input side.
     */
    private void removeLink(Link link, Collection<Link> removedLinks) {
        logger.debug("Deletion of the link - create and send the requests on bus " + link.getId());
        if (linkUtils.isInvalidLink(link)) {
            link.setState(LinkState.ERROR);
            logger.error("invalid link in parameter {}, link can not be removed", link.getId());
            return;
        }
        try {
            Channel inputChannel = linkUtils.getInputChannel(link);
            Channel outputChannel = linkUtils.getOutputChannel(link);
            if (inputChannel != null) {
                DataPoint datapoint = inputChannel.getDataPoint(link.getInputDatapointId());
                GroupAddress address = link.getInputGroupAddress();
                // Each side is handled with the opposite side's channel as its linked channel,
                // which drives same-media checks and RF product lookup.
                removeAddressOnChannel(removedLinks, inputChannel, outputChannel, datapoint, address);
            }
            if (outputChannel != null) {
                DataPoint datapoint = outputChannel.getDataPoint(link.getOutputDatapointId());
                GroupAddress address = link.getOutputGroupAddress();
                removeAddressOnChannel(removedLinks, outputChannel, inputChannel, datapoint, address);
            }
            link.setState(LinkState.OK);
        } catch (AddressingException e) {
            link.setState(LinkState.ERROR);
            logger.error("an error occured while trying to do remove address from link {}", link.getId(), e);
        }
    }

    /**
     * Order matters: skip pairs already handled in this batch, classify the removal, clear the
     * address, drop the translation if the manager asks, and finally on CHANGE give the remaining
     * receivers a new transmitter address.
     */
    private void removeAddressOnChannel(Collection<Link> removedLinks, Channel channel, Channel linkedChannel,
            DataPoint datapoint, GroupAddress address) throws AddressingException {
        if (isAddressAlreadyRemoved(channel, datapoint, linkedChannel, address)) {
            return;
        }
        GroupAddress addressToOptimize = groupAddressOptimizer.getAddressToOptimize(channel, datapoint, linkedChannel,
                address);
        AddressModificationType addressModificationType = addressModificationManager.getAddressModificationTypeOnRemoval(
                channel, removedLinks, datapoint, addressToOptimize);
        clearAddressIfNecessary(channel, datapoint, address, addressModificationType);
        if (addressModificationManager.translationShouldBeRemoved(channel, datapoint, address, linkedChannel,
                addressModificationType, removedLinks)) {
            linkRequestManagerFactory.getLinkRequestManager().removeTranslation(address,
                    getRfProductId(channel, linkedChannel));
        }
        changeTransmitterAddressWhenNecessary(removedLinks, channel, datapoint, address, addressModificationType);
    }

    /**
     * Returns the channel's product when the channel is RF, otherwise the linked channel's. When
     * neither is RF the linked channel's product is returned.
     */
    private Long getRfProductId(Channel channel, Channel linkedChannel) {
        return MediaType.RF.equals(channel.getMediaType()) ? channel.getProductId() : linkedChannel.getProductId();
    }

    /**
     * Only CHANGE acts. It finds links outside the removed batch that still use the old
     * transmitter address, computes a new transmitter address for their receivers and assigns it.
     * It then re-points those receivers, passing the old address as the one to drop.
     */
    private void changeTransmitterAddressWhenNecessary(Collection<Link> removedLinks, Channel transmitterChannel,
            DataPoint transmitterDatapoint, GroupAddress transmitterAddress,
            AddressModificationType linkModificationState) throws AddressingException {
        if (linkModificationState == AddressModificationType.CHANGE) {
            Collection<Link> remainingLinksWithAddress = linkUtils.getRemainingLinksOfTransmitterWithAddress(
                    transmitterDatapoint, transmitterAddress, removedLinks);
            Set<Long> receiversIds = linkUtils.getLinkedDatapointIds(remainingLinksWithAddress,
                    transmitterDatapoint.getId());
            GroupAddress newTransmitterAddress = groupAddressOptimizer.getTransmitterAddress(transmitterChannel,
                    transmitterDatapoint, receiversIds);
            linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(transmitterChannel,
                    transmitterDatapoint, newTransmitterAddress);
            updateReceiversAddress(transmitterDatapoint, newTransmitterAddress, receiversIds,
                    remainingLinksWithAddress, transmitterAddress);
        }
    }

    /**
     * A null datapoint counts as already removed. Only output datapoints are tracked, so inputs
     * always return false. The first sighting of a pair records it and returns false, and later
     * ones return true. Example: two removed links share transmitter 7 and address A; the first
     * call stores (7, A) and proceeds, the second returns true, so A is cleared once.
     */
    private boolean isAddressAlreadyRemoved(Channel channel, DataPoint transmitter, Channel linkedChannel,
            GroupAddress address) {
        if (transmitter == null) {
            return true;
        }
        if (transmitter.isOutput()) {
            TransmitterGroupAddresses transmitterAddress = getTransmitterAddress(address, channel, linkedChannel);
            if (transmittersWithRemovedAddress.containsKey(transmitter.getId())) {
                // Matching relies on contains, that is on the equals of TransmitterGroupAddresses.
                if (transmittersWithRemovedAddress.get(transmitter.getId()).contains(transmitterAddress)) {
                    return true;
                } else {
                    transmittersWithRemovedAddress.get(transmitter.getId()).add(transmitterAddress);
                }
            } else {
                transmittersWithRemovedAddress.put(transmitter.getId(),
                        new ArrayList<TransmitterGroupAddresses>(Arrays.asList(transmitterAddress)));
            }
        }
        return false;
    }

    /**
     * On the same media the address alone is wrapped. Across media the first known translation is
     * fetched and the pair is ordered plain first and extended second. When the given address is
     * plain, the translation is cast to extended.
     */
    private TransmitterGroupAddresses getTransmitterAddress(GroupAddress address, Channel channel, Channel linkedChannel) {
        if (channelUtils.isSameMedia(linkedChannel, channel)) {
            return new TransmitterGroupAddresses(address);
        } else {
            GroupAddress translation = linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(address);
            if (address instanceof ExtendedGroupAddress) {
                return new TransmitterGroupAddresses(translation, (ExtendedGroupAddress) address);
            } else {
                return new TransmitterGroupAddresses(address, (ExtendedGroupAddress) translation);
            }
        }
    }
}

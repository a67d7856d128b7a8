/*
 * Keeps RF-to-RF links supervised through an extra RF address. It translates a transmitter's group
 * address to its first TP translation and pairs that value with the KNX coupler's serial number.
 * The resulting address is added to, or removed from, the receiving RF datapoints, and a
 * translation from it to the TP address is registered or dropped for a product. One pair of entry
 * points works from a channel and a transmitter datapoint by scanning that transmitter's remaining
 * links. The other pair works from link collections, resolving each link into an RfRfDomoveaLink
 * holder. Every public method is synchronized on the instance, so these updates to the link
 * request manager do not interleave.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.model.MediaType;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.link.DomoveaAddressingWorker;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DomoveaAddressingWorker.class)    
public class DomoveaAddressingWorkerImpl implements DomoveaAddressingWorker {

    /**
     * Used only to report a qualifying link whose input address has no translation.
     */
    Logger logger = LoggerFactory.getLogger(getClass());


    
    /**
     * Supplies the serial number for the RF address, through getCouplerSn() in the per-channel
     * path and getCoupler().getSerialNumber() in the per-link path.
     */
    @Reference
    private KnxCouplerDAO knxCouplerDAO;
    
    /**
     * Each use fetches the manager again through getLinkRequestManager() rather than keeping it.
     */
    @Reference
    private LinkSessionManager linkRequestManagerFactory;
    
    @Reference
    protected LinkUtils linkUtils;
 
    @Reference
    private ChannelDAO channelDao;

    @Reference
    private GroupLinkDAO linkDao;
    
    /**
     * Removal counterpart of the channel-based add; it passes isAdded as false.
     */
    @Override
    public synchronized void removeRfRfLinksSupervision(final Channel rfChannel, final DataPoint rfTransmitter)
            throws AddressingException {
        addOrRemoveRfDomovea(rfChannel, rfTransmitter, false);
    }

    private void addOrRemoveRfDomovea(final Channel rfChannel, final DataPoint rfTransmitter, final boolean isAdded)
            throws AddressingException {
        // All four conditions must hold, otherwise the call does nothing and reports nothing. Only
        // the first address from the transmitter's address set is used, in the set's iteration
        // order.
        if (rfChannel.isInput() //
                && MediaType.RF.equals(rfChannel.getMediaType())//
                && rfTransmitter.isOutput() //
                && !CollectionUtils.isNullOrEmpty(rfTransmitter.getAddressSet())) {
            final GroupAddress transmitterAddress = rfTransmitter.getAddressSet().iterator().next();
            // A null translation stops the whole operation, so neither datapoints nor translations
            // change.
            GroupAddress domoveaTpAddress = linkRequestManagerFactory.getLinkRequestManager()
                    .getFirstTranslation(transmitterAddress);

            // transmitter address has no translation -> stop
            if (domoveaTpAddress != null) {
                // The RF address keeps the translated TP address value and adds the coupler serial
                // number.
                final ExtendedGroupAddress rfDomoveaAddress = new ExtendedGroupAddress(domoveaTpAddress.getAddress(),
                        knxCouplerDAO.getCouplerSn());

                // The translation is added or removed only if the scan found at least one
                // remaining link to an RF channel. The datapoint addresses are changed during that
                // same scan.
                if (addOrRemoveDomoveaAddresses(rfTransmitter, transmitterAddress, rfDomoveaAddress, isAdded)) {
                    addOrRemoveRfDomoveaTranslation(rfChannel, isAdded, domoveaTpAddress, rfDomoveaAddress);
                }
            }
        }
    }

    /**
     * Adding registers the RF address against the TP address for the product. Removal needs only
     * the RF address and the product id.
     */
    private void addOrRemoveRfDomoveaTranslation(final Channel rfChannel, final boolean isAdded,
            GroupAddress domoveaTpAddress, final ExtendedGroupAddress rfDomoveaAddress) throws AddressingException {
        if (isAdded) {
            linkRequestManagerFactory.getLinkRequestManager().addTranslation(rfDomoveaAddress, domoveaTpAddress,
                    rfChannel.getProductId());
        } else {
            linkRequestManagerFactory.getLinkRequestManager().removeTranslation(rfDomoveaAddress,
                    rfChannel.getProductId());
        }
    }

    /**
     * Scans the transmitter's remaining links for the given address, with null as the third
     * argument. Links to non-RF channels are skipped and do not count towards the result.
     */
    private boolean addOrRemoveDomoveaAddresses(final DataPoint rfTransmitter, final GroupAddress transmitterAddress,
            final ExtendedGroupAddress rfDomoveaAddress, final boolean isAdded) throws AddressingException {
        boolean hasRfRfLinks = false;
        Collection<Link> links = linkUtils.getRemainingLinksOfTransmitterWithAddress(rfTransmitter,
                transmitterAddress, null);
        for (Link link : links) {
            Channel linkedChannel = linkUtils.getLinkedChannel(link, rfTransmitter);
            if (MediaType.RF.equals(linkedChannel.getMediaType())) {
                hasRfRfLinks = true;
                DataPoint linkedDatapoint = linkUtils.getLinkedDatapoint(link, rfTransmitter);
                // Adding and removing the address take their arguments in different orders on the
                // manager.
                if (isAdded) {
                    linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(linkedChannel,
                            linkedDatapoint, rfDomoveaAddress);
                } else {
                    linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(rfDomoveaAddress,
                            linkedChannel, linkedDatapoint);
                }
            }
        }
        return hasRfRfLinks;
    }
    
    /**
     * Entry point for adding, taking a channel and a transmitter datapoint.
     */
    @Override
    public synchronized void addRfRfLinksSupervision(final Channel rfChannel, final DataPoint rfTransmitter)
            throws AddressingException {
        addOrRemoveRfDomovea(rfChannel, rfTransmitter, true);
    }
    
    /**
     * For each qualifying link, the RF address goes onto the receiver's datapoint. The translation
     * is then registered for the product of the link's input (transmitter) channel. Non-qualifying
     * links are skipped.
     */
    @Override
    public synchronized void addRfRfLinksSupervision(final Collection<Link> links) throws AddressingException {
        // A null or empty collection is a no-op.
        if (!CollectionUtils.isNullOrEmpty(links)) {
            for (Link link : links) {
                RfRfDomoveaLink rfRfDomoveaLink = getRfRfDomoveaLink(link);
                if (rfRfDomoveaLink != null) {
                    linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(
                            rfRfDomoveaLink.outputChannel, rfRfDomoveaLink.outputDatapoint,
                            rfRfDomoveaLink.rfDomoveaAddress);

                    linkRequestManagerFactory.getLinkRequestManager().addTranslation(rfRfDomoveaLink.rfDomoveaAddress,
                            rfRfDomoveaLink.tpDomoveaAddress, rfRfDomoveaLink.inputChannel.getProductId());
                }
            }
        }

    }
    
    /**
     * The receiver's RF address is always removed for a qualifying link. The translation is
     * dropped only when no other RF receiver still depends on it.
     */
    @Override
    public synchronized void removeRfRfLinksSupervision(final Collection<Link> removedLinks) throws AddressingException {
        if (!CollectionUtils.isNullOrEmpty(removedLinks)) {
            for (Link removedLink : removedLinks) {
                RfRfDomoveaLink rfRfDomoveaLink = getRfRfDomoveaLink(removedLink);
                if (rfRfDomoveaLink != null) {
                    linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(
                            rfRfDomoveaLink.rfDomoveaAddress, rfRfDomoveaLink.outputChannel,
                            rfRfDomoveaLink.outputDatapoint);

                    // For example, if a transmitter datapoint has links A and B to RF receivers
                    // and only A is removed, B remains and the translation stays. If both are
                    // removed in one call, neither remains and the translation is removed.
                    if (!hasStillRfRfLinks(removedLinks, removedLink)) {
                        linkRequestManagerFactory.getLinkRequestManager().removeTranslation(
                                rfRfDomoveaLink.rfDomoveaAddress, rfRfDomoveaLink.inputChannel.getProductId());
                    }
                }
            }

        }
    }

    /**
     * A link qualifies when its input channel is RF and exportable, its input datapoint is a
     * supervisable output, and its output channel is RF. The method returns null when the link
     * does not qualify or has no translation.
     */
    private RfRfDomoveaLink getRfRfDomoveaLink(final Link link) throws AddressingException {
        RfRfDomoveaLink rfDomoveaLink = null;
        Channel inputChannel = channelDao.getChannel(link.getInputChannelId());
        DataPoint inputDatapoint = channelDao.getDatapointById(link.getInputDatapointId());
        Channel outputChannel = channelDao.getChannel(link.getOutputChannelId());
        if (isRfDomoveaChannel(inputChannel) && inputDatapoint.isOutput() && inputDatapoint.isSupervisable()
                && MediaType.RF.equals(outputChannel.getMediaType())) {
            // The output datapoint is loaded only after the link qualifies.
            DataPoint outputDatapoint = channelDao.getDatapointById(link.getOutputDatapointId());

            // Taken from the link itself, or else from the addresses registered for the input
            // datapoint.
            ExtendedGroupAddress inputAddress = getInputAddress(link);
            GroupAddress tpDomoveaAddress = linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(
                    inputAddress);

            if (tpDomoveaAddress != null) {
                ExtendedGroupAddress rfDomoveaAddress = new ExtendedGroupAddress(tpDomoveaAddress.getAddress(),
                        knxCouplerDAO.getCoupler().getSerialNumber());

                return new RfRfDomoveaLink(inputChannel, outputChannel, outputDatapoint, tpDomoveaAddress,
                        rfDomoveaAddress);
            } else {
                // The link is skipped and null is returned.
                logger.error("no translation to tp domovea address for an exported Rf channel");
            }

        }
        return rfDomoveaLink;
    }

    /**
     * Without a group address on the link, the first address registered for the input datapoint is
     * used. This requires at least one registered address, and the cast requires it to be an
     * ExtendedGroupAddress.
     */
    private ExtendedGroupAddress getInputAddress(final Link link) {
        ExtendedGroupAddress inputAddress = null;
        if (link.getInputGroupAddress() == null) {
            inputAddress = (ExtendedGroupAddress) linkRequestManagerFactory.getLinkRequestManager()
                    .getAddresses(link.getInputDatapointId()).iterator().next();
        } else {
            inputAddress = (ExtendedGroupAddress) link.getInputGroupAddress();
        }
        return inputAddress;
    }
    
    /**
     * Takes the datapoint's current links, drops those in the batch being removed (matched by Link
     * equality), and stops at the first remaining link whose receiving channel is RF.
     */
    private boolean hasStillRfRfLinks(final Collection<Link> links, final Link link) {
        boolean hasRfRfLinks = false;
        Collection<Link> remainingLinksOfDatapoint = linkUtils.getLinksOfDatapoint(link
                .getInputDatapointId());
        remainingLinksOfDatapoint.removeAll(links);
        for (Link remainingLink : remainingLinksOfDatapoint) {
            Channel receiver = channelDao.getChannel(remainingLink.getOutputChannelId());
            if (MediaType.RF.equals(receiver.getMediaType())) {
                hasRfRfLinks = true;
                break;
            }
        }
        return hasRfRfLinks;
    }
    
    /**
     * Null-safe: the channel must be both RF and exportable.
     */
    private boolean isRfDomoveaChannel(final Channel rfTransmitterChannel) {
        return rfTransmitterChannel != null && MediaType.RF.equals(rfTransmitterChannel.getMediaType())
                && rfTransmitterChannel.isExportable();
    }
    
    /**
     * Declarative Services bind method; it replaces the held reference.
     */
    protected void bindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
        this.knxCouplerDAO = knxCouplerDAO;
    }
    
    /**
     * Clears the field only when the departing instance is the one held; the unbind methods below
     * follow the same rule.
     */
    protected void unbindKnxCouplerDAO(KnxCouplerDAO dao) {
        if(knxCouplerDAO==dao){
            knxCouplerDAO=null;
        }
    }

    protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
        if(linkRequestManagerFactory==manager){
            this.linkRequestManagerFactory = null;
        }
    }

    protected void bindLinkUtils(LinkUtils linkUtils) {
        this.linkUtils = linkUtils;
    }

    protected void unbindLinkUtils(LinkUtils utils) {
        if(linkUtils==utils){
            this.linkUtils = null;
        }
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO dao) {
        if(channelDao==dao){
            this.channelDao = null;
        }
    }

    protected void bindLinkDao(GroupLinkDAO linkDao) {
        this.linkDao = linkDao;
    }

    protected void unbindLinkDao(GroupLinkDAO dao) {
        if(linkDao==dao){
            this.linkDao = null;
        }
    }

    /**
     * Immutable holder for the pieces resolved from one qualifying link. tpDomoveaAddress is the
     * translation target for rfDomoveaAddress, and inputChannel supplies the product id for the
     * translation.
     */
    private class RfRfDomoveaLink {
        private final Channel inputChannel;
        private final Channel outputChannel;
        private final DataPoint outputDatapoint;
        private final GroupAddress tpDomoveaAddress;
        private final ExtendedGroupAddress rfDomoveaAddress;

        private RfRfDomoveaLink(final Channel inputChannel, final Channel outputChannel,
                final DataPoint outputDatapoint, final GroupAddress tpDomoveaAddress,
                final ExtendedGroupAddress rfDomoveaAddress) {
            this.inputChannel = inputChannel;
            this.outputChannel = outputChannel;
            this.outputDatapoint = outputDatapoint;
            this.tpDomoveaAddress = tpDomoveaAddress;
            this.rfDomoveaAddress = rfDomoveaAddress;

        }
    }
    
}

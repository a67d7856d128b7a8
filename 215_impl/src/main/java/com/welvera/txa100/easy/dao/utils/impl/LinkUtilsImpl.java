/*
 * Answers questions about group links: which links touch a datapoint, which carry a given group
 * address or the OK state, which channel or datapoint sits at the other end of a link, and whether
 * both ends use the same medium. Stored links come from the link DAO and are narrowed with
 * ResourceFilterLink filters built by FilterFactory, while link ends are resolved to Channel and
 * DataPoint objects through the channel DAO. Several public methods build on each other:
 * getLinksOfDatapoint(Long) feeds the address and union queries, and getLinkedDatapointIds relies
 * on the filtered list plus the private side helpers. Each method that reaches a DAO or
 * ChannelUtils needs that service bound first.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.link.model.LinkState;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.easy.services.link.filtering.ResourceFilterLink;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * {@link LinkUtils} implementations
 *
 */
@Component
@Service(LinkUtils.class)
public class LinkUtilsImpl implements LinkUtils {

    /**
     * Set by the component runtime through bindChannelDao and cleared by unbindChannelDao; used to
     * turn link channel ids into Channel objects.
     */
    @Reference
    private ChannelDAO channelDao ;

    @Reference
    private GroupLinkDAO linkDao ;

    @Reference
    private ChannelUtils channelUtils ;

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Link> getLinksOfDatapoint(Collection<Link> links, Long datapointId) {
        // A null or empty input, or a null id, gives a new empty list instead of running the
        // filter.
        if(CollectionUtils.isNullOrEmpty(links) || datapointId == null) {
            return new ArrayList<Link>() ;
        }
        ResourceFilterLink resourceLinkFilter = new ResourceFilterLink() ;
        return resourceLinkFilter.filter(links,
                FilterFactory.getFilter(LinkConstants.DATAPOINT_ID.getValue(), datapointId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Link> getAddressedLinks(Collection<Link> links) {
        if(CollectionUtils.isNullOrEmpty(links)) {
            return new ArrayList<Link>();
        }
        ResourceFilterLink resourceLinkFilter = new ResourceFilterLink() ;
        // Keeps only links whose state is LinkState.OK; the result is copied into a new ArrayList
        // so callers get a list they own.
        Collection<Link> linksOk = resourceLinkFilter.filter(links,
                FilterFactory.getFilter(LinkConstants.LINK_STATE.getValue(), LinkState.OK));

        return new ArrayList<Link>(linksOk);
    }

    /**
     * Collects the output datapoint id of each link; the set drops repeats, so two links to the
     * same output datapoint add one id. A link with no output entries aborts the whole call with
     * an AddressingException.
     */
    private Set<Long> getOutputChannelDatapointIdsFromLinks(Collection<Link> links)
            throws AddressingException {
        Set<Long> ids = new HashSet<>() ;

        if(CollectionUtils.isNullOrEmpty(links)) {
            return ids ;
        }

        for (Link link : links) {
            //Assume that one link contains only 1 channel datapoints for output
            if(CollectionUtils.isNullOrEmpty(link.getOutputsChannelDatapoint().values())) {
                throw new AddressingException("no output channel datapoint in link", AddressingExceptionCode.UNKNOWN_ERROR);
            }
            ids.add(link.getOutputDatapointId());
        }
        return ids ;
    }

    /**
     * Mirror of the output helper, reading the input datapoint id of each link and failing the
     * same way when a link has no input entries.
     */
    private Set<Long> getInputChannelDatapointIdsFromLinks(Collection<Link> links)
            throws AddressingException {
        Set<Long> ids = new HashSet<>() ;

        if(CollectionUtils.isNullOrEmpty(links)) {
            return ids ;
        }

        for (Link link : links) {
            //Assume that one link contains only 1 channel datapoints for input
            if(CollectionUtils.isNullOrEmpty(link.getInputsChannelDatapoint().values())) {
                throw new AddressingException("no output channel datapoint in link", AddressingExceptionCode.UNKNOWN_ERROR);
            }
            ids.add(link.getInputDatapointId());
        }

        return ids ;
    }

    @Override
    public Channel getOutputChannel(Link link) {
        return channelDao.getChannel(link.getOutputChannelId()) ;
    }

    @Override
    public Channel getInputChannel(Link link) {
        return channelDao.getChannel(link.getInputChannelId()) ;
    }

    @Override
    public boolean isNotSameMedia(Link link) {
        if(link == null) {
            return false;
        }
        // Exclusive-or on the address type: true when exactly one end holds an
        // ExtendedGroupAddress. An extended input with a plain output gives true, and two extended
        // ends give false; a null address is not an instance, so it counts as non-extended.
        return ((link.getInputGroupAddress() instanceof ExtendedGroupAddress) &&
                (!(link.getOutputGroupAddress() instanceof ExtendedGroupAddress))) ||
               ((!(link.getInputGroupAddress() instanceof ExtendedGroupAddress)) &&
                (link.getOutputGroupAddress() instanceof ExtendedGroupAddress));
    }
    
    @Override
    public Collection<Link> getRemainingLinksWithAddress(GroupAddress groupAddress, Collection<Link> linksToRemove) {
        ResourceFilterLink linkfilter = new ResourceFilterLink();
        // Reads every stored link, not only the given ones, and keeps those carrying the given
        // group address.
        Collection<Link> linksWithGroupAddress = linkfilter.filter(linkDao.getAllLinks(), FilterFactory
                                                                .getFilter(LinkConstants.GROUP_ADDRESS.getValue(), groupAddress));
        // Copying into a HashSet merges links that are equal and lets removeAll subtract the given
        // links by Link equality.
        Collection<Link> remainingLinksWithAddress = new HashSet<>(linksWithGroupAddress);
        if(!CollectionUtils.isNullOrEmpty(linksToRemove)) {
            remainingLinksWithAddress.removeAll(linksToRemove);
        }
        return remainingLinksWithAddress;
    }
    
    @Override
    public boolean isInvalidLink(Link link) {
        boolean isInvalidLink = link == null ;
        if (isInvalidLink) {
            return true;
        }
        // Beyond null, a link is invalid when either its input or its output channel-datapoint map
        // is missing or empty; both checks are OR-ed into the same flag.
        isInvalidLink |= link.getInputsChannelDatapoint() == null || link.getInputsChannelDatapoint().isEmpty();
        isInvalidLink |= link.getOutputsChannelDatapoint() == null || link.getOutputsChannelDatapoint().isEmpty();
	return isInvalidLink;
    }
    
    @Override
    public Collection<Link> getRemainingLinksOfTransmitterWithAddress(DataPoint datapoint, GroupAddress address,
            Collection<Link> removedLinks) {
	// Get all links of datapoint and filter by address
	Collection<Link> remainingLinksWithAddress = getLinksOfDatapointWithAddress(datapoint, address);
	
	// Delete the removed link
	if(!CollectionUtils.isNullOrEmpty(remainingLinksWithAddress) && 
	        !CollectionUtils.isNullOrEmpty(removedLinks)) {
	    // removeAll changes the collection returned by the filter; the non-empty guards skip this
	    // when there is nothing to remove or nothing to remove from.
	    remainingLinksWithAddress.removeAll(removedLinks);
	}
	return remainingLinksWithAddress;
    }

    /**
     * get all the links of a datapoint with specific group address
     * 
     * @param datapoint
     * @param groupAddress
     * @return links with specified group address of datapoint
     */
    private Collection<Link> getLinksOfDatapointWithAddress(DataPoint datapoint,
            GroupAddress groupAddress) {
	Collection<Link> datapointLinksWithGroupAddress = null;
	// The datapoint must not be null, since its id is read directly; its links come from all
	// stored links.
	Collection<Link> datapointLinks = getLinksOfDatapoint(datapoint.getId());
	if (!CollectionUtils.isNullOrEmpty(datapointLinks)) {
	    ResourceFilterLink linkFilter = new ResourceFilterLink();
	    datapointLinksWithGroupAddress = linkFilter.filter(datapointLinks, FilterFactory.getFilter(
	            LinkConstants.GROUP_ADDRESS.getValue(), groupAddress));
	}
	// Returns a new empty list rather than null when the datapoint has no links, so callers can
	// call removeAll on the result.
	return datapointLinksWithGroupAddress == null ? new ArrayList<Link>()
	        : datapointLinksWithGroupAddress;
    }
    
    @Override
    public boolean areAllLinksBetweenSameMedia(Collection<Link> remainingLinksWithAddress) {
        // Expects a non-null collection; an empty one gives true. It stops at the first link whose
        // two resolved channels differ in medium according to ChannelUtils.
        for(Link link : remainingLinksWithAddress) {
            Channel inputChannel = getInputChannel(link);
            Channel outputChannel = getOutputChannel(link);
            if(!channelUtils.isSameMedia(inputChannel, outputChannel)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Collection<Link> getLinksOfDatapoint(Long datapointId) {
	return getLinksOfDatapoint(linkDao.getAllLinks(), datapointId);
    }

    @Override
    public Channel getLinkedChannel(Link link, DataPoint datapoint) {
        // Only the input channel id is checked for null; the datapoint id then decides which side
        // to return.
        if(link==null || datapoint == null || link.getInputChannelId() == null) {
            return null ;
        }

        Channel result = null;
        // If the datapoint is the link's input, the other end is the output channel; any other id,
        // including one not in the link, takes the input channel.
        if(link.getInputDatapointId().equals(datapoint.getId())) {
            result = getOutputChannel(link) ;
        } else {
            result = getInputChannel(link) ;
        }

        return result ;
    }

    @Override
    public Channel getChannelOfDatapoint(Link link, DataPoint datapoint) {
        if(link == null || datapoint == null || link.getInputChannelId() == null) {
            return null ;
        }

        Channel result = null;
        // Same side test as getLinkedChannel but returns the datapoint's own channel rather than
        // the far one.
        if(link.getInputDatapointId().equals(datapoint.getId())) {
            result = getInputChannel(link) ;
        } else {
            result = getOutputChannel(link) ;
        }

        return result ;
    }

    @Override
    public DataPoint getLinkedDatapoint(Link link, DataPoint datapoint) {        
        if(link==null || datapoint == null || link.getInputChannelId() == null) {
            return null ;
        }
        DataPoint linkedDatapoint = null ;
        // The far datapoint is looked up inside the far channel; a channel the DAO does not find
        // leaves the result null.
        if(link.getInputDatapointId().equals(datapoint.getId())) {
            Channel linkedChannel = channelDao.getChannel(link.getOutputChannelId()) ;
            if (linkedChannel != null) {
                linkedDatapoint = linkedChannel.getDataPoint(link.getOutputDatapointId()) ;
            }
        } else {
            Channel linkedChannel = channelDao.getChannel(link.getInputChannelId()) ;
            if (linkedChannel != null) {
                linkedDatapoint = linkedChannel.getDataPoint(link.getInputDatapointId()) ;
            }
        }
        return linkedDatapoint ;
    }

    public DataPoint getInputChannelDatapoint(Link link){
        // Resolves the input channel, then its datapoint by id; returns null when the channel is
        // not found.
        Channel inputChannel = channelDao.getChannel(link.getInputChannelId()) ;
        if(inputChannel != null) {
            return inputChannel.getDataPoint(link.getInputDatapointId());
        }
        return null ;
    }

    @Override
    public Collection<Link> getAllLinksOfDatapoint(Collection<Link> links, Long transmitterId) {
        // Union of the datapoint's stored links and its links in the given collection; the HashSet
        // keeps one copy of a link present in both.
        Collection<Link> allLinksOfDatapoint = new HashSet<Link>();
        allLinksOfDatapoint.addAll(getLinksOfDatapoint(transmitterId));
        allLinksOfDatapoint.addAll(getLinksOfDatapoint(links, transmitterId));
        return allLinksOfDatapoint;
    }

    @Override
    public Set<Long> getLinkedDatapointIds(Collection<Link> links, Long datapointId)
            throws AddressingException {
        Set<Long> linkedInputDatapointIds = new HashSet<Long>() ;

        Collection<Link> linksOfDatapoint = getLinksOfDatapoint(links, datapointId);
        if(CollectionUtils.isNullOrEmpty(linksOfDatapoint)) {
            return linkedInputDatapointIds;
        }

        // The side is read from the first matching link only, so all links of the datapoint are
        // treated as having it on that side. If datapoint 7 is the input of the first link, the
        // output datapoint ids of every link are returned.
        LinkConstants datapointChannelType = getDatapointChannelType(linksOfDatapoint.iterator().next(), datapointId);
        if(LinkConstants.INPUT_CHANNEL_DATAPOINT.equals(datapointChannelType)) {
            linkedInputDatapointIds = getOutputChannelDatapointIdsFromLinks(linksOfDatapoint);
        } else {
            linkedInputDatapointIds = getInputChannelDatapointIdsFromLinks(linksOfDatapoint);
        }
        return linkedInputDatapointIds;
    }

    private LinkConstants getDatapointChannelType(Link link, Long datapointId) {
        if(link != null && datapointId != null) {
            // Returns the input marker when the id equals the link's input datapoint and the
            // output marker otherwise; a null link or id gives null, which the caller handles like
            // the output case.
            return datapointId.equals(link.getInputDatapointId()) ?
                    LinkConstants.INPUT_CHANNEL_DATAPOINT : LinkConstants.OUTPUT_CHANNEL_DATAPOINT;
        }
        return null;
    }

    protected void bindChannelDao(final ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(final ChannelDAO dao) {
        // Clears the field only when the departing service is the bound one, so an unbind arriving
        // after a replacement was bound leaves the new instance in place.
        if (this.channelDao == dao) {
            this.channelDao = null;
        }
    }

    protected void bindLinkDao(final GroupLinkDAO linkDao) {
        this.linkDao = linkDao;
    }

    protected void unbindLinkDao(final GroupLinkDAO dao) {
        if (this.linkDao == dao) {
            this.linkDao = null;
        }
    }

    protected void bindChannelUtils(ChannelUtils channelUtils) {
        this.channelUtils = channelUtils;
    }

    protected void unbindChannelUtils(ChannelUtils utils) {
        if (this.channelUtils == utils) {
            this.channelUtils = null;
        }
    }
}

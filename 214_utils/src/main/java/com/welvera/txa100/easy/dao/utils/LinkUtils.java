/*
 * Declares queries over links. They filter a link collection by datapoint, by having an address,
 * or by group address and transmitter datapoint. They also resolve the channel or datapoint on
 * either side of a link and compare link media. Most methods take the link collection as an
 * argument.
 */
package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;

import java.util.Collection;
import java.util.Set;

public interface LinkUtils {
    Collection<Link> getLinksOfDatapoint(Collection<Link> links, Long datapointId);

    Collection<Link> getAddressedLinks(Collection<Link> links);

    Channel getOutputChannel(Link link);

    Channel getInputChannel(Link link);

    Collection<Link> getRemainingLinksWithAddress(GroupAddress groupAddress, Collection<Link> links);

    boolean isInvalidLink(Link link);

    Collection<Link> getRemainingLinksOfTransmitterWithAddress(DataPoint transmitterDatapoint, GroupAddress groupAddress, Collection<Link> links);

    boolean areAllLinksBetweenSameMedia(Collection<Link> link) ;

    /**
     * Unlike the overload above, this takes only a datapoint id and no link collection, so an
     * implementation must find the links itself.
     */
    Collection<Link> getLinksOfDatapoint(Long datapointId);

    Collection<Link> getAllLinksOfDatapoint(Collection<Link> links, Long datapointId);

    Channel getLinkedChannel(Link link, DataPoint datapoint);

    Channel getChannelOfDatapoint(Link link, DataPoint datapoint);

    DataPoint getLinkedDatapoint(Link link, DataPoint datapoint);

    /**
     * This is the only method here that declares AddressingException, so callers gathering linked
     * datapoint ids for a channel must handle it.
     */
    Set<Long> getLinkedDatapointIds(Collection<Link> linksWithAddress, Long channelId) throws AddressingException;

    boolean isNotSameMedia(Link link);

    DataPoint getInputChannelDatapoint(Link link);
}

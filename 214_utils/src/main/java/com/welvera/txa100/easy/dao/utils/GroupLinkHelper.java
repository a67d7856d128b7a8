/*
 * Declares how channels are turned into links and group links. Links can be fetched for channel
 * ids, optionally within an existing group link, or prepared without an address while naming
 * persisted links to replace. Group links are created from mapped channels. Each building step may
 * fail with GroupLinkException, which callers must handle.
 */
package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.model.SerialNumber;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface GroupLinkHelper {
    List<Link> getLinksOfChannels(final Collection<Long> channelIds) throws GroupLinkException;
    List<Link> getLinksOfChannels(final GroupLink groupLink, final Collection<Long> channelIds) throws GroupLinkException;
    List<Link> initLinksWithoutAddress(Collection<Long> channelIds, Collection<Long> persistenceLinksToReplace) throws GroupLinkException;
    void checkoutUserFunctions(Collection<MappableChannel> mappedChannels, Collection<GroupLink> groupLinks);
    Collection<GroupLink> createLinks(final Collection<MappableChannel> allChannels) throws GroupLinkException;
    /**
     * This overload of createLinks also takes a map from extended group addresses to group
     * addresses and a serial number, alongside the channels.
     */
    Collection<GroupLink> createLinks(final Collection<MappableChannel> allChannels,
                                      final Map<ExtendedGroupAddress, GroupAddress> extendedGroupAddressAssociationMap,
                                      final SerialNumber serialNumber) throws GroupLinkException;

}

/*
 * Declares adding, removing and reading group-address links, each call taking a LinkServiceContext
 * and failing with GroupLinkException. Each implementation also exposes a media string and a
 * product profile.
 */
package com.welvera.txa100.easy.knx.link;

import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.LinkServiceContext;
import com.welvera.easy.product.model.ProductProfile;

import java.util.Map;
import java.util.Set;

public interface LinkService {
	public void addGroupAddress(LinkServiceContext linkServiceContext, GroupAddress groupAddress) throws GroupLinkException;
	public void removeGroupAddress(LinkServiceContext linkServiceContext, GroupAddress groupAddress) throws GroupLinkException;
	/**
	 * Results map each Integer key to a set of group addresses, for the given product identifier
	 * and virtual channel array.
	 */
	public Map<Integer, Set<GroupAddress>> readGroupAddresses(LinkServiceContext linkServiceContext, Long productIdentifier, int[] virtualChannels) throws GroupLinkException;

    public String getMediaProperty();
    public ProductProfile getProductProfileProperty();
}

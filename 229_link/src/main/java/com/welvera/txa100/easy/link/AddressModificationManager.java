package com.welvera.txa100.easy.link;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.services.link.AddressModificationType;

import java.util.Collection;

/**
 * Decides how group addresses must change when links are created or removed between a transmitter
 * and its receivers. Implementations may throw AddressingException when an address cannot be
 * resolved; callers get no partial result in that case.
 */
public interface AddressModificationManager
{
	/**
	 * Gets the modification type that is needed when the transmitter
	 * given as argument should become a receiver in a new link
	 */
	public AddressModificationType getAddressModificationOnCreation(Channel transmitterChannel,
			Collection<Link> transmitterLinks, DataPoint modifiedDataPoint,
			GroupAddress modifiedDataPointAddress,
			Collection<Link> existingLinksToAnalyze)
			throws AddressingException;
	
	/**
	 * Gets the modification type that is needed on the transmitter
	 * when one of its receiver is removed
	 */
	public AddressModificationType getAddressModificationTypeOnRemoval(Channel transmitterChannel,
			Collection<Link> transmitterLinks, DataPoint modifiedDataPoint,
			GroupAddress modifiedDataPointAddress)
			throws AddressingException;

	/**
	 * Tells whether the translation of the datapoint address should be removed
	 */
	boolean translationShouldBeRemoved(Channel channel,
			DataPoint dataPoint, GroupAddress dpAddress, Channel otherChannel,
			AddressModificationType modificationType, Collection<Link> existingLinks)
			throws AddressingException;
}

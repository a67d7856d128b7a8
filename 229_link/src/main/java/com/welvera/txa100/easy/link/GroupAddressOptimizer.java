package com.welvera.txa100.easy.link;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;

import java.util.Set;

/**
 * Chooses group addresses for links so that existing addresses can be reused. Results may be
 * cached; clearCache discards them.
 */
public interface GroupAddressOptimizer
{
	/** Finds the address to which the receiver channel will transmit the datapoint */
	public GroupAddress getTransmitterAddress(Channel fromChannel, DataPoint fromDp, Set<Long> groupLinkIdsOfAddress) throws AddressingException;

	/**
	 * Gives the address the receiver datapoint should use, starting from the transmitter datapoint
	 * and its address.
	 */
	public GroupAddress getReceiverAddress(DataPoint transmitterDataPoint, GroupAddress transmitterAddress,
			Channel toChannel, DataPoint toDataPoint, Set<Long> groupLinkIdsOfAddress) throws AddressingException;

	public void removeAddress(GroupAddress address) throws AddressingException;

	/** Finds the address to which the receiver channel will be optimized if needed (e.g. existing transmitter addresses exists) */
	public GroupAddress getAddressToOptimize(Channel fromChannel, DataPoint fromDp, Channel toChannel, GroupAddress address);

	/**
	 * Looks for an address already used by the output datapoint among the given group link ids.
	 */
	public GroupAddress getExistingOutputDatapointAddressForIds(Channel fromChannel, DataPoint fromDp,
			Set<Long> groupLinkIdsOfAddress) throws AddressingException;

	public void clearCache();
}

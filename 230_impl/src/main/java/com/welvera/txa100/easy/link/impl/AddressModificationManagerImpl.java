/*
 * Decides how a datapoint's group address should be treated when links are removed or created, and
 * whether a cross-media translation goes with it. A missing address always means ADD. On removal,
 * a receiver depends only on whether links of its own still carry the address. Transmitters, and
 * outputs on creation, go through getModificationTypeForIds, which asks the optimizer for an
 * existing output address for the linked input datapoints and compares it with the current one.
 * Whether other transmitters share the address is asked of the link session manager's request
 * manager on every call.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.services.link.AddressModificationType;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.link.AddressModificationManager;
import com.welvera.txa100.easy.link.GroupAddressOptimizer;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressModificationManagerImpl implements AddressModificationManager {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private LinkUtils linkUtils;
	private ChannelUtils channelUtils;
	private GroupAddressOptimizer groupAddressOptimizer;
	/**
	 * Never cached beyond this reference: each query calls getLinkRequestManager again, so
	 * decisions use whatever request manager it currently returns.
	 */
	private LinkSessionManager linkRequestManagerFactory;

	public AddressModificationManagerImpl(LinkUtils linkUtils, ChannelUtils channelUtils,
	        GroupAddressOptimizer groupAddressOptimizer, LinkSessionManager linkRequestManagerFactory) {
		this.linkUtils = linkUtils;
		this.channelUtils = channelUtils;
		this.groupAddressOptimizer = groupAddressOptimizer;
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	/**
	 * @param datapoint the datapoint whose links are removed
	 * @param tpGroupAddress the KNX address of the input or output datapoint
	 */
	@Override
	public AddressModificationType getAddressModificationTypeOnRemoval(Channel channel, Collection<Link> removedLinks,
	        DataPoint datapoint, GroupAddress tpGroupAddress) throws AddressingException {
		// The datapoint is checked before the address, so a null datapoint throws even when the
		// address is also null.
		if (datapoint == null) {
			throw new AddressingException("bad parameters : null datapoint");
		} else {
			if (tpGroupAddress == null) {
				return AddressModificationType.ADD;
			} else {
				if (datapoint.isInput()) {
					return getAddressModificationOnRemovalForReceiver(removedLinks, datapoint, tpGroupAddress);
				} else {
					return getAddressModificationOnRemovalForTransmitter(channel, removedLinks, datapoint, tpGroupAddress);
				}
			}
		}
	}

	private AddressModificationType getAddressModificationOnRemovalForTransmitter(Channel channel,
	        Collection<Link> removedLinks, DataPoint datapoint, GroupAddress tpGroupAddress) throws AddressingException {
		// Only links that still carry the address once removedLinks are left out count toward what
		// remains.
		Collection<Link> remainingLinksWithGroupAddress = linkUtils.getRemainingLinksWithAddress(tpGroupAddress,
		        removedLinks);

		Set<Long> inputDatapointIds = linkUtils.getLinkedDatapointIds(remainingLinksWithGroupAddress, datapoint.getId());

		// Computed before branching because both outcomes depend on it.
		boolean isOtherDpUsingAddress = isOtherDpUsingAddress(tpGroupAddress);
		if (CollectionUtils.isNullOrEmpty(inputDatapointIds)) {
			// should be kept, or deleted
			if (isOtherDpUsingAddress) {
				// With no linked inputs left, the address is dropped from this transmitter if
				// another transmitter shares it; otherwise it stays as KEEP_UNUSED.
				return AddressModificationType.REMOVE;
			} else {
				return AddressModificationType.KEEP_UNUSED;
			}
		} else {
			// there are still linked datapoints: KEEP if the existing address
			// is reused, CHANGE if another address is used, else RECYCLE
			return getModificationTypeForIds(channel, datapoint, tpGroupAddress, inputDatapointIds, isOtherDpUsingAddress);
		}
	}

	private AddressModificationType getAddressModificationOnRemovalForReceiver(Collection<Link> removedLinks,
	        DataPoint datapoint, GroupAddress tpGroupAddress) {
		Collection<Link> remainingLinks = this.linkRequestManagerFactory.getLinkRequestManager()
		        .getRemainingLinksOfReceiverWithAddress(datapoint, tpGroupAddress, removedLinks);
		// REMOVE once none of this receiver's links with the address remain, otherwise KEEP.
		return remainingLinks.isEmpty() ? AddressModificationType.REMOVE : AddressModificationType.KEEP;
	}

	private AddressModificationType getModificationTypeForIds(Channel channel, DataPoint datapoint,
	        GroupAddress tpGroupAddress, Set<Long> inputDatapointIds, boolean isOtherDpUsingAddress)
	        throws AddressingException {
		GroupAddress addressForInputDatapointSet = groupAddressOptimizer.getExistingOutputDatapointAddressForIds(channel,
		        datapoint, inputDatapointIds);

		// A reusable address equal to the current one means KEEP; any other reusable address means
		// CHANGE.
		if (addressForInputDatapointSet != null) { // the existing group
											// address shall be reused
			if (addressForInputDatapointSet.equals(tpGroupAddress)) {// no
																	// change
				// (the old address is reused)
				return AddressModificationType.KEEP;
			} else {
				// change for another address which is recycled
				return AddressModificationType.CHANGE;
			}
		}
		// With no address to reuse, a shared address gives CHANGE and an address of this
		// transmitter alone gives RECYCLE.
		if (isOtherDpUsingAddress) {
			return AddressModificationType.CHANGE;
		}
		return AddressModificationType.RECYCLE;
	}

	@Override
	public AddressModificationType getAddressModificationOnCreation(Channel channel,
	        Collection<Link> linksOfDatapoint, DataPoint datapoint,
	        GroupAddress tpAddress, Collection<Link> allNewLinks) throws AddressingException {

		// Only output datapoints are accepted; inputs and null throw before the address is
		// examined.
		if (datapoint == null || !datapoint.isOutput()) {
			throw new AddressingException("bad parameters : null datapoint or input datapoint");
		}
		if (tpAddress == null) {
			return AddressModificationType.ADD;
		} else {
			// An extended address is always kept, without looking at sharing or links.
			if (tpAddress instanceof ExtendedGroupAddress) {
				return AddressModificationType.KEEP;
			} else { // exportable channels keep their address unless another
				// transmitter uses it; otherwise KEEP if the existing address
				// is reused, CHANGE if another address is used, else RECYCLE

				boolean isOtherDpUsingAddress = isOtherDpUsingAddress(tpAddress);
				// Exportable channels skip the optimizer and getInputDatapointIds, so they never
				// fail for lack of links.
				if (channel.isExportable()) {
					return isOtherDpUsingAddress ? AddressModificationType.CHANGE : AddressModificationType.KEEP;
				}

				return getModificationTypeForIds(channel, datapoint, tpAddress,
				        getInputDatapointIds(linksOfDatapoint, datapoint), isOtherDpUsingAddress);
			}
		}
	}

	/**
	 * Throws when the links yield no input ids, so a non-exportable output without links cannot be
	 * classified.
	 */
	private Set<Long> getInputDatapointIds(Collection<Link> linksOfDatapoint, DataPoint datapoint)
	        throws AddressingException {
		Set<Long> inputDatapointIds = linkUtils.getLinkedDatapointIds(linksOfDatapoint,
		        datapoint.getId());
		if (CollectionUtils.isNullOrEmpty(inputDatapointIds)) {
			throw new AddressingException("no links found for datapoint ");
		}
		return inputDatapointIds;
	}

	private boolean isOtherDpUsingAddress(GroupAddress tpAddress) {
		// True only when two or more transmitters carry the address; one or none gives false.
		return this.linkRequestManagerFactory.getLinkRequestManager().getTransmittersWithAddress(tpAddress).size() > 1;
	}

	@Override
	public boolean translationShouldBeRemoved(Channel channel, DataPoint datapoint, GroupAddress datapointAddress,
	        Channel linkedChannel, AddressModificationType addressModificationType, Collection<Link> removedLinks)
	        throws AddressingException {
		// Only an output linked to a channel on another media can need its translation removed;
		// same media or an input datapoint returns false.
		if (!channelUtils.isSameMedia(channel, linkedChannel) && datapoint.isOutput()) {
			// there are 2 translation types :
			// RF to TP
			// TP to RF
			boolean removeTpToRF = !channelUtils.isRf(channel)
			        && !linkRequestManagerFactory.getLinkRequestManager().isTpToRfTranslationStillUsed(datapointAddress,
			                removedLinks);
			// Applies to any RF channel for which isDomovea is false.
			boolean removeRFToTP = channelUtils.isRf(channel) && !channelUtils.isDomovea(channel);
			return shallRemoveTranslation(addressModificationType, removeTpToRF, removeRFToTP);
		}
		return false;
	}

	private boolean shallRemoveTranslation(AddressModificationType addressModificationType, boolean removeTpToRF,
	        boolean removeRFToTP) {
		boolean removeTranslation = false;
		// Example: an RF channel with isDomovea false gives removeRFToTP true, so REMOVE returns
		// true while KEEP returns false, because the keep-style types look only at removeTpToRF.
		switch (addressModificationType) {
		case CHANGE:
		case REMOVE:
			removeTranslation = removeTpToRF || removeRFToTP;
			break;
		case KEEP_UNUSED:
		case KEEP:
		case RECYCLE:
			removeTranslation = removeTpToRF;
			break;
		// ADD and any other value never remove the translation.
		default:
			logger.info("translation not removed for modification {}", addressModificationType);
			break;
		}
		return removeTranslation;
	}
}

package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.link.GroupAddressOptimizer;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks group addresses for links and caches, per exact set of receiver datapoint ids, the TP
 * address they share. All public entry points that touch the cache are synchronized on this
 * instance, except clearCache.
 */
public class GroupAddressOptimizerImpl implements GroupAddressOptimizer {
	private GroupAddressRepository groupAddressRepository;
	private ChannelUtils channelUtils;
	private LinkUtils linkUtils;
	private KnxCouplerDAO knxCouplerDAO;
	private LinkSessionManager linkRequestManagerFactory;

	/**
	 * Key is the exact receiver id set; a set differing by one id is a different key. Values are
	 * never extended addresses, and each address appears under at most one key.
	 */
	private Map<Set<Long>, GroupAddress> datapointSetTpAddressMap;

	/**
	 * Constructor.
	 *
	 * @param groupAddressRepository
	 * @param channelUtils
	 * @param linkUtils
	 * @param knxCouplerDAO
	 * @param linkRequestManagerFactory
	 */
	public GroupAddressOptimizerImpl(GroupAddressRepository groupAddressRepository, ChannelUtils channelUtils,
			LinkUtils linkUtils, KnxCouplerDAO knxCouplerDAO, LinkSessionManager linkRequestManagerFactory) {
		this.groupAddressRepository = groupAddressRepository;
		this.channelUtils = channelUtils;
		this.linkUtils = linkUtils;
		this.knxCouplerDAO = knxCouplerDAO;
		this.linkRequestManagerFactory = linkRequestManagerFactory;

		// A key set changed after insertion can no longer be found, so callers are expected not to
		// mutate the sets they pass in.
		this.datapointSetTpAddressMap = new ConcurrentHashMap<Set<Long>, GroupAddress>();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void removeAddress(GroupAddress address) throws AddressingException {
		// The cache holds only TP addresses, so an extended address is mapped back to its first TP
		// translation before removal.
		if (address instanceof ExtendedGroupAddress) {
			final GroupAddress tpAddress = linkRequestManagerFactory.getLinkRequestManager()
					.getFirstTranslation(address);
			// Removes only the first entry whose value equals the address.
			datapointSetTpAddressMap.values().remove(tpAddress);
		} else {
			datapointSetTpAddressMap.values().remove(address);
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized GroupAddress getTransmitterAddress(Channel transmitterChannel, DataPoint transmitterDatapoint,
			final Set<Long> linkedDatapointIds) throws AddressingException {

		// A null datapoint yields a null address rather than an exception.
		if (transmitterDatapoint == null) {
			return null;
		}

		GroupAddress transmitterAddress = null;
		final Collection<GroupAddress> addresses = linkRequestManagerFactory.getLinkRequestManager()
				.getAddresses(transmitterDatapoint.getId());
		// RF case :
		if (channelUtils.isRf(transmitterChannel)) {
			if (CollectionUtils.isNullOrEmpty(addresses)) {
				transmitterAddress = generateGroupAddress(transmitterChannel, transmitterDatapoint);
			} else {
				// With several existing addresses, the first one returned by the iterator is
				// reused.
				transmitterAddress = addresses.iterator().next();
			}
		} else if (!channelUtils.isDomovea(transmitterChannel)) {
			// channel is TP -> reuse the address already shared with the same
			// receivers if any
			transmitterAddress = getExistingOutputDatapointAddressForIds(transmitterChannel, transmitterDatapoint,
					linkedDatapointIds);
			// Only when no receiver set already shares an address is a datapoint address reused or
			// created, and then recorded for these receivers.
			if (transmitterAddress == null) {
				if (CollectionUtils.isNullOrEmpty(addresses)) {
					transmitterAddress = generateGroupAddress(transmitterChannel, transmitterDatapoint);
				} else {
					transmitterAddress = addresses.iterator().next();
				}
				addAddressToReceiversAssociation(linkedDatapointIds, transmitterAddress);
			}
		} else {
			// Domovea channel
			transmitterAddress = getDomoveaDatapointAddress(transmitterDatapoint);
			// A null here means the Domovea address is shared by several transmitters or absent,
			// so a fresh one is generated.
			if (transmitterAddress == null) {
				transmitterAddress = generateGroupAddress(transmitterChannel, transmitterDatapoint);
			}
		}
		return transmitterAddress;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized GroupAddress getReceiverAddress(DataPoint transmitterDatapoint,
			GroupAddress transmitterAddress, final Channel receiverChannel, final DataPoint receiverDatapoint,
			final Set<Long> linkedReceiverDatapointIds) throws AddressingException {
		GroupAddress receiverAddress = null;

		// Only a link crossing TP and RF needs a translated address; same-media receivers reuse
		// the transmitter address as is.
		if (channelUtils.isTpRfLink(transmitterAddress, receiverChannel)) {
			receiverAddress = getTranslation(transmitterDatapoint, transmitterAddress, receiverChannel, receiverDatapoint,
					linkedReceiverDatapointIds);
		} else {
			receiverAddress = transmitterAddress;
		}
		return receiverAddress;
	}

	private GroupAddress getTranslation(DataPoint transmitterDatapoint, GroupAddress transmitterAddress,
			Channel receiverChannel, DataPoint receiverDatapoint, Set<Long> linkedReceiverDatapointIds)
			throws AddressingException {
		// An RF receiver gets the TP address wrapped with the coupler serial; a TP receiver needs
		// an RF-to-TP translation.
		if (channelUtils.isRf(receiverChannel)) {
			return getTpToRfTranslation(transmitterAddress);
		} else {
			return getRfToTpTranslation(transmitterDatapoint, transmitterAddress, receiverChannel, receiverDatapoint,
					linkedReceiverDatapointIds);
		}
	}

	private GroupAddress getRfToTpTranslation(DataPoint transmitterDatapoint, GroupAddress transmitterAddress,
			Channel receiverChannel, DataPoint receiverDatapoint, Set<Long> linkedReceiverDatapointIds)
			throws AddressingException {
		GroupAddress receiverAddress = linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(transmitterAddress);
		// Without an existing translation, Domovea transmitters always get a fresh address, while
		// others first try the address shared with the same receivers.
		if (receiverAddress == null) {
			if (channelUtils.isDomovea(channelUtils.getChannel(transmitterDatapoint.getId()))) {
				receiverAddress = generateGroupAddress(receiverChannel, receiverDatapoint);
			} else {
				receiverAddress = getAddressForDatapointIds(transmitterDatapoint, linkedReceiverDatapointIds);
				if (receiverAddress == null) {
					receiverAddress = generateGroupAddress(receiverChannel, receiverDatapoint);
					// The new address is recorded so later links to the same receivers reuse it.
					addAddressToReceiversAssociation(linkedReceiverDatapointIds, receiverAddress);
				}
			}
		}
		return receiverAddress;
	}

	private GroupAddress getTpToRfTranslation(GroupAddress transmitterAddress) throws AddressingException {
		// Translation requires a coupler; without one the link cannot be addressed.
		if (knxCouplerDAO.getCoupler() == null) {
			throw new AddressingException("No coupler to create translation");
		}

		return new ExtendedGroupAddress(transmitterAddress.getAddress(), knxCouplerDAO.getCoupler().getSerialNumber());
	}

	private GroupAddress generateGroupAddress(final Channel channel, final DataPoint datapoint) throws AddressingException {

		if (datapoint == null) {
			return null;
		}

		Integer dataPointOffset = null;
		SerialNumber serialNumber = null;
		// Offset and serial number are passed only for secured RF channels and stay null
		// otherwise.
		if (channelUtils.isRfSec(channel)) {
			dataPointOffset = channelUtils.getDatapointOffset(channel.getId(), datapoint.getId());
			serialNumber = channel.getProductSerialNumber();
		}

		final MediaType mediaType = channel.getMediaType();
		final ProductProfile productProfile = channel.getProductProfile();
		return groupAddressRepository.generateAddress(mediaType, productProfile, dataPointOffset, serialNumber);
	}

	/**
	 * Returns the address already used by the output datapoint for the receivers
	 * given as parameters, if any.
	 *
	 * For a domovea channel, returns the datapoint's unique address if only one
	 * transmitter uses it. For a TP autolink datapoint, returns its existing
	 * address. Otherwise, looks for an address shared with the same receivers.
	 *
	 * @param channel               the channel
	 * @param outputDatapoint       the linked datapoint to the receivers
	 * @param inputDatapointIdsToMatch the ids of the input datapoints
	 * @return the existing address, or null if none is found
	 * @throws AddressingException if a parameter is null or empty
	 */
	@Override
	public synchronized GroupAddress getExistingOutputDatapointAddressForIds(final Channel channel,
			final DataPoint outputDatapoint, Set<Long> inputDatapointIdsToMatch) throws AddressingException {
		GroupAddress result = null;
		// Null or empty input is an error here, unlike findAddressForReceiverIds, which returns
		// null.
		if (channel == null || outputDatapoint == null || CollectionUtils.isNullOrEmpty(inputDatapointIdsToMatch)) {
			throw new AddressingException("bad parameters ", AddressingExceptionCode.UNKNOWN_ERROR);
		}

		if (channelUtils.isDomovea(channel)) {
			return getDomoveaDatapointAddress(outputDatapoint);
		}

		// For a TP autolink datapoint, the datapoint must already have an address; otherwise an
		// exception is thrown.
		if (!channelUtils.isRf(channel) && channelUtils.isAutoLink(outputDatapoint)) {
			result = getAutoLinkDatapointAddress(outputDatapoint);
		}
		// Falls back to receiver-set matching when no autolink address applies.
		return result == null ? getAddressForDatapointIds(outputDatapoint, inputDatapointIdsToMatch) : result;
	}

	private GroupAddress getDomoveaDatapointAddress(DataPoint outputDatapoint) throws AddressingException {
		final GroupAddress address = linkRequestManagerFactory.getLinkRequestManager()
				.getUniqueAddress(outputDatapoint.getId());

		// if address is only used by one unique transmitter, return this address
		if (channelUtils.isAddressUsedByOneUniqueTransmitter(address)) {
			return address;
		}

		// else return null so that a new address is generated
		return null;
	}

	private GroupAddress getAutoLinkDatapointAddress(DataPoint outputDatapoint) throws AddressingException {
		final Collection<GroupAddress> addresses = this.linkRequestManagerFactory.getLinkRequestManager()
				.getAddresses(outputDatapoint.getId());
		if (!CollectionUtils.isNullOrEmpty(addresses)) {
			return addresses.iterator().next();
		} else {
			throw new AddressingException("autolink datapoint " + outputDatapoint.getId() + " does not have an address",
					AddressingExceptionCode.UNKNOWN_ERROR);
		}
	}

	private GroupAddress getAddressForDatapointIds(DataPoint outputDatapoint, Set<Long> inputDatapointIdsToMatch)
			throws AddressingException {
		// A cached null value is not possible with ConcurrentHashMap, so containsKey followed by
		// get returns a non-null address.
		if (datapointSetTpAddressMap.containsKey(inputDatapointIdsToMatch)) {
			return datapointSetTpAddressMap.get(inputDatapointIdsToMatch);
		} else {
			return findAddressForReceiverIds(outputDatapoint.getId(), inputDatapointIdsToMatch);
		}
	}

	/**
	 * Finds the address for group of receiver ids. The logic is : Find the links to
	 * the first receiver. From these links, find the transmitters. From the
	 * transmitters, find the links of the ids. If a transmitter's receivers match
	 * the receiverIdsToMatch (ignoring the given transmitter and domovea
	 * transmitters), return the address.
	 *
	 * @param transmitterId      the datapoint id of the transmitter
	 * @param receiverIdsToMatch the group of ids to match
	 * @return the address for the group of ids
	 * @throws AddressingException
	 */
	private GroupAddress findAddressForReceiverIds(Long transmitterId, Set<Long> receiverIdsToMatch)
			throws AddressingException {
		// Return a null address if one of the parameters is null or empty
		if (transmitterId == null || CollectionUtils.isNullOrEmpty(receiverIdsToMatch)) {
			return null;
		}

		// Retrieve the first receiver's transmitter
		final Long firstReceiverId = receiverIdsToMatch.iterator().next();
		final Collection<Link> linksToFirstReceiver = linkUtils.getLinksOfDatapoint(firstReceiverId);
		final Collection<Long> firstReceiverLinkedTransmitterIds = linkUtils.getLinkedDatapointIds(linksToFirstReceiver,
				firstReceiverId);

		// for each transmitter
		for (Long firstReceiverLinkedTransmitterId : firstReceiverLinkedTransmitterIds) {
			Channel channel = channelUtils.getChannel(firstReceiverLinkedTransmitterId);
			// Domovea transmitters and the requesting transmitter itself are skipped, so only
			// another transmitter's address is shared.
			if (channelUtils.isDomovea(channel) || transmitterId.equals(firstReceiverLinkedTransmitterId)) {
				continue;
			}

			// Retrieve the receivers of the transmitter that should match receiverIdsToMatch
			final Collection<Link> linksFromFirstReceiverLinkedTransmitter = linkUtils
					.getLinksOfDatapoint(firstReceiverLinkedTransmitterId);
			final Collection<Long> firstReceiverLinkedTransmitterReceiverIds = linkUtils.getLinkedDatapointIds(
					linksFromFirstReceiverLinkedTransmitter, firstReceiverLinkedTransmitterId);

			// Once found
			if (receiverIdsToMatch.equals(firstReceiverLinkedTransmitterReceiverIds)) {
				// Find the address in the links from the first receiver linked transmitter and
				// return it
				final GroupAddress addressForReceiverIds = findTpAddress(linksFromFirstReceiverLinkedTransmitter);
				// A found null address is returned but not cached.
				addAddressToReceiversAssociation(receiverIdsToMatch, addressForReceiverIds);
				return addressForReceiverIds;
			}
		}

		return null;
	}

	/**
	 * Finds the first non-extended (TP) group address in the given links.
	 *
	 * @param links the links to search in
	 * @return the TP address, or null if none is found
	 */
	private GroupAddress findTpAddress(final Collection<Link> links) {
		GroupAddress tpAddress = null;
		for (Link link : links) {
			// The input address is checked before the output address of each link; the first TP
			// address found wins.
			if (!(link.getInputGroupAddress() instanceof ExtendedGroupAddress)) {
				tpAddress = link.getInputGroupAddress();
				break;
			} else if (!(link.getOutputGroupAddress() instanceof ExtendedGroupAddress)) {
				tpAddress = link.getOutputGroupAddress();
				break;
			}
		}

		return tpAddress;
	}

	/**
	 * Associates the address with the receiver ids, unless the address is null or
	 * an extended address. Any previous association of the address is removed
	 * first.
	 *
	 * @param receiverIds           the ids to match the address
	 * @param addressForReceiverIds The address to use between the receivers
	 */
	private void addAddressToReceiversAssociation(Set<Long> receiverIds, final GroupAddress addressForReceiverIds)
			throws AddressingException {
		if (addressForReceiverIds != null && !(addressForReceiverIds instanceof ExtendedGroupAddress)) {
			// Removing first keeps each address under at most one receiver set.
			removeAddress(addressForReceiverIds);
			datapointSetTpAddressMap.put(receiverIds, addressForReceiverIds);
		}
	}

	@Override
	public synchronized GroupAddress getAddressToOptimize(Channel channel, DataPoint datapoint, Channel linkedChannel,
			GroupAddress groupAddress) {
		GroupAddress addressToOptimize = null;
		// A TP-RF link exists when the two channels differ in media.
		boolean isTpRfLink = !channelUtils.isSameMedia(linkedChannel, channel);
		// Only an RF output on a cross-media link is optimized through its coupler translation.
		if (isTpRfLink && channelUtils.isRf(channel) && datapoint.isOutput()) {
			addressToOptimize = knxCouplerDAO.getFirstTranslation(groupAddress);
		} else {
			addressToOptimize = groupAddress;
		}
		return addressToOptimize;
	}

	/** {@inheritDoc} */
	@Override
	public void clearCache() {
		// Not synchronized, so a clear may interleave with a running lookup.
		datapointSetTpAddressMap.clear();
	}
}

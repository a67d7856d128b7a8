/*
 * Collects link and translation requests in a set instead of sending them at once. A
 * ModifiedAddressesCacher keeps a working view of each datapoint's addresses and of the RF/TP
 * translation pairs. A request is queued only when the cacher reports that it changes that view.
 * poll drains the set and passes the requests through the optimizer, and the query methods answer
 * from the cached view, for example whether an address or translation is still needed after some
 * links are removed. clean must be the last call on an instance, because it discards the cacher
 * that nearly every method uses.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.model.MediaType;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.easy.requestresponse.optimize.LinkRequestsOptimizerService;
import com.welvera.txa100.knx.communication.coupler.CouplerRequestFactory;
import com.welvera.txa100.link.session.LinkRequestManagerWithPersistence;
import com.welvera.txa100.link.session.ModifiedAddressesCacher;
import com.welvera.txa100.request.factory.LinkRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkRequestManagerWithPersistenceImpl extends AbstractLinkRequestManager implements LinkRequestManagerWithPersistence{
	private Logger logger=LoggerFactory.getLogger(getClass());
	private LinkUtils linkUtils;
	/**
	 * The set is backed by a ConcurrentHashMap, so equal requests are queued once and adds may
	 * happen while poll is running without extra locking.
	 */
	private Collection<Request> linkRequests;
	
    /**
     * Built in the constructor from the channel DAO and coupler DAO, and set to null by clean.
     */
    private ModifiedAddressesCacher modifiedAddressesCacher;
    private LinkRequestsOptimizerService linkRequestsOptimizerService;

	public LinkRequestManagerWithPersistenceImpl(KnxCouplerDAO knxCouplerDAO,
			GroupAddressRepository groupAddressRepository,LinkUtils linkUtils,ChannelDAO channelDao, LinkRequestsOptimizerService linkRequestsOptimizerService) {
		super(knxCouplerDAO, groupAddressRepository);
		this.linkUtils=linkUtils;
		this.linkRequestsOptimizerService=linkRequestsOptimizerService;
		linkRequests=Collections.newSetFromMap(new ConcurrentHashMap<Request, Boolean>());
		modifiedAddressesCacher=new ModifiedAddressesCacherImpl(channelDao,knxCouplerDAO);
	}

	protected void clean() {
		linkRequests.clear();
		if(modifiedAddressesCacher!=null){
			modifiedAddressesCacher.clean();
			// Setting the cacher to null makes clean final for this instance; any later
			// cacher-backed call would have nothing to work with.
			modifiedAddressesCacher=null;
		}
	}

	public void removeTranslation(Long datapointId,Long productId) throws AddressingException{
		// Only the first address of the datapoint is used to find the translation; a null or empty
		// collection does nothing.
		Collection<GroupAddress> addressSet = modifiedAddressesCacher.getAddresses(datapointId);
		if (!CollectionUtils.isNullOrEmpty(addressSet)) {
			removeTranslation(addressSet.iterator().next(), productId);
		}
	}
	
	public void removeTranslation(GroupAddress address,Long productId) throws AddressingException{
		// Returns the address that was paired with the given one, or null when there was no
		// translation, in which case nothing is queued.
		GroupAddress removedTranslation = modifiedAddressesCacher.removeTranslation(address);
		if (removedTranslation != null) {
			Request request = null;
			// The ExtendedGroupAddress is the RF side. If the given address is extended, the
			// removed partner is the TP side; otherwise the roles are swapped.
			if (address instanceof ExtendedGroupAddress) {
				request = CouplerRequestFactory.createTranslationRequest((ExtendedGroupAddress) address,
						removedTranslation, "removeTranslation", productId);
			} else {
				request = CouplerRequestFactory.createTranslationRequest((ExtendedGroupAddress) removedTranslation,
						address, "removeTranslation", productId);
			}
			linkRequests.add(request);
		}
	}

	private void addTranslation(ExtendedGroupAddress rfGroupAddress, GroupAddress tpGroupAddress, Request request)
			throws AddressingException {
		GroupAddress translationAddress = modifiedAddressesCacher.putTranslation(rfGroupAddress, tpGroupAddress);
		// The request is queued when putTranslation returns null or an address other than
		// tpGroupAddress. When it returns tpGroupAddress itself, the request is dropped.
		if (translationAddress == null || !translationAddress.equals(tpGroupAddress)) {
			linkRequests.add(request);
		}
	}

	private void removeAddressFromDatapoint(GroupAddress groupAddress, DataPoint dp, Request request)
			throws AddressingException {
		if (groupAddress == null) {
			throw new AddressingException("bad parameters. Expecting output datapoint", AddressingExceptionCode.UNKNOWN_ERROR);
		}
		// The request is queued only when the cacher reports that the address was on the
		// datapoint; otherwise only an info log is written.
		boolean isRemoved = modifiedAddressesCacher.removeAddressToDatapoint(dp.getId(), groupAddress);
		if (isRemoved) {
			linkRequests.add(request);
		} else {
			logger.info("removal of address impossible as address {} is not on datapoint {}", groupAddress.getAddress(), dp.getId());
		}
	}

	private void addAddressToDatapoint(Channel channel, DataPoint dp, GroupAddress groupAddress, Request request)
			throws AddressingException {
		if(channel!=null&&dp!=null&&groupAddress!=null){
			// The request is queued only when the cacher reports that the address was newly added,
			// so repeating the same add queues nothing.
			boolean isAdded = modifiedAddressesCacher.addAddressToDatapoint(dp.getId(), groupAddress);
			if (isAdded) {
				linkRequests.add(request);
			}
		}else{
			throw new AddressingException("bad parameters", AddressingExceptionCode.UNKNOWN_ERROR);
		}

	}

	public boolean removeAddressFromDatapoint(GroupAddress groupAddress, Channel channel,DataPoint dp)
			throws AddressingException {
		// Each argument is checked on its own so that the exception names the one that is null.
		if (dp == null) {
			throw new AddressingException("null datapoint");
		}
		if (groupAddress == null) {
			throw new AddressingException("null groupAddress");
		}
		if (channel == null) {
			throw new AddressingException("null channel");
		}
		Request createRemoveGroupAddressRequest = LinkRequestFactory
				.createRemoveGroupAddressRequest(channel, dp.getDptNumber(), dp.getCatalogId(), groupAddress);
		removeAddressFromDatapoint(groupAddress, dp, createRemoveGroupAddressRequest);
		return false;
	}

	public void addAddressToDatapoint(Channel channel, DataPoint dp, GroupAddress groupAddress) throws AddressingException {
		if (dp == null) {
			throw new AddressingException("null datapoint");
		}
		if (groupAddress == null) {
			throw new AddressingException("null groupAddress");
		}
		if (channel == null) {
			throw new AddressingException("null channel");
		}
		Request createAddGroupAddress = LinkRequestFactory.createAddGroupAddress(channel, dp.getDptNumber(), dp.getCatalogId(), groupAddress);
		addAddressToDatapoint(channel, dp, groupAddress, createAddGroupAddress);
	}
	
	public void addTranslation(ExtendedGroupAddress rfGroupAddress, GroupAddress tpGroupAddress,Long productId) throws AddressingException{
		if (rfGroupAddress == null) {
			throw new AddressingException("null rfGroupAddress");
		}
		if (tpGroupAddress == null) {
			throw new AddressingException("null tpGroupAddress");
		}
		if (productId == null) {
			throw new AddressingException("null productId");
		}
		// All three arguments are checked first, so a null product id never reaches the request
		// factory.
		Request request = CouplerRequestFactory.createTranslationRequest(rfGroupAddress, tpGroupAddress, "writeTranslation", productId);
		addTranslation(rfGroupAddress, tpGroupAddress, request);
	}

	public boolean addTranslation(Channel channel,DataPoint dataPoint,GroupAddress groupAddress) throws AddressingException {
		// put translation
		if(MediaType.RF.equals(channel.getMediaType())){
			ExtendedGroupAddress rfAddress=getRfAddress(dataPoint, groupAddress);
			GroupAddress tpAddress=getTpAddress(channel, dataPoint, groupAddress);
			addTranslation(rfAddress, tpAddress,channel.getProductId());
		}
		return false;
	}

	public void removeSupervisionAddressFromDatapoint(GroupAddress address, Channel channel, DataPoint dp) throws AddressingException {
		// Supervision removal follows the same cacher-gated path, so it is queued only when the
		// address is on the datapoint.
		Request request = LinkRequestFactory.createRemoveSupervisionGroupAddressRequest(channel, dp.getDptNumber(), dp.getCatalogId(), address);
		removeAddressFromDatapoint(address, dp, request);
	}

	public boolean addAddressToDatapointWithTranslation(Channel channel, DataPoint dataPoint, GroupAddress groupAddress,String requestType)throws AddressingException{
		// Unlike the channel-persistence variant, a null datapoint returns false here instead of
		// throwing.
		if (dataPoint == null || (!dataPoint.isInput() && !dataPoint.isOutput())) {
			return false;
		}
		// The address to add is taken before the translation is recorded, while the translation
		// itself still uses the caller's original groupAddress.
		GroupAddress groupAddressToAdd=getGroupAddressToAdd(channel, dataPoint, groupAddress);
		addTranslation(channel, dataPoint, groupAddress);
		Request createAddGroupAddress = getAddGroupAddressRequest(channel, dataPoint, requestType, groupAddressToAdd);
		addAddressToDatapoint(channel, dataPoint, groupAddressToAdd, createAddGroupAddress);
		return false;
	}
	
	public Collection<GroupAddress> getAddresses(Long datapointId) {
		return modifiedAddressesCacher.getAddresses(datapointId);
	}

	public GroupAddress getFirstTranslation(GroupAddress address){
		return modifiedAddressesCacher.getFirstTranslation(address);
	}

	public boolean isAddressStillUsed(GroupAddress address) {
		// An address counts as used if the repository marks it as a supervision address or if any
		// transmitter in the cache still carries it.
		return groupAddressRepository.isASupervisionGroupAddress(address)
				|| !CollectionUtils.isNullOrEmpty(modifiedAddressesCacher.getTransmittersWithAddress(address));
	}

	/**
	 * Returns null when the datapoint has no address, and the first address in the collection's
	 * iteration order when there is more than one.
	 */
	public GroupAddress getUniqueAddress(Long datapointId) {
		Collection<GroupAddress> addresses = getAddresses(datapointId);
		if (CollectionUtils.isNullOrEmpty(addresses)) {
			return null;
		}
		if (addresses.size() == 1) {
			return addresses.iterator().next();
		}
		logger.error("datapoint {} has more than one address. Returns first one", datapointId);
		return addresses.iterator().next();
	}
	
	public boolean isTpToRfTranslationStillUsed(GroupAddress address, Collection<Link> removedLinks) {
		// For each remaining cross-media link, the transmitter is the input channel datapoint if
		// it is an output; otherwise it is the linked datapoint, if that one is an output. The
		// result is true as soon as one transmitter's unique address equals the given address.
		// Example: the given address equals an RF transmitter's only address on a remaining link,
		// so the result is true.
		Collection<Link> linksWithGroupAddress = linkUtils.getRemainingLinksWithAddress(address, removedLinks);
		for (Link link : linksWithGroupAddress) {
			if (linkUtils.isNotSameMedia(link)) {// is an RF link
				GroupAddress transmitterAddress = null;
				DataPoint inputChannelDatapoint = linkUtils.getInputChannelDatapoint(link);
				if (inputChannelDatapoint != null && inputChannelDatapoint.isOutput()) {// master is transmitter
					transmitterAddress = getUniqueAddress(inputChannelDatapoint.getId());
				} else {
					DataPoint outputChannelDatapoint = linkUtils.getLinkedDatapoint(link, inputChannelDatapoint);
					if (outputChannelDatapoint != null && outputChannelDatapoint.isOutput()) {
						transmitterAddress = getUniqueAddress(outputChannelDatapoint.getId());
					}
				}
				if (transmitterAddress != null && transmitterAddress.equals(address)) {
					return true;
				}
			}
		}
		return false;
	}

	public Collection<Link> getRemainingLinksOfReceiverWithAddress(DataPoint receiverDatapoint, GroupAddress receiverAddress,Collection<Link> removedLinks) {
		Collection<Link> remainingLinksWithReceiver=new ArrayList<>();
		GroupAddress modifiedReceiverAddress;
		// A null receiver address returns an empty list without asking linkUtils.
		if (receiverAddress == null) {
			return remainingLinksWithReceiver;
		}
		Collection<Link> remainingLinksWithDatapoint = linkUtils.getRemainingLinksOfTransmitterWithAddress(receiverDatapoint, receiverAddress, removedLinks);
		for (Link link : remainingLinksWithDatapoint) {
			// A link is kept only when its transmitter's current address, converted to the
			// receiver's address type, equals the receiver address.
			modifiedReceiverAddress=getModifiedReceiverAddress(receiverDatapoint, receiverAddress,link);
			if (receiverAddress.equals(modifiedReceiverAddress)) {
				remainingLinksWithReceiver.add(link);
			}
		}
		return remainingLinksWithReceiver;
	}

	private GroupAddress getModifiedReceiverAddress(DataPoint receiverDatapoint, GroupAddress receiverAddress,Link link) {
		DataPoint transmitter=linkUtils.getLinkedDatapoint(link, receiverDatapoint);
		if(transmitter==null){
			return null;
		}
		GroupAddress currentReceiverAddress=getUniqueAddress(transmitter.getId());
		// When the transmitter's address class differs from the receiver's, for example an
		// ExtendedGroupAddress against a plain GroupAddress, the first translation is compared
		// instead. That translation may be null.
		if(currentReceiverAddress!=null && !currentReceiverAddress.getClass().equals(receiverAddress.getClass())){
			currentReceiverAddress=getFirstTranslation(currentReceiverAddress);
		}
		return currentReceiverAddress;
	}

	public Collection<DataPoint> getTransmittersWithAddress(GroupAddress groupAddress){
		return modifiedAddressesCacher.getTransmittersWithAddress(groupAddress);
	}
	
	protected Collection<Request> poll() {
		// The copy is taken first, and only those requests are removed afterwards. A request added
		// between the copy and the removal therefore stays queued for the next poll instead of
		// being lost.
		Collection<Request> polledRequests = new ArrayList<>(linkRequests);
		linkRequests.removeAll(polledRequests);
		Collection<Request> optimizedrequests = linkRequestsOptimizerService.optimize(polledRequests);
		return optimizedrequests;
	}
}

/*
 * Sends link and RF/TP translation requests one at a time. Each request first passes a product
 * capacity check, is then persisted through the ChannelAddressPersister, and is finally submitted
 * to the RequestManager. Public methods return true only when their request was submitted, and
 * false when the product is full or nothing applies. For RF channels, a translation request is
 * written before the address request, and each of the two passes its own capacity check.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.knx.communication.coupler.CouplerRequestFactory;
import com.welvera.txa100.link.session.ChannelAddressPersister;
import com.welvera.txa100.link.session.LinkRequestManagerWithChannelPersistence;
import com.welvera.txa100.product.capacity.ProductCapacityService;
import com.welvera.txa100.request.factory.LinkRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkRequestManagerWithChannelPersistenceImpl extends AbstractLinkRequestManager
		implements LinkRequestManagerWithChannelPersistence {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private ProductCapacityService productCapacityService;
	private ChannelAddressPersister channelAddressPersister;
	/**
	 * This is a separate RequestManager reference, used only by addRequest, and is not shared with
	 * the superclass.
	 */
	private RequestManager requestManager;
	
	public LinkRequestManagerWithChannelPersistenceImpl(KnxCouplerDAO knxCouplerDAO,
			GroupAddressRepository groupAddressRepository, RequestManager requestManager,
			ChannelAddressPersister channelAddressPersister, ProductCapacityService productCapacityService) {
		super(knxCouplerDAO, groupAddressRepository);
		this.productCapacityService = productCapacityService;
		this.channelAddressPersister = channelAddressPersister;
		this.requestManager = requestManager;
	}

	public boolean removeAddressFromDatapoint(GroupAddress groupAddress, Channel channel, DataPoint datapoint)
			throws AddressingException {
		checkParameters(groupAddress, channel, datapoint);
		Request removeGroupAddressRequest = LinkRequestFactory.createRemoveGroupAddressRequest(channel, datapoint.getDptNumber(), datapoint.getCatalogId(), groupAddress);
		// Returns false when the capacity check finds a full product; in that case nothing is
		// persisted or submitted.
		return addRequest(removeGroupAddressRequest);
	}

	public boolean addAddressToDatapointWithTranslation(Channel channel, DataPoint dataPoint, GroupAddress groupAddress, String requestType) throws AddressingException{
		checkParameters(groupAddress, channel, dataPoint);
		// A datapoint that is neither input nor output is skipped before any request is built or
		// any capacity is checked.
		if (!dataPoint.isInput() && !dataPoint.isOutput()) {
			return false;
		}
		
		// Must run before the reassignment below because the translation is built from the
		// caller's address. The result of addTranslation is ignored, so a rejected translation
		// does not stop the address request.
		addTranslation(channel, dataPoint, groupAddress);
		// From here on, groupAddress holds the address chosen by the inherited
		// getGroupAddressToAdd, and that address is the one placed on the datapoint.
		groupAddress=getGroupAddressToAdd(channel, dataPoint, groupAddress);
		return addRequest(getAddGroupAddressRequest(channel, dataPoint, requestType, groupAddress));
	}
	
	public boolean addTranslation(Channel channel,DataPoint dataPoint,GroupAddress groupAddress) throws AddressingException {
		checkParameters(groupAddress, channel, dataPoint);
		// Translation not used for wired translator
		if(MediaType.RF.equals(channel.getMediaType())){
			// put translation
			ExtendedGroupAddress rfAddress=getRfAddress(dataPoint, groupAddress);
			GroupAddress tpAddress=getTpAddress(channel, dataPoint, groupAddress);
			// The product id comes from the channel, so the translation is written to the product
			// that owns this channel.
			Request request=CouplerRequestFactory.createTranslationRequest(rfAddress, tpAddress, "writeTranslation", channel.getProductId());
			return addRequest(request);
		}
		// Non-RF channels get no translation request and report false.
		return false;
	}
	
	private void checkParameters(GroupAddress groupAddress,Channel channel, DataPoint datapoint) throws AddressingException {
		if (datapoint == null||groupAddress==null||channel==null) {
			throw new AddressingException("bad parameters");
		}
	}

	/**
	 * hasEnoughSpace returns null when there is room and otherwise the id of a full product.
	 * persist is called before submission, so it has already run when submission throws.
	 */
	private boolean addRequest(Request request) throws AddressingException {
		List<Request> requestAsList=Arrays.asList(request);
		Long fullProductId = productCapacityService.hasEnoughSpace(requestAsList);
		if (fullProductId == null) {
			channelAddressPersister.persist(requestAsList);
			try {
				requestManager.addRequest(request);
				return true;
			} catch (RequestResponseException e) {
				throw new AddressingException(e, AddressingExceptionCode.UNKNOWN_ERROR);
			}
		} else {
			// When the product is full, the request is neither persisted nor submitted, and the
			// caller only sees false.
			logger.error("modifications are not flushed as product {} is full", fullProductId);
			return false;
		}
	}

}

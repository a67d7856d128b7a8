/*
 * Turns a request to add or remove a group address on a datapoint into a link request and passes
 * it straight to the RequestManager. There is no capacity check and no persistence on this path.
 * Null arguments are rejected, and a RequestResponseException from submission is rethrown as an
 * AddressingException with UNKNOWN_ERROR.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.link.session.LinkRequestManager;
import com.welvera.txa100.request.factory.LinkRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

public class LinkRequestManagerImpl implements LinkRequestManager{
	private RequestManager requestManager;

	public LinkRequestManagerImpl(RequestManager requestManager) {
		this.requestManager = requestManager;
	}
	
	/**
	 * Adapts submission failures to the AddressingException that every public method declares,
	 * keeping the original exception as the cause.
	 */
	private void addRequest(Request request) throws AddressingException {
		try {
			requestManager.addRequest(request);
		} catch (RequestResponseException e) {
			throw new AddressingException(e, AddressingExceptionCode.UNKNOWN_ERROR);
		}
	}
	
	public void removeAddressFromDatapoint(GroupAddress groupAddress, Channel channel, DataPoint dp) throws AddressingException {
		// Validation runs before dp is dereferenced, so a null datapoint produces an
		// AddressingException rather than a NullPointerException.
		checkParameters(groupAddress, channel, dp);
		Request createRemoveGroupAddressRequest = LinkRequestFactory.createRemoveGroupAddressRequest(channel, dp.getDptNumber(), dp.getCatalogId(), groupAddress);
		addRequest(createRemoveGroupAddressRequest);
	}

	public void addAddressToDatapoint(Channel channel, DataPoint dp, GroupAddress groupAddress) throws AddressingException {
		checkParameters(groupAddress, channel, dp);
		// The request carries the datapoint's DPT number and catalog id together with the channel
		// and the address.
		Request createAddGroupAddress = LinkRequestFactory.createAddGroupAddress(channel, dp.getDptNumber(), dp.getCatalogId(), groupAddress);
		addRequest(createAddGroupAddress);
	}
	
	private void checkParameters(GroupAddress groupAddress,Channel channel, DataPoint dp) throws AddressingException {
		// Only null checks are made here; the channel and datapoint contents are not inspected.
		if (dp == null||groupAddress==null||channel==null) {
			throw new AddressingException("bad parameters");
		}
	}
}

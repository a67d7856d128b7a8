/*
 * Builds add-group-address link requests and picks which group address a data point should use on
 * each medium. getGroupAddressToAdd keeps the address unchanged on TP channels and otherwise goes
 * through getRfAddress, which extends input addresses with the coupler's serial number and uses
 * output addresses as already extended. getTpAddress goes the other way: input addresses pass
 * through, while output addresses take the coupler's first translation or, when there is none, a
 * newly generated TP address. The coupler DAO and group address repository come from the
 * constructor and serve every helper here.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.request.factory.LinkRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;

public abstract class AbstractLinkRequestManager {
	
	protected KnxCouplerDAO knxCouplerDAO;
	
	protected GroupAddressRepository groupAddressRepository;
	
	public AbstractLinkRequestManager(KnxCouplerDAO knxCouplerDAO, GroupAddressRepository groupAddressRepository) {
		super();
		this.knxCouplerDAO = knxCouplerDAO;
		this.groupAddressRepository = groupAddressRepository;
	}

	/**
	 * Returns null for any requestType other than the two names tested; both branches pass the
	 * data point's DPT number and catalog id and differ only in which factory method builds the
	 * request.
	 */
	protected Request getAddGroupAddressRequest(Channel channel,
			DataPoint dataPoint, String requestType, GroupAddress groupAddressToAdd) throws AddressingException {
		Request request = null;
		if ("addGroupAddressSupervision".equals(requestType)) {
			request = LinkRequestFactory
					.createAddSupervisionGroupAddress(channel, dataPoint.getDptNumber(), 
							dataPoint.getCatalogId(), 
							groupAddressToAdd);
		}
		else if ("addGroupAddress".equals(requestType)) {
			request = LinkRequestFactory
					.createAddGroupAddress(channel, dataPoint.getDptNumber(), 
							dataPoint.getCatalogId(), 
							groupAddressToAdd);
		}
		return request;
	}
	
	protected GroupAddress getGroupAddressToAdd(Channel channel,
			DataPoint dataPoint, GroupAddress groupAddress) throws AddressingException {
		GroupAddress groupAddressToAdd = null;
		// Any media type other than TP, including a null one, takes the RF path.
		if (MediaType.TP.equals(channel.getMediaType())) {
			groupAddressToAdd = groupAddress;
		}
		else {
			groupAddressToAdd = getRfAddress(dataPoint, groupAddress);
		}
		return groupAddressToAdd;
	}
	
	protected ExtendedGroupAddress getRfAddress(DataPoint dataPoint,
			GroupAddress groupAddress) {
		
			ExtendedGroupAddress rfAddress = null;
			// Null comes back when the data point is neither input nor output, and the input check
			// wins if both hold; an output address must already be an ExtendedGroupAddress for the
			// cast to succeed.
			if (dataPoint.isInput()) {
				rfAddress = buildExtendedGroupAddressForInputDataPoint(groupAddress);
			}
			
			else if (dataPoint.isOutput()) {
				rfAddress = (ExtendedGroupAddress) groupAddress;
			}
			return rfAddress;
		}	
	
	protected ExtendedGroupAddress buildExtendedGroupAddressForInputDataPoint(GroupAddress groupAddress) {
		
		// extend the address with the coupler's serial number
		SerialNumber sn = knxCouplerDAO.getCoupler().getSerialNumber();		 
		// Only the raw address value is kept from the given address; the serial number comes from
		// whichever coupler the DAO returns at call time.
		return new ExtendedGroupAddress(groupAddress.getAddress(), sn);
	}
	
	protected GroupAddress getTpAddress(Channel channel,
			DataPoint dataPoint, GroupAddress groupAddress) throws AddressingException {
		GroupAddress tpAddress = null;
		// Null comes back when the data point is neither input nor output.
		if (dataPoint.isInput()) {
			tpAddress = groupAddress;
		}
		else if (dataPoint.isOutput()) {
			// An output address reuses the coupler's existing translation; with none, the
			// repository generates a TP address for the channel's product profile.
			if (knxCouplerDAO.getFirstTranslation(groupAddress) != null)
				tpAddress = knxCouplerDAO.getFirstTranslation(groupAddress);
			else
				tpAddress = groupAddressRepository.generateAddress(MediaType.TP, channel.getProductProfile(), null, null);
		}
		return tpAddress;
	}
}

/*
 * Writes the effects of link requests into stored state: group addresses added to or removed from
 * a channel's data point, and RF-to-TP translations set or removed on the coupler. The public
 * persist walks the collection in order and dispatches each request on its type, while the channel
 * id, data point catalog id and addresses are read through a LinkRequestUtils built from the same
 * two DAOs. A ChannelException or KnxCouplerException is rethrown as AddressingException with
 * UNKNOWN_ERROR, which ends the loop with earlier requests already written. Null requests and
 * types with no enum value are skipped silently; unhandled enum values and missing data points are
 * logged.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.requestresponse.model.LinkRequestTypeEnum;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.link.session.ChannelAddressPersister;
import com.welvera.txa100.link.session.LinkRequestUtils;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelAddressPersisterImpl implements ChannelAddressPersister {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private KnxCouplerDAO knxCouplerDAO;

	private ChannelDAO channelDao;
	
	private LinkRequestUtils linkRequestUtils;
	
	public ChannelAddressPersisterImpl(KnxCouplerDAO knxCouplerDAO, ChannelDAO channelDao) {
		this.knxCouplerDAO = knxCouplerDAO;
		this.channelDao = channelDao;
		// The helper is built once here from the DAOs passed in, so request decoding and
		// persistence go through the same DAO instances.
		linkRequestUtils = new LinkRequestUtilsImpl(channelDao, knxCouplerDAO);
	}
	
	@Override
	public void persist(Collection<Request> requests) throws AddressingException {
		// A null or empty collection does nothing.
		if (!CollectionUtils.isNullOrEmpty(requests)) {
			for (Request request:requests) {
				persist(request);
			}
		}
		
	}

	private void persist(Request request) throws AddressingException  {
		if (request != null) {
			// A type string with no matching enum value yields null, and such a request is skipped
			// without any log.
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
			if (linkRequestTypeEnum != null) {
				switch (linkRequestTypeEnum) {
					// All three add variants are stored the same way: the address is simply added
					// to the data point, with no separate record of supervision or localization.
					case ADD_GROUPADDRESS:
					case ADD_GROUPADDRESS_LOCALIZATION:
					case ADD_GROUPADDRESS_SUPERVISION:
						addAddressToDatapointInPersistence(request);
					break;
					case REMOVE_GROUPADDRESS:
					case REMOVE_GROUPADDRESS_SUPERVISION:
						removeAddressFromDatapointInPersistence(request);
					break;
					case WRITE_TRANSLATION:
						addTranslationInPersistence(request);
					break;
					case REMOVE_TRANSLATION:
						removeTranslationInPersistence(request);
					break;
					default:
						logger.error("no action for enum value {}", linkRequestTypeEnum.toString());
					break;
				}
			}
		}
	}

	/**
	 * Null when the request carries no channel id; the channel DAO is then not queried.
	 */
	private Channel getChannel(Request request) {
		Long channelId = linkRequestUtils.getChannelId(request);
		if (channelId != null)
			return channelDao.getChannel(channelId);
		return null;
	}

	private void removeAddressFromDatapointInPersistence(Request request) throws AddressingException {
		// The data point is null when the channel is missing or has no data point with the
		// request's catalog id, and the overload then only logs.
		DataPoint dp = getDataPointFromRequest(request);
		Channel channel = getChannel(request);
		GroupAddress groupAddress = linkRequestUtils.getAddress(request);
		removeAddressFromDatapointInPersistence(groupAddress, channel, dp);
	}

	/**
	 * The channel is looked up here and again by the caller, so each add or remove does two
	 * channel lookups.
	 */
	private DataPoint getDataPointFromRequest(Request request) {
		DataPoint datapoint = null;
		Channel channel = getChannel(request);
		if (channel != null) {
			Integer dpCatalogId = linkRequestUtils.getDataPointCatalogId(request);
			datapoint = channel.getDataPointByCatalogId(dpCatalogId);
		}
		return datapoint;
	}

	private void addAddressToDatapointInPersistence(Request request) throws AddressingException {
		DataPoint dp = getDataPointFromRequest(request);
		Channel channel = getChannel(request);
		GroupAddress address = linkRequestUtils.getAddress(request);
		addAddressToDatapointInPersistence(channel, dp, address);
	}
	
	/**
	 * A request without a TP address, or one whose TP address differs from the coupler's current
	 * translation of the RF address, leaves the translation untouched.
	 */
	private void removeTranslationInPersistence(Request request) throws AddressingException {
		ExtendedGroupAddress rfGroupAddress = linkRequestUtils.getRfAddress(request);
		GroupAddress tpAddress = linkRequestUtils.getTpAddress(request);
		GroupAddress translation = knxCouplerDAO.getFirstTranslation(rfGroupAddress);
		// only remove when the coupler currently translates to this TP address
		if (tpAddress != null && tpAddress.equals(translation)) {
			removeTranslationInPersistence(rfGroupAddress);
		}
	}
	
	/**
	 * Unlike removal, no check against an existing translation is made before writing.
	 */
	private void addTranslationInPersistence(Request request) throws AddressingException {
		ExtendedGroupAddress rfAddress = linkRequestUtils.getRfAddress(request);
		GroupAddress tpAddress = linkRequestUtils.getTpAddress(request);
		addTranslationInPersistence(rfAddress, tpAddress);
	}

	/**
	 * The address is added to the in-memory data point before the save, so if
	 * updateDatapointGroupAddresses throws, the object already holds the address while the
	 * exception reaches the caller.
	 */
	private void addAddressToDatapointInPersistence(Channel channel, DataPoint dp, GroupAddress address) throws AddressingException {
		if (dp != null) {
			dp.add(address);
			try {
				channelDao.updateDatapointGroupAddresses(channel, dp);
			} catch (ChannelException e) {
				throw new AddressingException("error while adding group address to datapoint in persistence", e, AddressingExceptionCode.UNKNOWN_ERROR);
			}
		}
		else {
			logger.error("null datapoint in parameter");
		}
	}
	
	/**
	 * The coupler DAO takes the TP address first and the RF address second, the reverse of this
	 * method's parameters.
	 */
	private void addTranslationInPersistence(ExtendedGroupAddress rfAddress, GroupAddress tpAddress) throws AddressingException {
		try {
			knxCouplerDAO.setTranslation(tpAddress, rfAddress);
		} catch (KnxCouplerException e1) {
			throw new AddressingException("Impossible to add translation request to the requestManager or in configTree", e1,
					AddressingExceptionCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * Same order as the add path: the in-memory data point loses the address before the save is
	 * attempted.
	 */
	private void removeAddressFromDatapointInPersistence(GroupAddress groupAddress, Channel channel, DataPoint dp) throws AddressingException {
		if (dp != null) {
			dp.remove(groupAddress);
			try {
				channelDao.updateDatapointGroupAddresses(channel, dp);
			} catch (ChannelException e) {
				throw new AddressingException("error while removing group address to datapoint in persistence", e, AddressingExceptionCode.UNKNOWN_ERROR);
			}
		}
		else {
			logger.error("null datapoint in parameter");
		}
	}
	
	/**
	 * The translation is removed by its RF address alone.
	 */
	private void removeTranslationInPersistence(ExtendedGroupAddress rfGroupAddress) throws AddressingException {
		try {
			knxCouplerDAO.removeTranslation(rfGroupAddress);
		} catch (KnxCouplerException e1) {
			throw new AddressingException("Impossible to add translation request to the requestManager or in memory", e1,
					AddressingExceptionCode.UNKNOWN_ERROR);
		}
	}
}

/*
 * Shared base for localization services: holds the bus communicator, event admin, group address
 * repository and channel DAO, and publishes detection events. Subclasses add channels to
 * channelsPhysicallyLocalizedOnce when a physical effect starts. switchOffEveryChannel later
 * writes 0 to each such channel's supervision group address and empties the collection. That
 * address is found by taking the first input datapoint with connection code 1 and then the first
 * of its addresses the repository flags as supervision.
 */
package com.welvera.txa100.easy.knx.localization.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.welvera.utils.events.EventConsumerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLocalizationService extends AbstractAsyncEventHandler {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractLocalizationService.class);

	protected KnxCommunicator knxCommunicator;

	protected EventAdmin eventAdmin;

	protected GroupAddressRepository groupAddressRepository;

	protected ChannelDAO channelDao;

	/**
	 * Filled by subclasses when a physical effect starts and emptied by switchOffEveryChannel; as
	 * a list it can hold the same channel more than once.
	 */
	protected Collection<Channel> channelsPhysicallyLocalizedOnce = new ArrayList<>();

	public AbstractLocalizationService(final EventConsumerManager eventConsumerManager,
			final KnxCommunicator knxCommunicator, final EventAdmin eventAdmin,
			final GroupAddressRepository groupAddressRepository, final ChannelDAO channelDao) {
		super();
		// eventConsumerManager is a field inherited from the async event handler base, set here
		// rather than through super.
		this.eventConsumerManager = eventConsumerManager;
		this.knxCommunicator = knxCommunicator;
		this.eventAdmin = eventAdmin;
		this.groupAddressRepository = groupAddressRepository;
		this.channelDao = channelDao;
	}

	/**
	 * Publishes the channel index and sender address under the given topic; EventAdmin.postEvent
	 * delivers asynchronously, so handlers run after this returns.
	 */
	protected void postEvent(final int channelIndex, final int individualAddress, final String topic) {
		final Map<String, Object> params = new HashMap<>();
		params.put("channelIndex", channelIndex);
		params.put("individualAddress", individualAddress);

		LOGGER.debug("post Event : " + topic);
		eventAdmin.postEvent(new Event(topic, params));
	}

	/**
	 * Does nothing by default.
	 * 
	 * @param sourceAsIndividualAddress
	 * @throws LocalizationException
	 */
	public void stopLocalizationMode(final GroupAddress sourceAsIndividualAddress) throws LocalizationException {
	}

	/**
	 * Does nothing by default.
	 * 
	 * @param sourceAsIndividualAddress
	 * @throws LocalizationException
	 */
	public void startLocalizationMode(final GroupAddress sourceAsIndividualAddress) throws LocalizationException {
	}

	/**
	 * Channels with no on/off input datapoint or no supervision address are skipped; a failed
	 * write is logged and the loop continues with the next channel.
	 */
	protected void switchOffEveryChannel() {
		for (final Channel channel : channelsPhysicallyLocalizedOnce) {
			final GroupAddress supervisionGroupAddress = getSupervisionGroupAddress(getOnOffInputDtp(channel));
			if (supervisionGroupAddress != null) {
				try {
					knxCommunicator.groupValueWrite(supervisionGroupAddress, 0);
				} catch (final KnxCommunicatorException e) {
					// The log reports the channel index minus one.
					LOGGER.error("error while trying to set off visual effect on channel " + (channel.getIndex() - 1)
							+ " of product " + channel.getProductId(), e);
				}
			}
		}
		// Cleared even when writes failed, so a channel whose switch-off failed is not retried on
		// the next call.
		channelsPhysicallyLocalizedOnce.clear();
	}

	/**
	 * Returns the first address the repository flags as supervision, or null for a null datapoint
	 * or no match. Extended addresses are rebuilt as plain GroupAddress from getAddress before the
	 * check and returned in that plain form.
	 */
	private GroupAddress getSupervisionGroupAddress(final DataPoint onOffInputDtp) {
		if (onOffInputDtp != null) {
			for (GroupAddress ga : onOffInputDtp.getAddressSet()) {
				if (ga instanceof ExtendedGroupAddress) {
					ga = new GroupAddress(((ExtendedGroupAddress) ga).getAddress());
				}
				if (groupAddressRepository.isASupervisionGroupAddress(ga)) {
					return ga;
				}
			}
		}
		return null;
	}

	/**
	 * First input datapoint carrying a connection code equal to 1; null when the channel has none.
	 */
	private DataPoint getOnOffInputDtp(final Channel channel) {
		for (final DataPoint dtp : channel.getDatapointList()) {
			if (dtp.isInput()) {
				for (final ConnectionCode cc : dtp.getConnectionCodes()) {
					if (cc.getCode() == 1) {
						return dtp;
					}
				}
			}
		}
		return null;
	}

}

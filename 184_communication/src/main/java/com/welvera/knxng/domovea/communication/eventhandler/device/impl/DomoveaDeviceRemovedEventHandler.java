/*
 * Handles the DOMOVEA device REMOVED topic by clearing the isExportable flag on TXA100 channels.
 * When the mapped id is a channel, only that channel is updated; otherwise the id is treated as a
 * product, its channels are fetched through ChannelDAO, and only the ones DeviceMapper accepts as
 * devices are updated.
 */
package com.welvera.knxng.domovea.communication.eventhandler.device.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaDeviceRemovedEventHandler implements TopicsEventHandler {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private ChannelManager channelManager;

	private DeviceIdentifierMapper deviceIdentifierMapper;

	private ChannelDAO channelDAO;

	private DeviceMapper deviceMapper;

	public DomoveaDeviceRemovedEventHandler(ChannelManager channelManager,
			DeviceIdentifierMapper deviceIdentifierMapper, ChannelDAO channelDAO, DeviceMapper deviceMapper) {
		this.channelManager = channelManager;
		this.deviceIdentifierMapper = deviceIdentifierMapper;
		this.channelDAO = channelDAO;
		this.deviceMapper = deviceMapper;
	}

	/**
	 * Same single-entry map as in the added handler, but carrying false.
	 */
	private Map<String, Object> getPropertiesExportableFalse() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("isExportable", false);

		return properties;
	}

	@Override
	public void handleEvent(Event event) {
		try {
			Long txa100Id = Long.valueOf(this.deviceIdentifierMapper.getTxa100Id((Integer) event.getProperty("deviceId")));
			if (this.deviceIdentifierMapper.isChannel(txa100Id)) {
				this.channelManager.updateChannel(txa100Id, getPropertiesExportableFalse());
			} else {
				// for products
				List<Channel> channels = this.channelDAO.getChannels(new ChannelFilterBuilder()
						.withProductIds(Arrays.asList(txa100Id)).build());
				// Each qualifying channel is updated separately; the catch sits outside the loop,
				// so a ChannelException on one channel leaves the remaining channels unchanged.
				for (Channel channel : channels) {
					// match "nature" in DOMOVEA
					if (this.deviceMapper.isADevice(channel)) {
						this.channelManager.updateChannel(channel.getId(), getPropertiesExportableFalse());
					}
				}
			}
		} catch (ChannelException e) {
			this.logger.error("error while handling DOMOVEA device removed event", e);
		} catch (DomoveaMappingException e) {
			// Logged at debug rather than error because a device removed twice no longer maps;
			// only the message is logged, without the stack trace.
			this.logger.debug("device does not exist. It may have been removed already : {}", e.getMessage());
		}
	}

	@Override
	public Collection<String> getTopics() {
		// Compared with the event topic when the factory routes events to this handler.
		return Arrays.asList("com/welvera/domovea/device/REMOVED");
	}
}

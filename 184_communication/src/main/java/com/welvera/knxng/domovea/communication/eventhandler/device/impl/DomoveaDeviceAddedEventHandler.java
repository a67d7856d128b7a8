/*
 * Handles the DOMOVEA device ADDED topic by marking the matching TXA100 channel as exportable. The
 * integer deviceId from the event is translated through DeviceIdentifierMapper, and only
 * identifiers that map to a channel are updated, so products are left untouched.
 */
package com.welvera.knxng.domovea.communication.eventhandler.device.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.easy.channel.ChannelManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaDeviceAddedEventHandler implements TopicsEventHandler {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private ChannelManager channelManager;

	private DeviceIdentifierMapper deviceIdentifierMapper;

	public DomoveaDeviceAddedEventHandler(ChannelManager channelManager,
			DeviceIdentifierMapper deviceIdentifierMapper) {
		this.channelManager = channelManager;
		this.deviceIdentifierMapper = deviceIdentifierMapper;
	}

	@Override
	public void handleEvent(Event event) {
		try {
			// The mapper returns the TXA100 id as a string, so it is parsed here; a
			// DomoveaMappingException from the mapper is logged below as a device that does not
			// exist.
			Long txa100Id = Long.valueOf(this.deviceIdentifierMapper.getTxa100Id((Integer) event.getProperty("deviceId")));
			if (this.deviceIdentifierMapper.isChannel(txa100Id)) {
				this.channelManager.updateChannel(txa100Id, getPropertiesExportableTrue());
			}
		} catch (ChannelException e) {
			this.logger.error("error while handling DOMOVEA device added event", e);
		} catch (DomoveaMappingException e) {
			this.logger.error("device does not exist", e);
		}
	}

	/**
	 * Builds a new single-entry map on each call, so ChannelManager always receives its own
	 * instance.
	 */
	private Map<String, Object> getPropertiesExportableTrue() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("isExportable", true);

		return properties;
	}

	@Override
	public Collection<String> getTopics() {
		// Compared with the event topic when the factory routes events to this handler.
		return Arrays.asList("com/welvera/domovea/device/ADDED");
	}
}

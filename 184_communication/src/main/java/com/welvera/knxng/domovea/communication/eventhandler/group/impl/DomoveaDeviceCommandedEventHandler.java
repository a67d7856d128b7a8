/*
 * Sets or clears the commanded state of a channel within a group from a device-commanded event.
 * Both the group id and the device id must be present, and the device id is mapped to its internal
 * identifier. Only channels are updated; products are logged at debug level. Group and mapping
 * failures are logged, not rethrown.
 */
package com.welvera.knxng.domovea.communication.eventhandler.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaDeviceCommandedEventHandler implements TopicsEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private DeviceIdentifierMapper deviceIdentifierMapper;
	private DeviceGroupManager deviceGroupManager;

	public DomoveaDeviceCommandedEventHandler(
			DeviceIdentifierMapper deviceIdentifierMapper,
			DeviceGroupManager deviceGroupManager) {
		this.deviceIdentifierMapper = deviceIdentifierMapper;
		this.deviceGroupManager = deviceGroupManager;
	}

	public void handleEvent(Event event) {
		Long groupId = null;
		Integer domoveaDeviceId = null;
		try {
			groupId = (Long) event.getProperty("groupId");
			domoveaDeviceId = (Integer) event.getProperty("deviceId");
			// If either value is missing, handling ends with an error log that names both values.
			if (groupId != null && domoveaDeviceId != null) {
				Long txa100Id = Long.valueOf(deviceIdentifierMapper
						.getTxa100Id(domoveaDeviceId));
				// Retrieve the commanded flag. If property is null, default value is considered to be false.
				Boolean isCommanded = event.getProperty("isCommanded") != null && (Integer) event.getProperty("isCommanded") == 1;
				// set the commanded state only if the device is a channel
				if(deviceIdentifierMapper.isChannel(txa100Id)) {
					// The flag is true only for an integer value of exactly 1, so an absent
					// property, 0 or 2 all clear the commanded state.
					if (isCommanded) {
						deviceGroupManager.setDeviceToCommanded(txa100Id,
								groupId);
					} else {
						deviceGroupManager.setDeviceToNotCommanded(txa100Id,
								groupId);
					}
				} else {
					// The group membership of a product is left untouched; only the log records
					// the skipped event.
					logger.debug("device {} is not a channel, it cannot be commanded by group", txa100Id);
				}
			} else {
				logger.error(
						"bad parameters (groupId {}; domoveaDeviceId {}) in event, nothing is done",
						groupId, domoveaDeviceId);
			}
		} catch (DeviceGroupException | DomoveaMappingException e) {
			logger.error("error while handling group DOMOVEA event", e);
		}
	}

	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/domovea/group/device/COMMANDED");
	}
}

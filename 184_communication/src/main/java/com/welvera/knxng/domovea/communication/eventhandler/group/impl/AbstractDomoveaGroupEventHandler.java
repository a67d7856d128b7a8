/*
 * Shared base for handlers of device-to-group events. handleEvent reads the group id and the
 * device id from the event, maps the device id to its internal identifier, and passes both to
 * updateGroupWithDevice, which each subclass implements. Mapping and communication failures are
 * logged rather than rethrown, so one bad event does not stop the handler.
 */
package com.welvera.knxng.domovea.communication.eventhandler.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDomoveaGroupEventHandler implements TopicsEventHandler {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	protected DeviceIdentifierMapper deviceIdentifierMapper;

	protected DeviceGroupManager deviceGroupManager;

	public AbstractDomoveaGroupEventHandler(
			DeviceIdentifierMapper deviceIdentifierMapper,
			DeviceGroupManager deviceGroupManager) {
		this.deviceIdentifierMapper = deviceIdentifierMapper;
		this.deviceGroupManager = deviceGroupManager;
	}

	public void handleEvent(Event event) {
		try {
			// The group id property must be a Long and the device id an Integer; an event without
			// a group id is only logged.
			Long groupId = (Long) event.getProperty("groupId");
			if (groupId != null) {
				Long txa100Id = Long.valueOf(deviceIdentifierMapper
						.getTxa100Id((Integer) event.getProperty("deviceId")));
				updateGroupWithDevice(groupId, txa100Id);
			} else {
				logger.error("no group id in event, nothing is done");
			}
		} catch (DomoveaCommunicationException | DomoveaMappingException e) {
			logger.error("error while handling group DOMOVEA event", e);
		}
	}

	/**
	 * Called only with a non-null group id; implementations wrap their own failures in
	 * DomoveaCommunicationException so the catch above logs them.
	 */
	protected abstract void updateGroupWithDevice(Long groupId, Long txa100Id)
			throws DomoveaCommunicationException;

	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/domovea/group/device/ADDED");
	}
	
}

/*
 * Base for dispatchers that react to a device joining or leaving a group. The incoming event names
 * a group and a device; the device is mapped to zero or more outgoing identifiers, and one event
 * is posted for each identifier. Subclasses supply only the outgoing topic through
 * getSentEventTopic.
 */
package com.welvera.knxng.domovea.communication.dispatcher.group.impl;

import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;

import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGroupModifiedEventDispatcher {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	private EventAdmin eventAdmin;
	private DeviceIdentifierMapper deviceIdentifierMapper;
	
	public AbstractGroupModifiedEventDispatcher(DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils, EventAdmin eventAdmin, DeviceIdentifierMapper deviceIdentifierMapper) {
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
		this.eventAdmin = eventAdmin;
		this.deviceIdentifierMapper = deviceIdentifierMapper;
	}
	
	public void handleEvent(Event event) { 
		Long groupId = (Long) event.getProperty("deviceGroupId");
		if (groupId != null) {
			// Group properties are fetched again for each mapped id. A device mapped to ids 3 and
			// 7 gives two events, one with deviceId 3 and one with deviceId 7.
			for (Integer domoveaId : this.deviceIdentifierMapper.getDomoveaV2Ids((Long) event.getProperty("deviceId"))) {
				try {
					Map<String, Object> properties = dispatcherPropertiesUtils.getGroupProperties(groupId);
					properties.put("deviceId", domoveaId);
					eventAdmin.postEvent(new Event(getSentEventTopic(), properties));
				} catch (DomoveaCommunicationException e) {
					this.logger.error("error while sending group modification event {}",getSentEventTopic(), e);
				}
			}
		} else {
			logger.error("event {} is not sent, group id is null",getSentEventTopic(), groupId);
		}
	}
	
	protected abstract String getSentEventTopic();
}

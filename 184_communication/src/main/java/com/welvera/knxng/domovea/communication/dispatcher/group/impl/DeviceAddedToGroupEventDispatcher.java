/*
 * Concrete group-membership dispatcher for additions. It subscribes to the device-added-to-group
 * topic and names the outgoing group-device-added topic; the inherited handleEvent does the
 * lookup, the identifier mapping and the posting.
 */
package com.welvera.knxng.domovea.communication.dispatcher.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.EventAdmin;

public class DeviceAddedToGroupEventDispatcher extends AbstractGroupModifiedEventDispatcher implements TopicsEventHandler {
	
	public DeviceAddedToGroupEventDispatcher(DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils, EventAdmin eventAdmin, DeviceIdentifierMapper deviceIdentifierMapper) {
		super(dispatcherPropertiesUtils, eventAdmin, deviceIdentifierMapper);
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/group/DEVICE_ADDED");
	}
	
	/**
	 * The base class reads this for each posted event and for its error log messages.
	 */
	@Override
	protected String getSentEventTopic() {
		return "com/hager/txa100/group/device/ADDED";
	}

}

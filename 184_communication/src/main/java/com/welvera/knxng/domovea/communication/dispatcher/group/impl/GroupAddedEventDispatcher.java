/*
 * Publishes a newly added device group. The group id from the incoming event is used to fetch both
 * group and location properties, which are merged into one map and posted on the outgoing
 * group-added topic. If a lookup fails, the error is logged and nothing is posted.
 */
package com.welvera.knxng.domovea.communication.dispatcher.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupAddedEventDispatcher implements TopicsEventHandler {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	private EventAdmin eventAdmin;
	
	public GroupAddedEventDispatcher(DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils, EventAdmin eventAdmin) {
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
		this.eventAdmin = eventAdmin;
	}
	
	@Override
	public void handleEvent(Event event) {
		try {
		    Long groupId = (Long) event.getProperty("deviceGroupId");
			Map<String, Object> properties = dispatcherPropertiesUtils.getGroupProperties(groupId);
			// Location entries are merged after group entries, so a key present in both ends up
			// with the location value.
			properties.putAll(dispatcherPropertiesUtils.getLocationProperties(groupId));
			eventAdmin.postEvent(new Event("com/hager/txa100/group/ADDED", properties));
		} catch (DomoveaCommunicationException e) {
			// The caught exception ends handling for this event; no retry is made.
			logger.error("error while dispatching device group added event to DOMOVEA", e);
		}
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/group/ADDED");
	}

}

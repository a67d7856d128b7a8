/*
 * Publishes a batch of imported device groups as one outgoing event. For each group id in the
 * incoming list, group and location properties are merged and stored under the id's string form,
 * and the resulting map becomes the event's properties. A lookup failure for any id is logged and
 * stops the whole batch, so no event is posted.
 */
package com.welvera.knxng.domovea.communication.dispatcher.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupImportedEventDispatcher implements TopicsEventHandler {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	private EventAdmin eventAdmin;
	
	public GroupImportedEventDispatcher(DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils, EventAdmin eventAdmin) {
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
		this.eventAdmin = eventAdmin;
	}
	
	@Override
	public void handleEvent(Event event) {
		try {
			List<Long> groupIds = (List<Long>) event.getProperty("deviceGroupId");
			// A missing list posts nothing, while an empty list posts an event with no properties.
			if (groupIds != null) {
				Map<String, Object> params = new HashMap<String, Object>();
				for (Long id : groupIds) {
					Map<String, Object> properties = dispatcherPropertiesUtils.getGroupProperties(id);
					properties.putAll(dispatcherPropertiesUtils.getLocationProperties(id));
					// Example: ids 5 and 12 produce the keys "5" and "12", each holding that
					// group's merged map.
					params.put(id.toString(), properties);
				}
				
				eventAdmin.postEvent(new Event("com/hager/txa100/groups/IMPORTED", params));
			}
		} catch (DomoveaCommunicationException e) {
			logger.error("error while dispatching device group added event to DOMOVEA", e);
		}
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/group/IMPORTED");
	}

}

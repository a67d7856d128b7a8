/*
 * Reacts to topology service updates whose update type is UPDATED and republishes the first listed
 * location as a group update. The id string is parsed to a Long, its location properties are
 * fetched through the helper and posted on the outgoing group-updated topic. Lookup failures are
 * logged, and the event is dropped.
 */
package com.welvera.knxng.domovea.communication.dispatcher.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyUpdatedEventDispatcher implements TopicsEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	private EventAdmin eventAdmin;

	public TopologyUpdatedEventDispatcher(DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils,
			EventAdmin eventAdmin) {
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
		this.eventAdmin = eventAdmin;
	}

	@Override
	public void handleEvent(Event event) {
		
		if (filter(event)) {
			try {
				List<String> locationIds = (List<String>) event.getProperty("topologyUpdateServiceListId");
				// Only the first entry counts: a list of "42" and "43" yields 42. A null or empty
				// list passes null to the location lookup.
				Long locationId = CollectionUtils.isNullOrEmpty(locationIds) ? null : Long.valueOf(locationIds.get(0));
				Map<String, Object> properties = dispatcherPropertiesUtils.getLocationProperties(locationId);
				eventAdmin.postEvent(new Event("com/hager/txa100/group/UPDATED", properties));
			} catch (DomoveaCommunicationException e) {
				logger.error("error while dispatching device group added event to DOMOVEA", e);
			}
		}
	}


	private boolean filter(Event event) {
		// Comparing from the literal side means a missing update type cannot throw; any other
		// value, or none, is ignored.
		return event != null && "UPDATED".equals(event.getProperty("topologyUpdateType"));
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/hg/osgi/fwk/services/topology/UPDATED");
	}

}

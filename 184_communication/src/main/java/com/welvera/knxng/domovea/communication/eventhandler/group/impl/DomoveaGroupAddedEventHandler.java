/*
 * Creates a location for each group-added event and remembers which external group id it came
 * from. The event must carry an originalId string. The location is built from the event's
 * properties and stored through the locations service, and its id is then mapped to that original
 * id in the shared GroupIdMatcher.
 */
package com.welvera.knxng.domovea.communication.eventhandler.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.common.GroupIdMatcher;
import com.welvera.knxng.domovea.communication.eventhandler.DomoveaEventHandlerUtils;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaGroupAddedEventHandler implements TopicsEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private LocationsService locationsService;
	private GroupIdMatcher groupIdMatcher;

	public DomoveaGroupAddedEventHandler(LocationsService locationsService,
			GroupIdMatcher groupIdMatcher) {
		this.locationsService = locationsService;
		this.groupIdMatcher = groupIdMatcher;
	}

	public void handleEvent(Event event) {
		try {
			String originalId = (String) event.getProperty("originalId");
			
			if(originalId != null) {
				Location location = DomoveaEventHandlerUtils
						.getLocation(event);
				// The mapping is recorded only after the location is stored, so a
				// TopologyException here leaves no entry for the original id.
				locationsService.addLocation(location);
				groupIdMatcher.put(location.getId(), originalId);
			} else {
				logger.error("no group id is received in DOMOVEA event");
			}
		} catch (TopologyException e) {
			logger.error("error while handling DOMOVEA event", e);
		}
	}

	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/domovea/group/ADDED");
	}

}

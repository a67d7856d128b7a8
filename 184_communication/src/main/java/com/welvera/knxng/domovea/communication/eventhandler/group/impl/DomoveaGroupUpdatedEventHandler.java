/*
 * Applies group-updated events to the matching location. When the event carries a group id, a
 * location is rebuilt from the event's properties and passed to the locations service as an
 * update; topology failures are logged.
 */
package com.welvera.knxng.domovea.communication.eventhandler.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.eventhandler.DomoveaEventHandlerUtils;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaGroupUpdatedEventHandler implements TopicsEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private LocationsService locationsService;

	public DomoveaGroupUpdatedEventHandler(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	public void handleEvent(Event event) {
		try {
			Long groupId = (Long) event.getProperty("groupId");
			// The group id is only checked for presence; the location sent for the update is built
			// from the whole event, not from this value.
			if (groupId != null) {
				locationsService.updateLocation(DomoveaEventHandlerUtils
						.getLocation(event));
			} else {
				logger.error("no group id is received in DOMOVEA event");
			}
		} catch (TopologyException e) {
			logger.error("error while handling DOMOVEA event", e);
		}
	}

	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/domovea/group/UPDATED");
	}

}

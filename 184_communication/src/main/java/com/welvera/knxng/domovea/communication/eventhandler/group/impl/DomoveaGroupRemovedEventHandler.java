/*
 * Removes a location when its group is deleted. Before the location is removed, every channel and
 * then every product located there is taken out of the group and moved to another group holding
 * it, or to the topology root. Only after that are the location and its GroupIdMatcher entry
 * deleted.
 */
package com.welvera.knxng.domovea.communication.eventhandler.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.common.GroupIdMatcher;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaGroupRemovedEventHandler implements TopicsEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private LocationsService locationsService;
	private GroupIdMatcher groupIdMatcher;
	private DeviceMover deviceMover;

	public DomoveaGroupRemovedEventHandler(LocationsService locationsService,
			GroupIdMatcher groupIdMatcher, DeviceMover deviceMover) {
		this.locationsService = locationsService;
		this.groupIdMatcher = groupIdMatcher;
		this.deviceMover = deviceMover;
	}

	public void handleEvent(Event event) {
		try {
			Long removedLocationId = (Long) event.getProperty("groupId");
			if (removedLocationId != null) {
				// removes devices from the removed group and move them to
				// another location
				deviceMover.moveChannels(String.valueOf(removedLocationId));
				deviceMover.moveProducts(String.valueOf(removedLocationId));
				// A failed move throws before this point, so the location and its id mapping stay
				// in place and the error is only logged.
				locationsService.removeLocation((Long) event
						.getProperty("groupId"));
				groupIdMatcher.remove(removedLocationId);
			} else {
				logger.error("no group id is received in DOMOVEA event");
			}
		} catch (TopologyException | DomoveaCommunicationException e) {
			logger.error("error while handling DOMOVEA event", e);
		}
	}

	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/domovea/group/REMOVED");
	}

}

/*
 * Builds a topology Location from the group properties carried by a DOMOVEA event.
 */
package com.welvera.knxng.domovea.communication.eventhandler;

import com.hg.osgi.fwk.services.topology.Location;

import org.osgi.service.event.Event;

public class DomoveaEventHandlerUtils {
	private DomoveaEventHandlerUtils() {
		// no op
	}

	public static Location getLocation(Event event) {
		Location location = new Location();

		// groupId is set only when it is a Long, so any other type leaves the id at the Location
		// default.
		if (event.getProperty("groupId") instanceof Long) {
			location.setId((Long) event.getProperty("groupId"));
		}

		location.setParentId((Long) event.getProperty("groupParentId"));

		location.setName((String) event.getProperty("groupName"));
		location.setDescription((String) event.getProperty("groupDescription"));

		return location;
	}
}

/*
 * Relays a group removal. It first drops the group id from the shared group id matcher, then
 * republishes the id under the key groupId on the outgoing group-removed topic.
 */
package com.welvera.knxng.domovea.communication.dispatcher.group.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.common.GroupIdMatcher;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class GroupRemovedEventDispatcher implements TopicsEventHandler {

	private EventAdmin eventAdmin;
	private GroupIdMatcher groupIdMatcher;
	
	public GroupRemovedEventDispatcher(EventAdmin eventAdmin, GroupIdMatcher groupIdMatcher) {
		this.eventAdmin = eventAdmin;
		this.groupIdMatcher = groupIdMatcher;
	}
	
	@Override
	public void handleEvent(Event event) {
		Long locationId = (Long) event.getProperty("deviceGroupId");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("groupId", locationId);
		// The matcher drops the id before the post, so it no longer holds that id by the time the
		// outgoing event is queued.
		groupIdMatcher.remove(locationId);
		eventAdmin.postEvent(new Event("com/hager/txa100/group/REMOVED", properties));
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/group/REMOVED");
	}

}

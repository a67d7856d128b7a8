package com.hg.osgi.fwk.update.rest.core.events;

import com.hg.osgi.fwk.update.UpdateEvent;
import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * This class aims at dispatching an event (referenced by a topic) toward the client.
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher 
{

	/**
	 * Set by the component runtime through bindEventAdmin. It is null between unbind and the next
	 * bind.
	 */
	@Reference
	EventAdmin eventAdmin;
	



	/**
	 * Sends an event on the event bus with the given topic and params.
	 * 
	 * @param topic the topic of the event to send
	 * @param params the params of the event to send
	 */
	@Override
	public void sendEvent(String topic, Map<String, Object> params)
	{		
		// postEvent delivers asynchronously, so sendEvent returns before any handler has run.
		Event event = new Event(topic, params);
		eventAdmin.postEvent(event);
	}
	
	/**
	 * Maps internal update and server event topics to the topics published to the client. Each key
	 * is the UpdateEvent prefix plus the constant's string form.
	 */
	public Map<String, String>  getTopics() {
		Map<String, String> topicsMap = new HashMap<String, String>();
		
		// update event admin
		topicsMap.put("com/welvera/services/update/UpdateEvent/" + UpdateEvent.AVAILABLE,  																			EventDispatcherConstants.REST_TOPIC_UPDATE_AVAILABLE);
		topicsMap.put("com/welvera/services/update/UpdateEvent/" + UpdateEvent.STARTED,   																			EventDispatcherConstants.REST_TOPIC_UPDATE_STARTED);
		topicsMap.put("com/welvera/services/update/UpdateEvent/" + UpdateEvent.CONFIGURATIONCHANGED,   																			EventDispatcherConstants.REST_TOPIC_UPDATE_CONFIGURATION_CHANGED);
		// A state change is published as an update-info change, because the client reads progress
		// and status from the updateinfo resource.
		topicsMap.put("com/welvera/services/update/UpdateEvent/" + UpdateEvent.STATECHANGED,   																			EventDispatcherConstants.REST_TOPIC_UPDATE_INFO_CHANGED);		
		
		// server event admin
		topicsMap.put("com/welvera/services/server/STARTED",   																			EventDispatcherConstants.SERVER_STARTED_TOPIC);		

		return topicsMap;
	}
	
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		// Clears the field only if the service going away is the one held. This way an unbind
		// arriving after a newer bind does not drop the replacement.
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}
}

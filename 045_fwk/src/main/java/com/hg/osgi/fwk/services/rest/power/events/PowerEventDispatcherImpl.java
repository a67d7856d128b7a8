/*
 * Declarative Services component pairing power manager event topics with REST power source topics.
 * getTopics maps each incoming topic, a fixed prefix plus a PowerEvents value, to its UP or DOWN
 * counterpart, and sendEvent posts an event on a given topic through the bound EventAdmin.
 */
package com.hg.osgi.fwk.services.rest.power.events;

import com.hg.osgi.fwk.services.power.PowerEvents;
import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class PowerEventDispatcherImpl extends AbstractEventDispatcher
{
	@Reference
	EventAdmin eventAdmin;
	
	@Override
	public void sendEvent(String topic, Map<String, Object> params) 
	{
		Event event = new Event(topic, params);
		// postEvent is asynchronous, so this returns before handlers run; eventAdmin must be bound
		// or this throws NullPointerException.
		eventAdmin.postEvent(event);
	}

	@Override
	public Map<String, String> getTopics()
	{
		Map<String, String> topics = new HashMap<String, String>();
		
		topics.put("com/welvera/osgi/fw/services/powermanager/PowerEvent/" + PowerEvents.UP, EventDispatcherConstants.REST_POWERSOURCE_UP);
		topics.put("com/welvera/osgi/fw/services/powermanager/PowerEvent/" + PowerEvents.DOWN, EventDispatcherConstants.REST_POWERSOURCE_DOWN);

		return topics;
	}
	
	protected void bindEventAdmin(EventAdmin eventAdmin) 
	{
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) 
	{
		// Identity check keeps a replacement EventAdmin bound before the old one is unbound.
		if(this.eventAdmin == eventAdmin) 
		{
			this.eventAdmin = null;
		}
	}
}

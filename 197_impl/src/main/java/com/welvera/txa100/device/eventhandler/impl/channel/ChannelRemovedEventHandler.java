/*
 * On a channel REMOVED event, looks up the channel's Domovea id. If one is mapped, it posts a
 * device REMOVED event carrying channelId and deviceId, then removes the channel's entry from the
 * identifier mapper. A channel without a mapped id produces no event and no removal.
 */
package com.welvera.txa100.device.eventhandler.impl.channel;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.device.eventhandler.impl.activator.AbstractActivatableEventHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ChannelRemovedEventHandler extends AbstractActivatableEventHandler implements ActivatableEventHandler, TopicsEventHandler {
	
	private EventAdmin eventAdmin;
	private DeviceIdentifierMapper deviceIdentifierMapper;
	
    public ChannelRemovedEventHandler(EventAdmin eventAdmin, DeviceIdentifierMapper deviceIdentifierMapper) {
		this.eventAdmin = eventAdmin;
		this.deviceIdentifierMapper = deviceIdentifierMapper;
	}
    
	@Override
    protected void handleEventIfActivated(final Event event) {
   		// channel.id is cast to Long; if the property is absent, null is passed to the mapper
   		// unchanged.
   		final Long channelId = (Long) event.getProperty("channel.id");
   		final Integer domoveaId = deviceIdentifierMapper.getChannelDomoveaV2Id(channelId);
   		if (domoveaId != null) {
   			// The event map holds the id read beforehand, and the mapper entry is removed only
   			// after the post has been made.
   			final Map<String, Object> properties = new HashMap<>();
   			properties.put("channelId", channelId);
   	   		properties.put("deviceId", domoveaId);
   			eventAdmin.postEvent(new Event("com/welvera/knxng/device/REMOVED", properties));
   			deviceIdentifierMapper.removeTxa100Id(channelId);
   		}
    }
	
	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/services/channel/ChannelEvent/REMOVED");
	}

}

/*
 * Posts OSGi events for the REST layer and supplies a mapping from the knxng service event topics
 * to the REST topics in ChannelDispatcherConstants. sendEvent wraps a topic and its parameters
 * into an Event and hands it to the bound EventAdmin. The bind and unbind methods manage that
 * reference.
 */
package com.welvera.txa100.easy.channel.rest.events;

import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    @Reference
    EventAdmin eventAdmin;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void sendEvent(String topic, Map<String, Object> params) {

        logger.debug("send event " + topic);
        Event event = new Event(topic, params);
        // postEvent delivers asynchronously, so this method returns before any handler runs.
        eventAdmin.postEvent(event);
    }

    @Override
    public Map<String, String> getTopics() {

        // Builds a new four-entry map on each call, with the knxng topics as keys and the REST
        // topics as values.
        Map<String, String> topics = new HashMap<String, String>();
        topics.put("com/welvera/knxng/services/channel/ChannelEvent/ADDED", ChannelDispatcherConstants.REST_TOPIC_CHANNEL_ADDED);
        topics.put("com/welvera/knxng/services/channel/ChannelEvent/REMOVED", ChannelDispatcherConstants.REST_TOPIC_CHANNEL_REMOVED);
        topics.put("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", ChannelDispatcherConstants.REST_TOPIC_CHANNEL_UPDATED);
        topics.put("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED", ChannelDispatcherConstants.REST_CHANNEL_PARAMETER_UPDATED);
        return topics;
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {

        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {

        // Clears the field only when the departing service is the one held, so a replacement bound
        // before this unbind is kept.
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

}

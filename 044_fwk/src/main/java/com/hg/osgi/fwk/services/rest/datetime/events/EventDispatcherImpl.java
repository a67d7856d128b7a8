/*
 * Declarative Services component that republishes date and time service events under REST topics
 * through OSGi EventAdmin. getTopics pairs each source topic with the REST topic it maps to, and
 * sendEvent posts an event with a given topic and properties. EventAdmin is supplied by the
 * framework through the bind and unbind methods.
 */
package com.hg.osgi.fwk.services.rest.datetime.events;

import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * EventDispatcher.
 *
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    /**
     * Set by bindEventAdmin and cleared by unbindEventAdmin; sendEvent uses whichever instance is
     * current.
     */
    @Reference
    EventAdmin eventAdmin;

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendEvent(final String topic, final Map<String, Object> params) {
        Event event = new Event(topic, params);
        // postEvent delivers asynchronously, so this returns before any handler runs.
        eventAdmin.postEvent(event);
    }

    /**
     * @see com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher#getTopics()
     */
    @Override
    public Map<String, String> getTopics() {
        // Builds a new map on each call, holding two entries that map a source topic to a REST
        // topic.
        Map<String, String> topics = new HashMap<String, String>();
        // An NTP configuration change is mapped to the topic ending in "/ntpserver/UPDATED".
        topics.put("com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED",
                EventDispatcherConstants.REST_TOPIC_NTP_UPDATED);
        // A date configuration change is mapped to the topic ending in
        // "/dateconfiguration/UPDATED".
        topics.put("com/welvera/osgi/fw/services/datetime/DateConfigurationEvent/CHANGED",
                EventDispatcherConstants.REST_TOPIC_DATE_CONF_UPDATED);
        return topics;
    }

    /**
     * OSGi DS bind method.
     * 
     * @param eventAdmin
     *            EventAdmin
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * OSGi DS unbind method.
     * 
     * @param eventAdmin
     *            EventAdmin
     */
    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // The field is cleared only if it still holds the departing service, so an unbind that
        // arrives after a replacement bind keeps the new reference.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}

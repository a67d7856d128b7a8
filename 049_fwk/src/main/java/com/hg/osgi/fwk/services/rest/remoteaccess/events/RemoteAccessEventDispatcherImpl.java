package com.hg.osgi.fwk.services.rest.remoteaccess.events;

import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The RemoteAccess EventDispatcher implementation.
 *
 */
@Component
public class RemoteAccessEventDispatcherImpl extends AbstractEventDispatcher {

    /** The event admin. */
    @Reference
    EventAdmin eventAdmin;

    /**
     * Sends an event with specific topic and with given parameters.
     *
     * @param topic event topic to dispatch
     * @param params parameters required on event
     */
    @Override
    public void sendEvent(final String topic, final Map<String, Object> params) {
        Event event = new Event(topic, params);
        // postEvent delivers asynchronously, so handlers run after this method returns.
        eventAdmin.postEvent(event);
    }

    /**
     * Returns the REST API topics and the corresponding internal topics
     *
     * @return a map with the topics that can be dispatched on this dispatcher
     */
    @Override
    public Map<String, String> getTopics() {
        Map<String, String> topics = new HashMap<String, String>();
        // The key is the topic exposed through the REST API. The value is the internal topic that
        // events are posted on.
        topics.put("com/hg/osgi/fwk/system/remoteAccessEvent/UPDATED", EventDispatcherConstants.REST_REMOTE_ACCESS_TOPIC_UPDATED);
        return topics;
    }

    /**
     * Used to bind EventAdmin.
     *
     * @param eventAdmin the eventAdmin to bind
     */
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Used to unbind EventAdmin.
     *
     * @param admin the eventAdmin to unbind
     */
    protected void unbindEventAdmin(final EventAdmin admin) {
        // Clear the reference only when the departing instance is the one held. A replacement
        // bound before the old unbind is then kept.
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

}

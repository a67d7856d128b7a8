/*
 * Bridges coupler events onto the OSGi EventAdmin under REST-facing topic names. getTopics
 * supplies a fixed table from source topics to the topics in CouplerDispatcherConstants; a source
 * topic is either a full path or a bare name such as "couplerStatus". sendEvent posts an event
 * with the given topic and properties as they are. The EventAdmin field is set and cleared by the
 * bind and unbind methods, and sendEvent relies on one being bound.
 */
package com.welvera.txa100.easy.coupler.rest.events;

import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The Class EventDispatcherImpl.
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    /**
     * The event admin.
     */
    @Reference
    EventAdmin eventAdmin;

    @Override
    public void sendEvent(final String topic, final Map<String, Object> params) {
        final Event event = new Event(topic, params);
        // postEvent queues the event for asynchronous delivery, so sendEvent returns before any
        // handler runs; sendEvent itself does no topic translation.
        eventAdmin.postEvent(event);

    }

    @Override
    public Map<String, String> getTopics() {
        // A new map is built on each call, so a change made by one caller never reaches later
        // calls.
        final Map<String, String> topics = new HashMap<String, String>();
        // Incoming CONFLICT is renamed to "com/welvera/txa100/coupler/CONFLICT"; the FOUND topic
        // keeps its coupler/FOUND suffix but moves under the server services path.
        topics.put("com/welvera/knxng/services/coupler/CONFLICT",
                CouplerDispatcherConstants.REST_TOPIC_COUPLER_CONFLICT);
        topics.put("com/welvera/knxng/services/coupler/FOUND", CouplerDispatcherConstants.REST_COUPLER_FOUND_TOPIC);
        // Each bare name maps to the same name appended to "com/welvera/txa100/", e.g.
        // "couplerAvailableChanged" becomes "com/welvera/txa100/couplerAvailableChanged".
        topics.put("couplerAvailableChanged", CouplerDispatcherConstants.REST_COUPLER_AVAILABLE_CHANGED);
        topics.put("resetFactoryCouplerStart", CouplerDispatcherConstants.REST_COUPLER_RESET_FACTORY_STARTED);
        topics.put("resetFactoryCouplerDone", CouplerDispatcherConstants.REST_COUPLER_RESET_FACTORY_DONE);
        topics.put("resetFactoryCouplerFail", CouplerDispatcherConstants.REST_COUPLER_RESET_FACTORY_FAIL);
        topics.put("couplerStatus", CouplerDispatcherConstants.COUPLER_STATUS);
        topics.put("couplerIgnored", CouplerDispatcherConstants.EVENT_COUPLER_IGNORED);
        topics.put("couplerNotResolved", CouplerDispatcherConstants.EVENT_COUPLER_NOT_RESOLVED);

        return topics;
    }

    /**
     * Bind event admin.
     * 
     * @param eventAdmin the event admin
     */
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Unbind event admin.
     * 
     * @param eventAdmin the event admin
     */
    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
        // Clearing only on an identity match keeps a replacement EventAdmin that was bound before
        // the old one was unbound.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }

    }

}

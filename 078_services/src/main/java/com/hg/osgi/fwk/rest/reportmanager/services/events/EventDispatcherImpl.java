/*
 * Forwards events to the OSGi EventAdmin for the dispatcher base class and supplies a one-entry
 * topic map pointing at the progress topic constant. The component runtime injects EventAdmin
 * through the bind and unbind methods, and sendEvent needs it bound.
 */
package com.hg.osgi.fwk.rest.reportmanager.services.events;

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

    /**
     * Posts asynchronously, so it returns before any handler runs; params become the event's
     * properties.
     */
    @Override
    public void sendEvent(String topic, Map<String, Object> params){
        logger.debug("send event "+topic);
        Event event = new Event(topic, params);
        eventAdmin.postEvent(event);
    }

    @Override
    public Map<String, String> getTopics() {
        Map<String, String> topics = new HashMap<>();
        topics.put("com/hg/osgi/fwk/services/reportgenerator/event/progress", EventDispatcherConstants.EVENT_PROGRESS);
        return topics;
    }

    protected  void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Clears the field only when the departing service is the one held, so a newer binding is
     * kept.
     */
    protected  void unbindEventAdmin(EventAdmin admin) {
        if(eventAdmin == admin) eventAdmin = null;
    }
}

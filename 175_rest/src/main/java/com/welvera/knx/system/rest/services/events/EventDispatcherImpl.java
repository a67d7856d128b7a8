package com.welvera.knx.system.rest.services.events;

import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Service to dispatch events to OSGi through the {@link EventAdmin}.
 */
@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    /** EventAdmin currently used to send {@link Event}. */
    @Reference
    private EventAdmin eventAdmin;

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher#sendEvent(java.lang.String, java.util.Map) */
    @Override
    public void sendEvent(final String topic, final Map<String, Object> params) {
        // postEvent is asynchronous, so the caller goes on before listeners run, and a null
        // eventAdmin after unbind fails here.
        eventAdmin.postEvent(new Event(topic, params));
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher#getTopics() */
    @Override
    public Map<String, String> getTopics() {

        // A fresh map on every call, so callers may change it without touching the dispatcher.
        Map<String, String> topics = new HashMap<>();

        // Keys are the incoming KNX layer topics, and values are the topics they are published
        // under.
        topics.put("com/zalnoren/mbs/services/knx/layerData/ConnectEvent", KnxSystemEventConstants.KNX_MEDIA_CONNECTED);

        topics.put("com/zalnoren/mbs/services/knx/layerData/DisconnectEvent", KnxSystemEventConstants.KNX_MEDIA_DISCONNECTED);

        return topics;
    }

    /**
     * Method called if {@link EventAdmin} service is available.
     *
     * @param eventAdmin
     *            used for event callback
     */
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        // Declarative services sets the reference through this method before the component is
        // used.
        this.eventAdmin = eventAdmin;
    }

    /**
     * Method called if {@link EventAdmin} service is not available any more.
     *
     * @param admin
     *            optional event admin service
     */
    protected void unbindEventAdmin(final EventAdmin admin) {
        // Clears the reference only when the leaving service is the one held, so a late unbind
        // cannot drop a newer binding.
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

}

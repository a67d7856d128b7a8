package com.hg.osgi.fwk.services.rest.system.events;

import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This event handler is used to analyse network event registered
 * by NetworkAdapters instances and forward them as
 * commons network event formatted events.
 */
@Component
@Service
public class NetworkEventHandler extends AbstractEventHandlerProxy {

    @Reference
    private EventAdmin eventAdmin;

    private ServiceRegistration eventHandlerRegistration;

    /**
     * Package-private so tests in the same package can build the expected forwarded topic.
     */
    static final String KNXNG_NETWORK_EVENT_PREFIX = "com/welvera/knxng/services/networkmanager/NetworkEvent/";

    /**
     * Trailing wildcard subscribes to every sub-topic of NetworkAdapter.
     */
    private static final String ZALNOREN_NETWORK_EVENT_MANAGER = "NetworkAdapter/*";

    public NetworkEventHandler() {
        super();
    }

    /**
     * Lets the handler run without the component runtime by injecting the EventAdmin directly.
     */
    public NetworkEventHandler(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Handles activate.
     *
     * @param ctxt the component context
     */
    @Activate
    public void activate(ComponentContext ctxt) {
        // The handler registers itself by hand, because its topic subscription is set at run time
        // rather than declared on the component.
        BundleContext bundleContext = ctxt.getBundleContext();
        registerEventHandler(bundleContext);
    }

    /**
     * Handles deactivate.
     */
    @Deactivate
    public void deactivate() {
        if (eventHandlerRegistration != null) {
            eventHandlerRegistration.unregister();
            eventHandlerRegistration = null;
        }
    }

    private void registerEventHandler(BundleContext bc) {
        Dictionary dict = new Hashtable();
        // EventAdmin delivers only events whose topic matches this pattern.
        dict.put(EventConstants.EVENT_TOPIC, ZALNOREN_NETWORK_EVENT_MANAGER);
        eventHandlerRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
    }

    /**
     * Handles events.
     *
     * @param event the received event
     */
    @Override
    public void doHandleEvent(Event event) {
        // Only the topic is carried over; the original event properties are dropped.
        Event knxngNetworkEvent = getKnxngNetworkEvent(event.getTopic());
        // postEvent is asynchronous, so the caller is not blocked by downstream handlers.
        eventAdmin.postEvent(knxngNetworkEvent);
    }

    private Event getKnxngNetworkEvent(String topic) {
        // Forwarded events always carry an empty property map.
        Map<String, String> properties = new HashMap<>();
        return new Event(KNXNG_NETWORK_EVENT_PREFIX + truncateTopic(topic), properties);
    }

    /**
     * Strips the first segment of the original topic and upper-cases the rest:
     * NetworkAdapter/added -> ADDED
     *
     * @param topic the original topic
     * @return the remaining topic part, upper-cased
     */
    private String truncateTopic(String topic) {
        // With no slash, indexOf gives -1, so the whole topic is kept and upper-cased.
        return topic.substring(topic.indexOf('/') + 1).toUpperCase();
    }

    /*
     * Event emitting part.
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        // Only clears the field if the admin being unbound is the one held, so a newer binding
        // survives an out-of-order unbind.
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}

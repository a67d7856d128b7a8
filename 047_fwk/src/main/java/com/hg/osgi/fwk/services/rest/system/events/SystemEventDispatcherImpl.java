/*
 * Supplies a table that pairs internal framework event topics with the REST topics built in
 * EventDispatcherConstants, and publishes events through the EventAdmin held in a field. getTopics
 * gives the pairing, keyed by internal topic with the REST topic as value, while sendEvent posts a
 * given topic with its parameters. The component runtime injects the EventAdmin through the bind
 * and unbind methods, so sendEvent works only while an admin is bound.
 */
package com.hg.osgi.fwk.services.rest.system.events;

import com.hg.osgi.fwk.services.inputsoutputs.LedEvents;
import com.hg.osgi.fwk.services.platform.HostnameEvents;
import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * This class is used to find all system event emitted by the osgi fw and to send them as REST events.
 */
@Component
public class SystemEventDispatcherImpl extends AbstractEventDispatcher {

    @Reference
    EventAdmin eventAdmin;

    @Override
    public void sendEvent(String topic, Map<String, Object> params) {
        Event event = new Event(topic, params);
        // postEvent delivers asynchronously, so sendEvent returns before any handler has run.
        eventAdmin.postEvent(event);
    }

    @Override
    public Map<String, String> getTopics() {
        // A fresh map is built on every call, so a caller that changes the returned map does not
        // affect later calls.
        final Map<String, String> topics = new HashMap<>();

        topics.put("com/welvera/osgi/fw/services/inputsoutputsmanager/LedEvent/" + LedEvents.STATE_CHANGED,
                EventDispatcherConstants.REST_LEDS_TOPIC_CHANGED);
        topics.put("com/welvera/osgi/fw/services/inputsoutputsmanager/NetworkSwitchEvent/STATE_CHANGED",
                EventDispatcherConstants.REST_NETWORKSWITCH_TOPIC_CHANGED);
        topics.put("com/welvera/osgi/fw/services/inputsoutputsmanager/FrontSwitchEvent/STATE_CHANGED",
                EventDispatcherConstants.REST_FRONTSWITCH_TOPIC_CHANGED);
        topics.put("com/welvera/osgi/fw/services/platformmanager/HostnameEvent/" + HostnameEvents.CHANGED,
                EventDispatcherConstants.REST_HOSTNAME_CHANGED);

        // These keys match what NetworkEventHandler posts, where "NetworkAdapter/added" becomes
        // ".../NetworkEvent/ADDED"; only the ADDED, DISABLED, ENABLED, LINKED, REMOVED and
        // UNLINKED suffixes have entries here.
        topics.put("com/welvera/knxng/services/networkmanager/NetworkEvent" + EventDispatcherConstants.ADDED,
                EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_ADDED);
        // Several internal states share one REST topic: DISABLED and UNLINKED both give
        // DISCONNECTED, and ENABLED and LINKED both give CONNECTED.
        topics.put("com/welvera/knxng/services/networkmanager/NetworkEvent" + EventDispatcherConstants.DISABLED,
                EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_DISCONNECTED);
        topics.put("com/welvera/knxng/services/networkmanager/NetworkEvent" + EventDispatcherConstants.ENABLED,
                EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_CONNECTED);
        topics.put("com/welvera/knxng/services/networkmanager/NetworkEvent" + EventDispatcherConstants.LINKED,
                EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_CONNECTED);
        topics.put("com/welvera/knxng/services/networkmanager/NetworkEvent" + EventDispatcherConstants.REMOVED,
                EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_REMOVED);
        topics.put("com/welvera/knxng/services/networkmanager/NetworkEvent" + EventDispatcherConstants.UNLINKED,
                EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_DISCONNECTED);

        // The REST network interface UPDATED topic comes from this system topic, not from a
        // NetworkEvent suffix.
        topics.put("com/welvera/osgi/fw/system/networkEvent/CHANGED",
                EventDispatcherConstants.REST_NETWORKINTERFACE_TOPIC_UPDATED);

        return topics;
    }

    /**
    * Binds event admin.
    *
    * @param eventAdmin the event admin to use
    */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
    * Unbinds event admin.
    *
    * @param admin the event admin being removed
    */
    protected void unbindEventAdmin(EventAdmin admin) {
        // The field is cleared only when the departing admin is the one held, so an unbind that
        // arrives after a newer bind keeps the new admin.
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}

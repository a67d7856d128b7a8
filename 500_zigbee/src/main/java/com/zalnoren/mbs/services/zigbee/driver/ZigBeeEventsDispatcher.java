/*
 * Publishes ZigBee driver and device lifecycle notifications as OSGi events through whichever
 * EventAdmin service a ServiceTracker supplies. The tracker fills the shared ea field through
 * addingService and clears it through removedService, so open must run before anything can be
 * delivered. Each post or send method first checks ea and logs a warning instead of failing when
 * it is absent. Otherwise it builds a property dictionary and hands it, with a topic, to the
 * static SecurityUtil together with this object. dispatchPrivileged turns a topic and dictionary
 * into an Event, and any Throwable on that path is caught and logged.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeEventConstants;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpan;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageNewNode;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Acts as its own tracker customizer and privileged dispatcher, so one instance both holds the
 * EventAdmin reference and performs the actual delivery.
 */
public class ZigBeeEventsDispatcher implements ServiceTrackerCustomizer, ZigBeeEventConstants, PrivilegedDispatcher {
    private static final SecurityUtil security = new SecurityUtil(false);
    private final BundleContext bc;
    /**
     * Written under the instance lock by the tracker callbacks, but read without it by every post
     * method and by dispatchPrivileged.
     */
    private EventAdmin ea;
    /**
     * Watches the registry for EventAdmin under its class name and reports arrivals and removals
     * back to this object.
     */
    private final ServiceTracker st;
    private final Log log;

    /**
     * Only sets up the tracker; no service is looked up until open is called.
     */
    public ZigBeeEventsDispatcher(BundleContext bc, Log log) {
        this.bc = bc;
        this.log = log;
        this.st = new ServiceTracker(bc, EventAdmin.class.getName(), this);
    }

    /**
     * Starting the tracker triggers addingService for an EventAdmin already registered, which is
     * what makes ea non-null.
     */
    public void open() {
        this.st.open();
    }

    /**
     * Closing the tracker removes each tracked service, which runs removedService and clears ea,
     * so later posts only log warnings.
     */
    public void close() {
        this.st.close();
    }

    /**
     * Caller-supplied configuration is forwarded as the event body; a null dictionary fails inside
     * the try and is only logged.
     */
    public void postConnectingEvent(Dictionary configurationProperties) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available, skipping driver event.", (Throwable)null);
        } else {
            try {
                // May return a new dictionary, so the caller's configuration is not altered on
                // this path.
                Dictionary eventProperties = this.setCommServicePid(configurationProperties);
                // Like every call of this kind below, any exception from the helper or the
                // dispatch is swallowed here and logged, so the driver never sees a failed post.
                security.doPrivileged(this, 0, "com/zalnoren/util/driver/EventConstants/CONNECTING", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post Connecting Event with properties : " + configurationProperties, t);
            }

        }
    }

    /**
     * Same flow as the connecting event, differing only in topic and log text.
     */
    public void postUpdatingFirmwareEvent(Dictionary configurationProperties) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available, skipping driver event.", (Throwable)null);
        } else {
            try {
                Dictionary eventProperties = this.setCommServicePid(configurationProperties);
                security.doPrivileged(this, 0, "com/zalnoren/util/driver/EventConstants/UDPATING_FIRMWARE", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post Updating Firmware Event with properties : " + configurationProperties, t);
            }

        }
    }

    /**
     * Same flow as the connecting event, differing only in topic and log text.
     */
    public void postConnectedEvent(Dictionary configurationProperties) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available, skipping driver event.", (Throwable)null);
        } else {
            try {
                Dictionary eventProperties = this.setCommServicePid(configurationProperties);
                security.doPrivileged(this, 0, "com/zalnoren/util/driver/EventConstants/CONNECTED", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post Connected Event with properties : " + configurationProperties, t);
            }

        }
    }

    /**
     * Makes the event carry the communication service PID as its service.pid. Example:
     * {commServicePid=A, service.pid=B} yields a fresh Hashtable {commServicePid=A,
     * service.pid=A}, while a dictionary without commServicePid is returned as the same object.
     */
    private Dictionary setCommServicePid(Dictionary configurationProperties) {
        Object commPid = configurationProperties.get("commServicePid");
        if (commPid != null) {
            Dictionary toReturn = new Hashtable();
            this.copy(configurationProperties, toReturn);
            // Put after copying so the communication PID overwrites any service.pid already in the
            // configuration.
            toReturn.put("service.pid", commPid);
            return toReturn;
        } else {
            return configurationProperties;
        }
    }

    /**
     * Shallow copy: keys and values are shared, not cloned; a null source leaves the destination
     * unchanged.
     */
    private void copy(Dictionary src, Dictionary dest) {
        if (src != null) {
            Enumeration e = src.keys();

            while(e.hasMoreElements()) {
                Object k = e.nextElement();
                dest.put(k, src.get(k));
            }

        }
    }

    /**
     * Code, message and throwable are each attached only when non-null, giving subscribers
     * optional details about why the link dropped.
     */
    public void postDisconnectedEvent(Dictionary configurationProperties, Integer code, String message, Throwable t) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping driver event!", (Throwable)null);
        } else {
            if (code != null) {
                // These puts go into the caller's dictionary itself, before any copy, so the added
                // keys remain in it after the call.
                configurationProperties.put("disconnected.code", code);
            }

            if (message != null) {
                configurationProperties.put("disconnected.message", message);
            }

            if (t != null) {
                configurationProperties.put("disconnected.exception", t);
            }

            try {
                // The copy, if one is made, is taken after the disconnect details were added, so
                // they travel with the event.
                Dictionary eventProperties = this.setCommServicePid(configurationProperties);
                security.doPrivileged(this, 0, "com/zalnoren/util/driver/EventConstants/DISCONNECTED", eventProperties);
            } catch (Throwable t1) {
                this.log.error("Error while post Disconnected Event with properties : " + configurationProperties, t1);
            }

        }
    }

    /**
     * Unlike the driver state events, the configuration is passed unchanged, without the
     * service.pid rewrite.
     */
    public void sendResetEvent(Dictionary configurationProperties) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping driver event!", (Throwable)null);
        } else {
            try {
                // This topic is the one dispatchPrivileged delivers synchronously.
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/controller_reset", configurationProperties);
            } catch (Throwable t) {
                this.log.error("Error while send TOPIC_ZIGBEE_CONTROLLER_RESET Event with properties : " + configurationProperties, t);
            }

        }
    }

    /**
     * Combines the coordinator connection's identity with the device's addresses and join state.
     */
    public void postZigBeeDeviceAddedEvent(ZigBeeDevice device, CoordinatorConnection connection, boolean announce, boolean isKnown, int refreshMask) {
        if (this.ea == null) {
            // The IEEE address is shown as hex in the warning so the skipped device can be
            // identified in logs.
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/added for ZigBee device " + ByteUtils.bytesToHexString(device.getIEEEAddress()), (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(5);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            // The connection stores this value as panServicePid, but the event exposes it under
            // pan.service.pid.
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));
            eventProperties.put("ieee.address", device.getIEEEAddress());
            eventProperties.put("network.address", device.getNetworkAddress());
            // Both flags are autoboxed to Boolean.
            eventProperties.put("joining.the.network", announce);
            eventProperties.put("is.known", isKnown);
            // Zero or negative masks are left out entirely rather than sent as a value.
            if (refreshMask > 0) {
                eventProperties.put("refresh.mask", new Integer(refreshMask));
            }

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/added", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post ZigBeeDeviceAdded Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Carries the same identity and address keys as the added event, without the flags or refresh
     * mask.
     */
    public void postZigBeeDeviceRemovedEvent(ZigBeeDevice device, CoordinatorConnection connection) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/removed for ZigBee device " + ByteUtils.bytesToHexString(device.getIEEEAddress()), (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(4);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));
            eventProperties.put("ieee.address", device.getIEEEAddress());
            eventProperties.put("network.address", device.getNetworkAddress());

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/removed", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post ZigBeeDeviceRemoved Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Like the removed event plus an optional refresh mask.
     */
    public void postZigBeeDeviceUpdatedEvent(ZigBeeDevice device, CoordinatorConnection connection, int refreshMask) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/updated for ZigBee device " + ByteUtils.bytesToHexString(device.getIEEEAddress()), (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(4);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));
            eventProperties.put("ieee.address", device.getIEEEAddress());
            eventProperties.put("network.address", device.getNetworkAddress());
            // As with the added event, a mask of zero or below means no refresh.mask key.
            if (refreshMask > 0) {
                eventProperties.put("refresh.mask", new Integer(refreshMask));
            }

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/updated", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post ZigBeeDeviceUpdated Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Only the connection identity is sent; no device data is involved.
     */
    public void postDeviceDiscoveryStartedEvent(CoordinatorConnection connection) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/discovery_started for coordinator connection with properties " + connection.getConnectionProperties(), (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(2);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/discovery_started", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post DeviceDiscoveryStarted Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Mirrors the discovery-started event with a different topic.
     */
    public void postDeviceDiscoveryFinishedEvent(CoordinatorConnection connection) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/discovery_finished for coordinator connection with properties " + connection.getConnectionProperties(), (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(2);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/discovery_finished", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post DeviceDiscoveryFinished Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Carries a received application message: addressing, profile, cluster, endpoints and the raw
     * frame bytes.
     */
    public void postZigBeeNotificationEvent(ZigBeeMessage message, CoordinatorConnection connection) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/message for ZigBee message " + message, (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(9);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));
            eventProperties.put("ieee.address", message.getIEEEAddress());
            eventProperties.put("network.address", message.getNetworkAddress());
            // Numeric message fields are boxed into Integer objects so they can be stored as event
            // property values.
            eventProperties.put("profile.id", new Integer(message.getProfileId()));
            eventProperties.put("cluster.id", new Integer(message.getClusterId()));
            eventProperties.put("source.endpoint", new Integer(message.getSourceEndpoint()));
            eventProperties.put("destination.endpoint", new Integer(message.getDestinationEndpoint()));
            eventProperties.put("frame", message.getFrame());
            // Only this message event copies the connection's friendlyName; the other events leave
            // it out.
            eventProperties.put("friendlyName", connectionProperties.get("friendlyName"));

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/message", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post ZigBeeNotification Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Inter-PAN messages add the PAN address and leave out the endpoints.
     */
    public void postZigBeeInterpanEvent(ZigBeeMessageInterpan message, CoordinatorConnection connection) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/message/inter-pan for ZigBee Inter-PAN message " + message, (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(8);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));
            eventProperties.put("pan.address", message.getPanAddress());
            eventProperties.put("ieee.address", message.getIEEEAddress());
            eventProperties.put("network.address", message.getNetworkAddress());
            eventProperties.put("profile.id", new Integer(message.getProfileId()));
            eventProperties.put("cluster.id", new Integer(message.getClusterId()));
            eventProperties.put("frame", message.getFrame());

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/message/inter-pan", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post ZigBeeInterpan Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Reports a node with its own addresses and the network address of its parent.
     */
    public void postZigBeeNewNodeEvent(ZigBeeMessageNewNode message, CoordinatorConnection connection) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/message/new-node for ZigBee NewNode message " + message, (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(8);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));
            eventProperties.put("network.address", message.getNetworkAddress());
            eventProperties.put("ieee.address", message.getIEEEAddress());
            eventProperties.put("parent.network.address", message.getParentNetworkAddress());

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/message/new-node", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post ZigBeeInterpan Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Only the connection identity is sent, like the discovery events.
     */
    public void postHighPacketLossEvent(CoordinatorConnection connection) {
        if (this.ea == null) {
            this.log.warning("EventAdmin service not available! Skipping com/zalnoren/mbs/services/zigbee/ZigBeeEvent/HIGH_PACKET_LOSS for coordinator connection with properties " + connection.getConnectionProperties(), (Throwable)null);
        } else {
            Dictionary eventProperties = new EventProperties(2);
            Dictionary connectionProperties = connection.getConnectionProperties();
            eventProperties.put("controller.id", connectionProperties.get("controller.id"));
            eventProperties.put("service.pid", connectionProperties.get("service.pid"));
            eventProperties.put("pan.service.pid", connectionProperties.get("panServicePid"));

            try {
                security.doPrivileged(this, 0, "com/zalnoren/mbs/services/zigbee/ZigBeeEvent/HIGH_PACKET_LOSS", eventProperties);
            } catch (Throwable t) {
                this.log.error("Error while post HighPacketLost Event with properties : " + eventProperties, t);
            }

        }
    }

    /**
     * Keeps only the first EventAdmin obtained; later ones do not replace it. Returning the held
     * instance gives the tracker a non-null object, so it keeps tracking the reference.
     */
    @Override
    public synchronized Object addingService(ServiceReference reference) {
        if (this.ea == null) {
            this.ea = (EventAdmin)this.bc.getService(reference);
        }

        return this.ea;
    }

    /**
     * Property changes on the EventAdmin registration need no action.
     */
    public void modifiedService(ServiceReference reference, Object service) {
    }

    public synchronized void removedService(ServiceReference reference, Object service) {
        // Identity comparison, so removal of some other service object leaves the held instance in
        // place.
        if (service == this.ea) {
            this.ea = null;
        }

    }

    /**
     * Converts a topic and property dictionary into an OSGi Event and delivers it through the held
     * EventAdmin. Example: {a=1, b=null} on a device topic becomes an asynchronous event with
     * properties a=1 and timestamp. Always returns null.
     */
    public Object dispatchPrivileged(int operation, Object topic, Object dict, Object data, Object asyncFlag) throws Exception {
        String eventTopic = (String)topic;
        Dictionary cProps = (Dictionary)dict;
        // Sized from the source dictionary, which has at least as many entries as are copied.
        Dictionary properties = new EventProperties(cProps.size());
        Enumeration keys = cProps.keys();

        // null values are not copied into the event
        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object val = cProps.get(key);
            if (val != null) {
                properties.put(key, val);
            }
        }

        // Added after the copy, so this send-time value in milliseconds overwrites any timestamp
        // key from the caller.
        properties.put("timestamp", new Long(System.currentTimeMillis()));
        Event event = new Event(eventTopic, properties);
        // controller reset is delivered synchronously, everything else asynchronously
        if ("com/zalnoren/mbs/services/zigbee/controller_reset".equals(eventTopic)) {
            // sendEvent returns only after the handlers have run, whereas postEvent returns at
            // once and delivery happens later.
            this.ea.sendEvent(event);
        } else {
            this.ea.postEvent(event);
        }

        return null;
    }
}

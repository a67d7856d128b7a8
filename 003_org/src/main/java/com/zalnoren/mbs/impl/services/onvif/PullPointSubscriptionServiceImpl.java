/*
 * Tracks an ONVIF device's event service. It reads the event properties and topic set over SOAP,
 * then builds one pull-point subscription for each labelled factory configuration. Device online
 * and offline events arrive through OSGi Event Admin on the updated topic, filtered to this
 * device. Going offline marks the service for re-initialization and tears the subscriptions down;
 * coming back online rebuilds them. A lock and the volatile invalidation flag together make sure
 * no subscription survives a dispose that runs alongside init. isProperty classifies a topic
 * against the cached topic set and, when the set is not fixed, re-reads it once per unknown topic
 * and announces any change.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.EventPropertiesImpl;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.PullPointSubscriptionService;
import com.zalnoren.mbs.services.onvif.data.Capabilities;
import com.zalnoren.mbs.services.onvif.data.EventProperties;
import com.zalnoren.mbs.services.onvif.data.MessageDescription;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;

import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.pellatec.ver10.events.wsdl.GetEventProperties;
import org.pellatec.ver10.events.wsdl.GetEventPropertiesResponse;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServicePermission;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;

/**
 * Wrapper for PullPointSubscription service information. In addition to the
 * methods and data defined in the service contract, holds the addresses to
 * corresponding service.
 */
public class PullPointSubscriptionServiceImpl extends AbstractSoap implements PullPointSubscriptionService, EventHandler {
    /**
     * Port type passed both to the superclass and to every subscription built in init.
     */
    public static final String EVENTS_WSDL = "http://www.pellatec.org/ver10/events/wsdl/EventPortType";
    // The address of the service.
    private final String uri;
    // Indicates whether the service needs initialization
    // If it does the service will be initialized on demand
    private boolean needsInit = true;
    // Authenticator(if any) for HTTP connections
    private HttpAuthenticator httpAuth;
    // Factory that created this service. Provides the pull-point subscription configurations
    private OnvifFactoryImpl factory;
    /**
     * Synchronized list: single calls are atomic, but every loop over it must hold the list's
     * monitor, as setSynchronizationPoint and cleanSubscriptions do.
     */
    private List<PullPointSubscriptionImpl> subscriptions = Collections.synchronizedList(new ArrayList<PullPointSubscriptionImpl>());
    private OnvifDeviceImpl onvifDevice;
    private EventProperties eventProperties;
    /**
     * Set as a side effect of getEventProperties and handed to every subscription that init
     * creates; null until a GetEventProperties call succeeds.
     */
    private Map<String, String> topicSetNamespaces;
    /**
     * Key set of the last topic set read; isProperty compares a fresh read against it to detect a
     * change.
     */
    private Set<String> topicSet;
    private ServiceRegistration<EventHandler> eventHandlerReg;
    /**
     * Held by init around the invalidation check and each list insertion, and by dispose for its
     * whole teardown.
     */
    private final LockWrapper lock = new LockWrapper();
    /**
     * Set only by dispose and never reset, so a disposed instance never adds another subscription.
     */
    private volatile boolean isInvalidated = false;

    public PullPointSubscriptionServiceImpl(OnvifDeviceImpl onvifDevice, String uri, SoapAuthentication soapAuth, HttpAuthenticator httpAuth, OnvifFactoryImpl factory) {
        super(soapAuth, httpAuth, EVENTS_WSDL);

        this.factory = factory;
        this.uri = uri;
        this.httpAuth = httpAuth;
        this.onvifDevice = onvifDevice;

        // Runs at once; if the device does not answer, needsInit stays true and a later online
        // event or initIfNeeded retries.
        this.init();
    }

    private void init() {
        Log.info(this.getLogHeader() + "Initializing PullPointSubscription Service...");

        Log.info(this.getLogHeader() + "Obtaining GetEventProperties...");
        try {
            // A failure here returns before needsInit is cleared, which is what makes init
            // retryable.
            this.eventProperties = this.getEventProperties();
            this.topicSet = this.eventProperties.getTopicSet().keySet();
        } catch (OnvifException e) {
            Log.error(this.getLogHeader() + e.getMessage(), e);
            Log.error("PullPointSubscription Service cannot initialize.", e);
            return;
        }

        this.lock.lock();
        List<PullPointSubscriptionConfiguration> pullPointSubscriptions = null;
        try {
            // Checked under the lock so dispose cannot slip in between this check and reading the
            // configurations.
            if (this.isInvalidated) {
                return;
            }

            pullPointSubscriptions = factory.getPullPointSubscriptionConfigurations(this.onvifDevice);
            Log.info(this.getLogHeader() + "Loading: " + pullPointSubscriptions.size() + " PullPoint Subscription Factory Configurations.");

            // Cleared before the per-configuration work, so a configuration whose subscription
            // fails is only logged and is not retried until going offline sets the flag again.
            this.needsInit = false;

            // The lock is released while the subscriptions are created and taken again for each one.
            this.lock.unlockIfLocked();
            for (PullPointSubscriptionConfiguration config : pullPointSubscriptions) {
                if (config.label() != null) {
                    Log.info(this.getLogHeader() + "Reading configuration with label: " + config.label());
                    try {
                        // Built without holding the lock, so dispose is not held up while a
                        // subscription is created.
                        final PullPointSubscriptionImpl pullPointSubscription = new PullPointSubscriptionImpl(soapAuth, httpAuth, EVENTS_WSDL,
                                config, onvifDevice, uri, topicSetNamespaces);
                        Log.info(this.getLogHeader() + "Adding PullPoint Subscription for config with label: " + config.label());

                        this.lock.lock();
                        // If dispose ran while this subscription was being built, it has already
                        // emptied the list, so the new one is cleaned up instead of added; the
                        // finally releases the lock still held on this return.
                        if (this.isInvalidated) {
                            this.cleanSubscription(pullPointSubscription);
                            return;
                        }
                        this.subscriptions.add(pullPointSubscription);
                        this.lock.unlockIfLocked();
                    } catch (OnvifException e) {
                        Log.error(this.getLogHeader() + "Cannot create PullPointSubscription for Configuration label: " + config.label(), e);
                    }
                } else {
                    Log.warn(this.getLogHeader() + "Cannot create PullPointSubscription. Reason: Missing label");
                }
            }
        } finally {
            // Releases the lock on every exit path, including the early returns taken while it is
            // held.
            this.lock.unlockIfLocked();
        }
        Log.info(this.getLogHeader() + "PullPointSubscription Service initialized.");
    }

    /**
     * Creates all pull-point subscriptions for the factory configurations if needed.
     */
    void initIfNeeded() {
        // needsInit is read without the lock; init itself repeats the invalidation check under it.
        if (this.needsInit) {
            this.init();
        }
    }

    /**
     * Returns the id of the service.
     * 
     * @return a {@link String} representing the id
     */
    public String getId() {
        return "PullPointSubscriptionService";
    }

    /**
     * Returns the capabilities of PullPointSubscription services.
     */
    public Capabilities getServiceCapabilities() throws OnvifException {
        throw new UnsupportedOperationException("Unsuported operation");
    }

    /**
     * Sets a synchronization point for the subscriptions with the given labels.
     */
    public void setSynchronizationPoint(String... labels) throws OnvifException {
        // Every label is matched against every subscription, so labels "a" and "b" against
        // subscriptions labelled a, a and c set two synchronization points, and a repeated label
        // sets them again.
        synchronized (this.subscriptions) {
            for (String label : labels) {
                for (PullPointSubscriptionImpl subscription : this.subscriptions) {
                    if (subscription.getLabel().equals(label)) {
                        subscription.setSynchronizationPoint();
                    }
                }
            }
        }
    }

    /**
     * Returns the event properties of the device.
     * 
     * @return the instance of {@link EventProperties}
     */
    public EventProperties getEventProperties() throws OnvifException {
        GetEventProperties request = new GetEventProperties();
        GetEventPropertiesResponse response = new GetEventPropertiesResponse();

        // The response passed in is only a template; the value returned by the call replaces it.
        response = (GetEventPropertiesResponse) this.sendSOAPRequest(request, response, this.uri, true);

        if (response != null) {
            // Stored before the properties are built, so topicSetNamespaces always matches the
            // last successful read.
            this.topicSetNamespaces = response.getTopicSetNamespaces();
            return new EventPropertiesImpl(response.getTopicNamespaceLocation(), (Map) response.getTopicSet(), response.isFixedTopicSet(), response.getTopicExpressionDialect(), response.getMessageContentFilterDialect(), response.getProducerPropertiesFilterDialect(), response.getMessageContentSchemaLocation());
        }
        // A null response becomes an OnvifException, which init and isProperty both catch.
        throw new OnvifException("Unable to process GetEventProperties request.", null);
    }

    /**
     * Marks each subscription offline, cleans it up, and then empties the list.
     */
    private void cleanSubscriptions() {
        Log.info(this.getLogHeader() + "Cleaning subscriptions...");
        try {
            synchronized (this.subscriptions) {
                for (PullPointSubscriptionImpl pullPoint : this.subscriptions) {
                    cleanSubscription(pullPoint);
                }
            }
        } finally {
            // In finally so the list is emptied even when a single cleanup throws.
            this.subscriptions.clear();
        }
    }

    private void cleanSubscription(PullPointSubscriptionImpl pullPoint) {
        // The subscription is flagged offline before its cleanup runs.
        pullPoint.setOffline(true);
        pullPoint.cleanSubscription(true);
    }

    /**
     * Event Admin callback; failures are logged here and never propagated back to the dispatcher.
     */
    public void handleEvent(Event event) {
        try {
            handleEvent0(event);
        } catch (IOException e) {
            Log.error(getLogHeader() + "Unable to process handling Online Status event.", e);
        } 
    }
 
    private void handleEvent0(final Event event) throws java.io.IOException {
        try {
			// The three-argument doPrivileged limits the elevated privilege to reading this one
			// system property.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
			    public Object run() {

			        // Events without an online property are ignored, including the topicSetUpdated
			        // event this class posts itself.
			        if (event.getTopic().equals("com/zalnoren/mbs/services/onvif/updated") && event.getProperty("online") != null) {
			            // parseBoolean treats only a case-insensitive "true" as online, so a value
			            // such as "yes" counts as offline; a non-String value throws inside run
			            // and is rethrown as IOException.
			            final boolean online = Boolean.parseBoolean((String) event.getProperty("online"));
			            Log.debug(getLogHeader() + "Handle Event: Property Online Status: " + online + 
			                    ", needsInit = " + needsInit);
			            if (online) {
			                if (needsInit) {
			                    init();
			                }
			            } else {
			                // Set before the cleanup so the next online event rebuilds the
			                // subscriptions.
			                needsInit = true;
			                if (!subscriptions.isEmpty()) {
			                    Log.info(getLogHeader() + "Device is offline. Cleaning the subscriptions: " + subscriptions.size());
			                    cleanSubscriptions();
			                }
			            }
			        }
			        return null;
			    }
			}, null, new PropertyPermission("onvif.events.wsbase.notification", "read"));
        } catch (Exception e) {
            // Wraps any failure from the privileged block so handleEvent can log it.
            throw new IOException(e);
        }
    }
    
    void subscribeForOnlineStatusChanges(BundleContext bc) {
        try {
            registerEventHandlerPrivileged(bc, this);
        } catch (IOException e) {
            Log.error(this.getLogHeader() + "Unable to process subscribeForOnlineStatusChanges.", e);
        }
    }

    private void registerEventHandlerPrivileged(final BundleContext bc, final PullPointSubscriptionServiceImpl pullPoint) 
            throws IOException {
        try {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    // Ensures a single registration however many times
                    // subscribeForOnlineStatusChanges is called.
                    if (eventHandlerReg == null) {
            
                        Dictionary<String, Object> props = new Hashtable<String, Object>();
                        props.put(EventConstants.EVENT_TOPIC, new String[] {"com/zalnoren/mbs/services/onvif/updated"});
                        // With a device ID of cam1 the filter is (deviceId=cam1), so only events
                        // posted for this device reach handleEvent.
                        String filter = "(" + "deviceId" + "=" + onvifDevice.getID() + ")";
                        
                        props.put(EventConstants.EVENT_FILTER, filter);
                        props.put("onvifId", onvifDevice.getID());
                        // The handle is kept so dispose can unregister it.
                        eventHandlerReg = bc.registerService(EventHandler.class, pullPoint, props);
                        Log.info("Registering Event Handler of PullPointSubscription for OnlineStatus changes for device: " +
                                onvifDevice.getID());
                    }
                    
                    return null;
                }
            }, null, new ServicePermission(EventHandler.class.getName(), ServicePermission.REGISTER));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Cleans the registered pull-point subscriptions.
     */
    public void dispose() {
        this.lock.lock();
        try {
            // Set under the lock before cleaning, so an init blocked on the lock sees it and
            // discards whatever subscription it was building.
            this.isInvalidated = true;
            this.cleanSubscriptions();
            if (this.eventHandlerReg != null) {
                this.eventHandlerReg.unregister();
                this.eventHandlerReg = null;
                Log.info(this.getLogHeader() + "Unregistered Event Handler of PullPointSubscription for OnlineStatus changes.");
            }
        } finally {
            this.lock.unlockIfLocked();
        }
    }

    private String getLogHeader() {
        // For example LOG_HEADER followed by "[cam1] ".
        return LOG_HEADER + "[" + this.onvifDevice.optID() + "] ";
    }

    /**
     * Return codes of isProperty.
     */
    static final int NOT_PROPERTY = 0;
    static final int NO_PROPERTY_INFO = 1;
    static final int IS_PROPERTY = 2;
    private static final String LOG_HEADER = "[ONVIF PullPointSubscription Service]";
    /**
     * Topic subjects that have already caused a re-read; entries are only ever added, so each
     * unknown subject causes at most one re-read over the life of this service.
     */
    private Set<Object> checkedTopics = new HashSet<Object>();

    /**
     * Checks if the topic supplied as parameter is property event type.
     */
    int isProperty(TopicExpressionType topicExpType, boolean updatedTopicSet) {
        Map<String, MessageDescription> topicSet = this.eventProperties.getTopicSet();
        boolean isFixedTopicSet = this.eventProperties.isFixedTopicSet();
        List<Object> content = topicExpType.getContent();

        // Without topic content there is no property information
        if(content == null) {
            return NO_PROPERTY_INFO;
        }
        boolean retrieveTopicSet = false;
        // The first subject that has a description decides the result; later subjects are not
        // looked at.
        for (Object subject : content) {
            MessageDescription md = topicSet.get(subject);
            if (md != null) {
                return md.isProperty() ? IS_PROPERTY : NOT_PROPERTY;
            }
            
            // A re-read is requested only on the first pass, only for a non-fixed topic set, and
            // only for a subject not seen before.
            if (!updatedTopicSet && !isFixedTopicSet && this.checkedTopics.add(subject)) {
                retrieveTopicSet = true;
            }
        }
        Log.warn("Topic(s) " + content + " not found in event topic set keys -> "
                + topicSet.keySet());
        
        // The topic set is not fixed, so read the event properties again in case it has changed.
       if (retrieveTopicSet) {
            Log.debug("Will read event properties again, to check if topic set has been upadated");
            try {
                this.eventProperties = this.getEventProperties();
                Set<String> newTopicSet = this.eventProperties.getTopicSet().keySet();
                // A changed key set is announced before topicSet is replaced with the new one.
                if (this.topicSet == null || !this.topicSet.equals(newTopicSet)) {
                    Log.info("Event topic set changed to: " + newTopicSet +
                            ". Posting device updated event.");
                   this.postEventChangedTopicSet();
                   Log.debug("Posted device updated event");
                }
                this.topicSet = newTopicSet;
                // The recursive call passes true, so it can never trigger a second re-read; a
                // subject still missing yields NO_PROPERTY_INFO.
                return isProperty(topicExpType, true);
            } catch (OnvifException e) {
                Log.error("Error retrieving event properties", e);
                // The properties from the earlier successful read stay in place when the re-read
                // fails.
                return NO_PROPERTY_INFO;
            }
        } else {
            return NO_PROPERTY_INFO;
        }
    }

    private void postEventChangedTopicSet() {
        // Can be null when Event Admin is not available, in which case only a warning is logged.
        final EventAdmin ea = Activator.getEventAdmin();
        if (ea != null) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("deviceId", this.onvifDevice.getID());
            properties.put("topicSetUpdated", true);
            final Event event = new Event("com/zalnoren/mbs/services/onvif/updated", properties);

            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                public Void run() {
                    // postEvent delivers asynchronously, so this call returns before any handler
                    // runs.
                    ea.postEvent(event);
                    return null;
                }
            }, null, new TopicPermission("com/zalnoren/mbs/services/onvif/updated", TopicPermission.PUBLISH));
        } else {
            Log.warn("[PullPointSubscriptionServiceImpl] Event admin service not initialized");
        }
    }
}

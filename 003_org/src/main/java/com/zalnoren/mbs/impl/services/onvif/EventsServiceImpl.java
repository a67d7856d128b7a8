package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.events.EventsHandler;
import com.zalnoren.mbs.impl.services.onvif.events.SubscriptionReference;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.data.Capabilities;

import java.util.Date;
import java.util.HashMap;

/** Implementation of the OnvifService interface that supports Events.  */
public class EventsServiceImpl extends AbstractSoap implements OnvifService {
    
    /** eventServices is an application static map of the initialized instances of EventsServiceImpl,
     * keyed by the ID of the OnvifDevice. */
    private static HashMap<String, EventsServiceImpl> eventServices = new HashMap<>();
    
    /** uri of the events service of the device */
    final String uri;
    
    private final OnvifDeviceImpl onvifDevice;
    /** ID of the OnvifDevice that is exposing this service, used to track the subscribers */
    private final String onvifID;
    
    /** flag to control the subscription. */
    private boolean subscribed;
    
    /** set in the dispose method to prevent further subscriptions */
    private boolean disposed;

    /**
     * Creates an instance of <code>EventsServiceImpl</code>.
     * 
     * @param onvifDevice
     *            the ONVIF device.
     * @param ptzUri
     *            the service uri.
     * @param soapAuth
     *            the soap security mode.
     * @param httpAuth
     *            the http security mode.
     * @throws OnvifException
     */
    public EventsServiceImpl(final OnvifDeviceImpl onvifDevice, final String ptzUri,
        final SoapAuthentication soapAuth, final HttpAuthenticator httpAuth) throws OnvifException {
        // The constructor registers this instance in eventServices and then returns, so it is
        // visible in the map before init() has subscribed.
        super(soapAuth, httpAuth, "");
        this.onvifDevice = onvifDevice;
        this.onvifID = onvifDevice.getID();
        this.uri = ptzUri;
        if(Log.isDebugEnabled()) {
            Log.debug("using Events URI: " + this.uri);
        }
        
        synchronized (eventServices) {
            eventServices.put(onvifID, this);
        }
    }

    public void init() throws OnvifException {
        subscribe();
    }

    public String getServiceURI() {
        return uri;
    }

    /**
     * Subscribe to an Onvif device service for receiving events.
     * Once subscribed an events listener for the device is added through the factory.
     * If this service has already been subscribed or has been disposed, no action is taken.
     * @return if the device has been subscribed return the subscription reference of the events handler,
     * otherwise return <code>null</code>
     * @throws OnvifException if unable to initialize the events handler.
     */
    public SubscriptionReference subscribe() throws OnvifException {
        if(disposed) {
            return null;
        }
        
        if(!this.subscribed) {
            Log.debug("Subscribing for onvif events for " + onvifID + " to " + uri);
            // Set before the listener is added; cleared again if addEventsListener or init throws,
            // so a later subscribe call can try again.
            this.subscribed = true;
            boolean done = false;
            try {
                final EventsHandler eventsHandler = onvifDevice.getFactory().
                        addEventsListener(onvifDevice, "NotificationListener-" + new Date());
                final SubscriptionReference reference = eventsHandler.init();
                done = true;
                return reference;
            } finally {
                if(!done) {
                    this.subscribed = false;
                }
            }
        }
        Log.debug("Already subscribed for onvif events for " + onvifID);
        return null;
    }

    /**
     * Stop handling events from the device. Removes the events listener for the device through the factory.
     */
    public void unsubscribe() {
        if(this.subscribed) {
            Log.debug("Unsubscribing for onvif events for " + onvifID + " to " + uri);
            this.subscribed = false;
            onvifDevice.getFactory().removeEventsListener(onvifDevice);
        }
    }

    /**
     * Check if the device is still subscribed for events
     * @return <code>true</code> if the device is subscribed,
     * <code>false</code> otherwise
     * */
    protected boolean isSubscribed() {
        return this.subscribed;
    }
    
    @Override
    public String getId() {
        return "EventsService";
    }

    public void dispose() {
        // Set before unsubscribing so a later subscribe call cannot restart events for a disposed
        // service.
        this.disposed = true;
        this.unsubscribe();
        synchronized (eventServices) {
            // Removes whatever entry is stored under this ID, even one put there by a newer
            // instance for the same device.
            eventServices.remove(onvifID);
        }
    }

    public Capabilities getServiceCapabilities() throws OnvifException {
        throw new UnsupportedOperationException("Not implemented.");
    }
}

/*
 * Represents one networked ONVIF device: it is built from an address plus either a username and
 * password or a TLS configuration alias, queries the device over SOAP, and exposes the device,
 * connection, media, PTZ and event services the device reports. Initialization has two stages. The
 * basic stage reads device info and network interfaces, or restores them from a persisted stream.
 * The secondary stage runs only for non-https addresses or trusted certificates; it discovers
 * services through GetServices or legacy capabilities and creates the matching service objects. A
 * ReentrantLock guards the service fields for the getters, update, dispose and persistence, and
 * writeObject and readObject must keep one shared field order. TLS configuration change events
 * arrive through the OSGi event service and mark the TLS authentication as unverified.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.CapabilitiesImpl;
import com.zalnoren.mbs.impl.services.onvif.data.DeviceInfo;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.MediaService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.PtzService;
import com.zalnoren.mbs.services.onvif.PullPointSubscriptionService;
import com.zalnoren.mbs.services.onvif.data.Service;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Externalizable supplies the persistence pair writeObject/readObject, EventHandler receives TLS
 * configuration events, and PrivilegedDispatcher lets PrivilegedRunner call back into
 * dispatchPrivileged with one of the type codes below.
 */
public class OnvifDeviceImpl implements Externalizable, OnvifDevice, EventHandler, PrivilegedDispatcher {
    private static final String LOG_HEADER = "[ONVIF Core]";
    /**
     * These four namespace strings are the keys looked up in the map that convertServices builds
     * from each Service's getNamespace(), so a service is created only when the device reports
     * exactly that namespace.
     */
    private static final String DEVICE_SERVICE_NAMESPACE = "http://www.pellatec.org/ver10/device/wsdl";
    private static final String PTZ_SERVICE_NAMESPACE = "http://www.pellatec.org/ver20/ptz/wsdl";
    private static final String MEDIA_SERVICE_NAMESPACE = "http://www.pellatec.org/ver10/media/wsdl";
    private static final String EVENTS_SERVICE_NAMESPACE = "http://www.pellatec.org/ver10/events/wsdl";

    /**
     * Supplies the bundle context, the TLS configuration and certificate verification, and
     * receives the deviceIPChanged, deviceTrustedChanged and deviceUpdated notifications.
     */
    private final OnvifFactoryImpl factory;

    /** HTTP/S address that this connection is created with */
    private String address;
    private boolean disposed;
    private boolean isHTTPS;

    /** Current device unique identifier */
    private String deviceId;
    /**
     * SOAP credentials handed to every service object at creation; update(address, username,
     * password) swaps it and puts the old one back if the update fails.
     */
    private SoapAuthentication soapAuth;
    /** Authenticator for HTTP connections */
    private HttpAuthenticator httpAuth;

    /**
     * The service objects stay null until an init step creates them, and dispose sets all of them
     * back to null.
     */
    private DeviceServiceImpl deviceService;
    private ConnectionServiceImpl connService;
    private MediaServiceImpl mediaService;
    private PtzServiceImpl ptzService;
    private EventsServiceImpl wsBaseNotification;
    /**
     * A new ArrayList is made at each basic init, and secondary init wraps it as unmodifiable,
     * whether it succeeds or fails.
     */
    private List<OnvifService> services; /* TODO clean support for this field at reinit */

    /**
     * Base URL with a scheme and no trailing slash; openConnection prefixes relative URIs with it
     * and checks absolute ones against it.
     */
    private String protocolHost;
    /**
     * Held during a restore so that the device, media and PTZ readObject calls read the same
     * stream one after another; it is null when reading from the network.
     */
    private InputStream databaseInputStream;

    /**
     * Last server certificate chain passed to setCerts; getCertificates copies it and checkTrusted
     * tests it for null.
     */
    private X509Certificate[] certs;
    /**
     * Shared with OnlineStatusImpl, which receives it in startOnlineStatusTimer.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Type codes that dispatchPrivileged switches on.
     */
    private static final int HANDLE_TLS_CONFIG_EVENT = 0;

    private static final int SUBSCRIBE_FOR_TLS_CONFIG_CHANGED = 1;

    /**
     * While this holds TRUE on the current thread, getID returns optID without taking the lock;
     * checkTrusted sets it around the trust manager call and the verification plugin call, and
     * removes it afterwards.
     */
    private ThreadLocal<Boolean> pluginCallback = new ThreadLocal<Boolean>();

    /**
     * True only while basicInitDevice is running; isInBasicInit uses it to relax checkTrusted.
     */
    private boolean basicInitDevice = false;
    /** Whether the device certificates are trusted. */
    private boolean trustedCerts = false;

    /**
     * User acceptance of the certificates; persisted after the device service data and read back
     * with an EOF fallback.
     */
    private boolean trustedByUser = false;

    /** Has the device been verified by currently registered verification plugin */
    private boolean verifiedByVerificationPlugin = false;

    /**
     * Indicates whether the device was initialized successfully and device service can be provided to the clients.
     * */
    private boolean initialized;

    /** Indicates that the device is currently being initialized */
    private boolean initializing;
    /**
     * Set to true at the end of a successful secondary init; setOnline can also change it from
     * outside.
     */
    private boolean online;

    /**
     * Constructor called from persistent storage. Init will be done by the readObject() method call
     */
    public OnvifDeviceImpl(OnvifFactoryImpl factory, int databaseVersion) {
        // Only the factory, the bundle context and the database version are set here; readObject
        // has to run next to restore the address and authentication before other methods can use
        // them.
        this.factory = factory;
        this.bc = factory.getBundleContext();
        this.databaseVersion = databaseVersion;
    }

    /**
     * Constructor called from manager. Creates new device and it will be actually initialized and queried.
     *
     * @param address          HTTP/S address
     * @param alias            Alias of TLS Configuration to use for authentication to this device
     */
    public OnvifDeviceImpl(OnvifFactoryImpl factory, String address, String alias)
            throws OnvifException {
        this.factory = factory;
        this.address = address;
        this.alias = alias;
        this.bc = factory.getBundleContext();

        // The TLS configuration and httpAuth are set up before initDevice because every connection
        // opened during init goes through httpAuth.
        this.tlsConfig = factory.getTLSConfiguration();
        this.httpAuth = new HttpAuthenticator(this, alias, this.tlsConfig);
        this.soapAuth = new SoapAuthentication();

        // Reads from the network with login true, so the online timer is not started when basic
        // info is missing or when secondary init fails on an https address. The returned
        // secondary-init exception is not used here, so only basic-init failures reach the caller.
        initDevice(true, null,true);

        // Only TLS-authenticated devices register for TLS configuration events; the
        // username/password constructor below does not.
        subscribeForTLSConfigChanged();
    }

    /**
     * Constructor called from manager. Creates new device and it will be actually initialized and queried.
     * 
     * @param address HTTP/S address
     * @param username  User name for this connection, used to authenticate via user/pass mechanism, could be null
     *                  if not needed
     * @param password  Password for the user name, used to authenticate via user mechanism, could be null,
     *                  if not authentication is needed
     */
    public OnvifDeviceImpl(OnvifFactoryImpl factory, String address, String username, String password)
            throws OnvifException {
        this.factory = factory;
        this.address = address;
        this.bc = factory.getBundleContext();

        // Username and password serve both HTTP-level and SOAP-level authentication; no TLS event
        // subscription is made on this path.
        this.httpAuth = new HttpAuthenticator(username, password, this);
        this.soapAuth = new SoapAuthentication(username, password);

        initDevice(true, null,true);
    }

    /**
     * Clears the state flags, stops the timer and tears down the earlier event subscriptions, then
     * runs basic init and, when allowed, secondary init. It throws only when basic init fails and
     * no device info is left; a secondary failure is returned instead of thrown. For example, on
     * an https address with neither trust flag set, secondary init is skipped, so initializing
     * stays true and initialized stays false.
     */
    private OnvifException initDevice(boolean readNetwork, InputStream databaseInputStream, boolean login)
            throws OnvifException {
        // TODO revisit whether lock should be acquire here and if not revisit method usages
        initializing = true;
        initialized = false;
        Log.debug(getLogHeader() + "Init device initializing=true, initialized=false");
        // Stops the timer so it does not poll while the services are being replaced.
        stopOnlineTimer();

        OnvifException secondaryException = null;
        boolean missingDeviceInfo = false;
        try {
            this.databaseInputStream = databaseInputStream;
            // Old subscriptions are released before initEvents can create new wsBaseNotification
            // and pullPointService objects.
            if (wsBaseNotification != null) {
                wsBaseNotification.unsubscribe();
            }
            if(pullPointService != null) {
                pullPointService.dispose();
                pullPointService = null;
            }

            // TODO - should we try to read capabilities in case we can't read manager info but for some reason we
            // trust the certificate and can do secondary init?
            boolean readBasicInfo = false;
            try {
                Log.info(getLogHeader() + "Invoking Basic Init.");
                basicInitDevice(readNetwork);
                readBasicInfo = true;
            } catch (OnvifException exc) {
                // Basic init needs connections to pass checkTrusted, so the relaxed mode is
                // switched off as soon as basic init fails.
                Log.warn(getLogHeader() + "Unable to read basic information.");
                setBasicInit(false);
                // A failed basic init is tolerated when the existing deviceService still holds
                // DeviceInfo, as during a reinit of a known device; with no device info the
                // exception is rethrown.
                missingDeviceInfo = deviceService == null || null == deviceService.getDeviceInfo();
                if(missingDeviceInfo) {
                    Log.error(getLogHeader() + "BasicInit not pass.");
                    throw exc;
                }
            }
            try {
                Log.info(getLogHeader() + "Basic Init pass.");
                Log.debug(getLogHeader() + "Basic Init pass with current state online: "+isOnline()+", secured: "
                        +isSecure()+", trusted: "+areCertsTrusted()+", accepted: "
                        +areCertsTrustedByUser()+", verifiedByPlugin: "+isVerifiedByVerificationPlugin());
                if (trustedCerts || trustedByUser || !address.startsWith("https")) {
                    Log.info(getLogHeader() + "Invoking Secondary Init for device.");
                    Log.debug(getLogHeader() + "Invoking Secondary Init: trustedCerts: " + trustedCerts
                            + ", trustedByUser: " + trustedByUser + ", address: " + address
                            + ", readNetwork: " + readNetwork);
                    secondaryException = secondaryInitDevice(readNetwork);
                }
            } finally {
                // When basic info could not be read, both flags end up false even if secondary
                // init has just set initialized to true.
                if (!readBasicInfo) {
                    initializing = false;
                    initialized = false;
                }
            }
        } finally {
            Log.debug(getLogHeader() + "Finish device init, login: "+login
                    +", missingDeviceInfo: "+missingDeviceInfo
                    +", secondaryException?: "+(secondaryException != null)
                    +", isSecure?: "+(address.startsWith("https")));
            // The timer starts unless login is true and either the device info is missing or
            // secondary init failed on https. For example, readObject and reInitialize pass false,
            // so they always start it, even while an exception is propagating out of this method.
            if(!login || !(missingDeviceInfo || (secondaryException != null && address.startsWith("https")))) {
                startOnlineStatusTimer();
            }
        }
        return secondaryException;
    }

    /**
     * Only initEventsWithServiceCapabilities calls this, after initEvents; the legacy capabilities
     * path creates the event services but does not activate them here.
     */
    private void activateEventMechanisms() {
        pullPointService.subscribeForOnlineStatusChanges(bc);

        // By default is disabled, can be enabled by specifying onvif.events.wsbase.notification property
        boolean wsBase = Boolean.getBoolean("onvif.events.wsbase.notification");
        if (wsBase) {
            try {
                wsBaseNotification.init();
            } catch (OnvifException e) {
                Log.error(getLogHeader() + "Cannot start WS-Base Notification Interface.", e);
            }
        }
    }

    private void startOnlineStatusTimer() {
        Log.info(getLogHeader() + "Starting Online Status timer...");
        // Each call makes a new OnlineStatusImpl; initDevice calls stopOnlineTimer first, so the
        // earlier instance is already disposed.
        onlineStatusImpl = new OnlineStatusImpl(this, lock);
    }

    private void initConnectivity(boolean updateAddress)
            throws OnvifException {
        try {
            getDeviceIP(this);
        } catch (MalformedURLException e) {
            throw new OnvifException("Invalid device address - " + e.getMessage(), e);
        }

        if (address.startsWith("http://")) {
            protocolHost = address;
        } else if (address.startsWith("https://")) {
            protocolHost = address;
            isHTTPS = true;
        } else {
            protocolHost = "http://" + address;
        }

        // remove trailing slash if present
        if (protocolHost.endsWith("/")) {
            protocolHost = protocolHost.substring(0, protocolHost.length() - 1);
        }

        connService = new ConnectionServiceImpl(this);

        // When updateAddress is true (called from update), the current DeviceInfo carries over
        // into the new DeviceServiceImpl so the identity survives without a network call;
        // deviceService must therefore be non-null on that path.
        DeviceInfo info = updateAddress ? deviceService.getDeviceInfo() : null;
        deviceService = new DeviceServiceImpl(protocolHost + "/onvif/device_service",
                soapAuth, httpAuth, this, info);
    }

    /**
     * Builds connectivity and reads identity, either from the network or from databaseInputStream.
     * The basic-init flag is set to true first, so checkTrusted lets the identity requests through
     * before any trust decision exists.
     */
    private void basicInitDevice(boolean readNetwork)
            throws OnvifException {
        setBasicInit(true);
        services = new ArrayList<OnvifService>();

        initConnectivity(false);

        Log.debug(getLogHeader() + "Initializing device with readNetwork: "+readNetwork);
        if (readNetwork) {
            deviceService.readDeviceInfo();

            // set deviceId
            deviceId = getDeviceId();

            // Network interfaces are read only on the network path; on restore they come from the
            // device service's persisted state.
            deviceService.readNetworkInterfaces();

            Log.debug(getLogHeader() + "Initializing device with readNetwork=true complete! Device ID: "+deviceId);
        } else {
            try {
                // read objects device service
                deviceService.readObject(databaseInputStream, databaseVersion);

                // read onvif device trusted state
                try {
                    // The trusted-by-user boolean follows the device service data in the stream;
                    // reaching EOF here leaves trustedByUser at its current value.
                    trustedByUser = PDataStream.readBoolean(databaseInputStream);
                } catch (EOFException ex) {
                    // older DB records don't contain the trusted state
                    // no action
                }
                deviceId = getDeviceId();
            } catch (IOException e) {
                throw new OnvifException("Cannot read ONVIF device service from DB for device "+deviceId, e);
            }
            // Device info is requested again to obtain the certificates when restoring
            Log.debug(getLogHeader() + "Performing device Info request to get certificates when restoring");
            // Even on restore, one live request is made so the TLS layer sees the server
            // certificates again.
            deviceService.readDeviceInfo();
        }

        // Only connService is added here; deviceService joins the list in secondaryInitDevice.
        services.add(connService);
        // Cleared here only on success; if basic init throws, initDevice clears it in its catch
        // block.
        setBasicInit(false);
    }

    private void setBasicInit(boolean basicInit) {
        this.basicInitDevice = basicInit;
    }

    /** Reload device info and expose changes to services which have dependency on them */
    protected void reloadDeviceInfo() throws OnvifException {
        deviceService.readDeviceInfo();

        // Requires additional initialization based on device info, initialize if necessary
        PullPointSubscriptionServiceImpl pps = this.pullPointService;
        if(pps != null) {
            pps.initIfNeeded();
        }
    }

    /**
     * Adds the device service, then discovers and creates the other services. On success it sets
     * online and initialized to true and initializing to false; on failure it returns the
     * exception instead of throwing it, and leaves the flags as they were.
     */
    private OnvifException secondaryInitDevice(boolean readNetwork) {
        try {
            services.add(deviceService);

            // try to read services capabilities
            if(readNetwork || !areCapabilitiesRead()) {
                deviceService.readServices();
            }

            // init any device services
            if (deviceService.isGetServicesSupported()) {
                initDeviceWithServiceCapabilities(readNetwork);
            } else {
                initDeviceWithCapabilities(readNetwork);
            }

            setOnline(true);
            initialized = true;
            initializing = false;
            Log.debug(getLogHeader() + "Secondary init finish initialized=true, initializing = false");
        } catch (MalformedURLException e) {
            return new OnvifException("Cannot init device - " + e.getMessage(), e);
        } catch (OnvifException e) {
            Log.error(getLogHeader() + "Exception during initing ONVIF device info: "
                    + deviceService.getDeviceInfo(), e);
            return e;
        } finally {
            // add all services to that list and lock it
            services = Collections.unmodifiableList(services);
        }
        return null;
    }

    /** Backward compatible capabilities initialization */
    private void initDeviceWithCapabilities(boolean readNetwork) throws OnvifException, MalformedURLException {
        Log.info(getLogHeader()+"Initializing device with Backward-Compatible Capabilities...");

        if (readNetwork) {
            deviceService.readCapabilities();
        }
        CapabilitiesImpl capabilities = (CapabilitiesImpl) deviceService.getCapabilities();
        if (capabilities != null && !capabilities.isEmpty()) {
            initMedia(capabilities.getMediaXaddr());
            initPTZ(capabilities.getPtzXaddr());
            initEvents(capabilities.getEventsXaddr());
        } else {
            Log.error(getLogHeader()+"No ONVIF Capabilities.",
                    new RuntimeException("No ONVIF Capabilities for device " + optID()));
        }
    }

    /** Init services capabilities */
    private void initDeviceWithServiceCapabilities(boolean readNetwork) throws OnvifException, MalformedURLException {
        Log.info(getLogHeader() + "Initializing device with ServiceCapabilities...");

        Map<String, Service> servicesMap = convertServices(deviceService.getServices());

        // The reported device service version is recorded, and on a network read the device
        // service capabilities are fetched as well.
        if (servicesMap.containsKey(DEVICE_SERVICE_NAMESPACE)) {
            deviceService.setSupportedOnvifVersion(
                    servicesMap.get(DEVICE_SERVICE_NAMESPACE).getVersion());
            if (readNetwork) {
                deviceService.readServiceCapabilities();
            }
        }

        initMediaWithServiceCapabilities(readNetwork, servicesMap);

        initPtzWithServiceCapabilities(readNetwork, servicesMap);

        initEventsWithServiceCapabilities(servicesMap);

        Log.info(getLogHeader() + "Initializing device with ServiceCapabilities complete.");
    }

    /**
     * Keyed by namespace; if two entries share a namespace, the later one replaces the earlier.
     */
    private Map<String, Service> convertServices(List<Service> servicesFromSoap) {
        Map<String, Service> servicesMap = new HashMap<String, Service>();
        for (Service service : servicesFromSoap) {
            servicesMap.put(service.getNamespace(), service);
        }
        return servicesMap;
    }

    private void initEventsWithServiceCapabilities(Map<String, Service> servicesMap) throws MalformedURLException,
            OnvifException {
        if (servicesMap.containsKey(EVENTS_SERVICE_NAMESPACE)) {
            // Events are activated only when the device reports the events namespace.
            initEvents(servicesMap.get(EVENTS_SERVICE_NAMESPACE).getxAddr());

            activateEventMechanisms();
        } else {
            Log.warn(getLogHeader() + "Cannot init Events Service. Reason: Not supported by device.");
        }
    }

    private void initPtzWithServiceCapabilities(boolean readNetwork, Map<String, Service> servicesMap)
            throws MalformedURLException, OnvifException {
        if (servicesMap.containsKey(PTZ_SERVICE_NAMESPACE)) {
            // If the reported xAddr is null, initPTZ leaves ptzService unchanged, and the next
            // line then uses whatever that field holds.
            initPTZ(servicesMap.get(PTZ_SERVICE_NAMESPACE).getxAddr());
            ptzService.setSupportedOnvifVersion(servicesMap.get(PTZ_SERVICE_NAMESPACE).getVersion());
            if (readNetwork) {
                ptzService.readServiceCapabilities();
            } else {
                try {
                    // If restoring the PTZ state from the stream throws, the capabilities are
                    // fetched from the device instead.
                    ptzService.readObject(databaseInputStream, databaseVersion);
                } catch (Exception e) {
                    Log.error(getLogHeader()
                            + "Cannot init PTZ ServiceCapabilities from database. PTZ ServiceCapabilities will be re-inited.", e);
                    ptzService.readServiceCapabilities();
                }
            }
        } else {
            Log.warn("Cannot init PTZ Service. Reason: Not supported by device.");
        }
    }

    private void initMediaWithServiceCapabilities(boolean readNetwork, Map<String, Service> servicesMap)
            throws MalformedURLException, OnvifException {
        if (servicesMap.containsKey(MEDIA_SERVICE_NAMESPACE)) {
            initMedia(servicesMap.get(MEDIA_SERVICE_NAMESPACE).getxAddr());
            mediaService.setSupportedOnvifVersion(servicesMap.get(MEDIA_SERVICE_NAMESPACE).getVersion());

            // Read service capabilities from the network, or restore them from the database
            if (readNetwork) {
                mediaService.readServiceCapabilities();
            } else {
                try {
                    // Same pattern as PTZ: on restore the capabilities come from the stream, and
                    // any exception there falls back to a network read.
                    mediaService.readObject(databaseInputStream, databaseVersion);
                } catch (Exception e) {
                    Log.error(getLogHeader()
                            + "Cannot init Media ServiceCapabilities from database. Media ServiceCapabilities will be re-inited.",
                            e);
                    mediaService.readServiceCapabilities();
                }
            }
        } else {
            Log.warn(getLogHeader() + "Cannot init Media Service. Reason: Not supported by device.");
        }
    }

    /**
     * Free resources for instance of OnvifDeviceImpl
     */
    protected void dispose() {
        try{
            lock.lock();
            if(onlineStatusImpl != null){
                onlineStatusImpl.dispose();
                onlineStatusImpl = null;
            }
            if (pullPointService != null) {
                pullPointService.dispose();
                pullPointService = null;
            }
            disposed = true;
            deviceService = null;
            connService = null;
            mediaService = null;
            ptzService = null;

            if(wsBaseNotification != null){
                wsBaseNotification.dispose();
                wsBaseNotification = null;
            }

            soapAuth = null;
            if (eventHandlerReg != null){
                eventHandlerReg.unregister();
                eventHandlerReg = null;
                Log.info(getLogHeader()+"Unregistered Event Handler for TLS Configuration changes.");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Re-derives protocolHost and recreates the device and connection services for the new
     * address, keeping the current DeviceInfo. It marks the device as not initialized and passes
     * the old address to the factory.
     */
    public void update(String address) throws OnvifException {
        try {
            lock.lock();
            String oldAddress = this.address;
            this.address = address;
            initConnectivity(true);
            initialized = false;
            factory.deviceIPChanged(oldAddress, this);
        } finally {
            lock.unlock();
        }
    }

    public void update(String address, String username, String password) throws OnvifException {
        SoapAuthentication oldSoapAuth = soapAuth;
        // Swapped before update(address) because initConnectivity passes the current soapAuth into
        // the new DeviceServiceImpl.
        soapAuth = new SoapAuthentication(username, password);

        try {
            update(address);
        } catch (OnvifException e) {
            soapAuth = oldSoapAuth;
            throw e;
        }
    }

    public void update(String address, String alias) throws OnvifException {
        String oldAlias = this.alias;
        // The alias is stored before the update, and the old alias is put back if update(address)
        // throws.
        this.alias = alias;

        try {
            update(address);
        } catch (OnvifException e) {
            this.alias = oldAlias;
            throw e;
        }
    }

    /**
     * Example: manufacturer "Foo Inc", model "X 1" and serial "42" give "Foo_Inc-X_1-42".
     */
    private String getDeviceId() {
        DeviceInfo deviceInfo = deviceService.getDeviceInfo();
        return createDeviceID(deviceInfo.getManufacturer(),
                deviceInfo.getModel(), deviceInfo.getSerialNumber());
    }

    /**
     * A null current id accepts any candidate; otherwise a different candidate, such as "A-B-1"
     * against "A-B-2", raises an OnvifException.
     */
    void validateDeviceId(String candidateDeviceId) throws OnvifException {
        if (deviceId != null && !deviceId.equals(candidateDeviceId)) {
            throw new OnvifException(String
                    .format( "Modified the device identifier(s) after reinit - %s replaced with %s" , deviceId,
                              candidateDeviceId ),null);
        }
    }

    /**
     * True when the capability set for the discovery mode in use has at least one category; an
     * OnvifException counts as not read, which forces a network read.
     */
    private boolean areCapabilitiesRead() {
        try {
            return (deviceService.isGetServicesSupported()
                    && !deviceService.getServiceCapabilities().getCategories().isEmpty()
                    || (!deviceService.isGetServicesSupported()
                    && !deviceService.getCapabilities().getCategories().isEmpty()));
        } catch (OnvifException e) {
            return false;
        }
    }

    /**
     * Get the http-address of the device
     */
    @Override
    public String getAddress() {
        return address;
    }

    public SoapAuthentication getAuthentication() {
        return soapAuth;
    }

    /**
     * Get the onvif device id
     */
    @Override
    public String getID() {
        // Inside a trust-manager or plugin callback on this thread it skips the lock and returns
        // optID, which falls back to the address while no id exists.
        if(pluginCallback.get() == Boolean.TRUE) {
            return optID();
        }
        try{
            lock.lock();
            return deviceId;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads deviceId without the lock and returns the address until an id is known; the log header
     * uses it.
     */
    String optID(){
        String id = this.deviceId;
        return id != null ? id : address;
    }

    /**
     * @see com.zalnoren.mbs.services.onvif.OnvifDevice#getManufacturer()
     */
    @Override
    public String getManufacturer() {
        // Each identity getter below reads the DeviceInfo held by deviceService under the lock.
        try{
            lock.lock();
            return deviceService.getDeviceInfo().getManufacturer();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getModel() {
        try{
            lock.lock();
            return deviceService.getDeviceInfo().getModel();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getSerialNumber() {
        try{
            lock.lock();
            return deviceService.getDeviceInfo().getSerialNumber();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hardware identification of the device. (e.g. Model name, number or type).
     */
    @Override
    public String getHardwareId() {
        try{
            lock.lock();
            return deviceService.getDeviceInfo().getHardwareId();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Current firmware version of the Onvif Device.
     */
    @Override
    public String getFirmwareVersion() {
        try{
            lock.lock();
            return deviceService.getDeviceInfo().getFirmwareVersion();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Physical address of the device.
     */
    @Override
    public String getMacAddress() {
        try{
            lock.lock();
            // Unlike the getters around it, this one asks deviceService directly rather than going
            // through DeviceInfo.
            return deviceService.getMacAddress();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get Onvif Device Service of the corresponding Onvif Device.
     */
    public DeviceService getDeviceService() {
        try{
            lock.lock();
            return deviceService;
        } finally {
            lock.unlock();
        }
    }

    public ConnectionService getConnectionService() {
        try{
            lock.lock();
            return connService;
        } finally {
            lock.unlock();
        }
    }

    public MediaService getMediaService() {
        try{
            lock.lock();
            return mediaService;
        } finally {
            lock.unlock();
        }
    }

    public PtzService getPTZService() {
        try{
            lock.lock();
            return ptzService;
        } finally {
            lock.unlock();
        }
    }

    protected EventsServiceImpl getEventsService() {
        try{
            lock.lock();
            return wsBaseNotification;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get all Services supported by an Onvif Device
     */
    @Override
    public List<OnvifService> getServices() {
        // Returns the field itself: an unmodifiable list after secondary init, but the mutable
        // basic-init list when secondary init was skipped.
        try{
            lock.lock();
            return services;
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public <C extends OnvifService> C getService(Class<C> type) throws OnvifException {
        try{
            lock.lock();
            if (type == DeviceService.class) {
                if (deviceService == null) {
                    throw new OnvifException("Device Service not available for the current device: "
                            + deviceId, null);
                }
                return (C) deviceService;
            }
            if (type == ConnectionService.class) {
                if (connService == null) {
                    throw new OnvifException("Connection Service not available for the current device: "
                            + deviceId, null);
                }
                return (C) connService;
            }
            if (type == MediaService.class) {
                if (mediaService == null) {
                    throw new OnvifException("Media Service not available for the current device: "
                            + deviceId, null);
                }
                return (C) mediaService;
            }
            if (type == PtzService.class) {
                if (ptzService == null) {
                    throw new OnvifException("PTZ Service not available for the current device: "
                            + deviceId, null);
                }
                return (C) ptzService;
            }
            if (type == PullPointSubscriptionService.class) {
                if (pullPointService == null) {
                    throw new OnvifException("PullPointSubscription Service not available for the current device: "
                            + deviceId, null);
                }
                return (C) pullPointService;
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    public boolean isDisposed() {
        try{
            lock.lock();
            return disposed;
        } finally {
            lock.unlock();
        }
    }

    protected OnvifFactoryImpl getFactory(){
        return factory;
    }

    private static String getDeviceIP(OnvifDevice device) throws MalformedURLException {
        String address = device.getAddress();
        String url;

        if (address.contains("://")) {
            url = address;
        } else {
            url = "http://" + address;
        }

        URL deviceURL = new URL(url);
        return deviceURL.getHost();
    }

    private void initMedia(String xAddr) 
            throws MalformedURLException, OnvifException {
        // A null xAddr only logs an error and leaves mediaService as it was.
        String mediaURI = xAddr;
        if (mediaURI != null) {
            Log.debug(getLogHeader()+"Init ONVIF MediaService.");
            mediaService = new MediaServiceImpl(checkHttpsUri(mediaURI), soapAuth, httpAuth);
            services.add(mediaService);
        } else {
            Log.error(getLogHeader()+"No ONVIF MediaService.");
        }
    }

    private void initPTZ(String xAddr)
            throws MalformedURLException {
        String ptzURI = xAddr;
        if (ptzURI != null) {
            // mediaService is passed as it stands, and it can be null when the device reported no
            // media service.
            ptzService = new PtzServiceImpl(checkHttpsUri(ptzURI), soapAuth, httpAuth,
                    mediaService);
            services.add(ptzService);
        } else {
            Log.error(getLogHeader() + "No ONVIF PtzService.");
        }
    }

    private void initEvents(String xAddr) throws MalformedURLException, OnvifException {
        String eventsURI = xAddr;
        if (eventsURI != null) {
            // Both event objects are built on the same events URI.
            wsBaseNotification = new EventsServiceImpl(
                    this, checkHttpsUri(eventsURI), soapAuth, httpAuth);
            pullPointService = new PullPointSubscriptionServiceImpl(this, checkHttpsUri(eventsURI), soapAuth,
                    httpAuth, factory);
            // The latch starts at one, so only the first successful initEvents opens it; later
            // reinits have no further effect on it.
            pullPointServiceInitialized.countDown();
            services.add(wsBaseNotification);
            services.add(pullPointService);
        } else {
            Log.error(getLogHeader() + "No ONVIF EventsService.");
        }
    }

    private String checkHttpsUri(String uri) throws MalformedURLException {
        if ((uri != null) && isHTTPS && uri.startsWith("http://")) {
            URL httpUrl = new URL(uri);
            URL httpsUrl = new URL("https", httpUrl.getHost(), 443, httpUrl.getFile());
            return httpsUrl.toString();
        } else {
            return uri;
        }
    }

    /**
     * Persisted order: address, SOAP auth, the alias (for TLS auth only), device service state,
     * trustedByUser, then media and PTZ state when those services exist. readObject and the
     * restore path of initDevice read in this same order.
     */
    public void writeObject(OutputStream os) throws Exception {
        try{
            lock.lock();

            PDataStream.writeUTF(address, os);

            soapAuth.writeObject(os);
            if (soapAuth.isTLSAuth()) {
                PDataStream.writeUTF(alias, os); // required when restoring
            }

            deviceService.writeObject(os);

            PDataStream.writeBoolean(trustedByUser, os);
            if (mediaService != null) {
                mediaService.writeObject(os);
            }

            if (ptzService != null) {
                ptzService.writeObject(os);
            }
        }finally{
            lock.unlock();
        }
    }

    /**
     * Mirrors writeObject up to the alias, rebuilds httpAuth from either the alias or the stored
     * credentials, then lets initDevice read the remaining fields from the same stream. Because
     * login is false, the online timer starts even when init fails, and the returned secondary
     * exception is dropped.
     */
    public void readObject(InputStream iStream) throws Exception {
        try{
            lock.lock();
            address = PDataStream.readUTF(iStream);

            soapAuth = new SoapAuthentication();
            soapAuth.readObject(iStream, databaseVersion);
            if (soapAuth.isTLSAuth()) {
                alias = PDataStream.readUTF(iStream);
                tlsConfig = factory.getTLSConfiguration();
                // The bundle context is set again here before subscribing, since only
                // TLS-authenticated devices register for TLS events.
                httpAuth = new HttpAuthenticator(this, alias, tlsConfig);
                this.bc = factory.getBundleContext();
                subscribeForTLSConfigChanged();
            } else {
                httpAuth = new HttpAuthenticator(soapAuth.username, soapAuth.password, this);
            }

            initDevice(false, iStream, false);
        } finally {
            lock.unlock();
        }
    }
    
    public java.net.URLConnection openConnection(String uri) throws IOException {
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            uri = protocolHost + uri;
        } else {
            if (!matchConnectionURL(uri, protocolHost, uri.startsWith("https://"))) {
                throw new IllegalArgumentException("Device address doesn't match with " + protocolHost);
            }
        }

        return httpAuth.openConnection(uri);
    }

    /**
     * Up to three steps: if needed, it runs the server chain through the trust manager wrapper; it
     * rejects the connection outside basic init unless the certificates are trusted or accepted by
     * the user; and, when a serial number is known, it runs the factory's verification plugin,
     * whose failure is tolerated only for user-trusted devices.
     */
    protected void checkTrusted(HttpURLConnectionWrapper http) throws IOException {

        Log.debug(getLogHeader()+"Check trusted, certs: "+this.certs+", isInitialized: "+isInitialized());
        // Because && binds tighter than ||, the last clause means that a provided trust manager is
        // required but absent. The chain is checked whenever any of the three conditions holds.
        if(this.certs == null || !isInitialized() || Activator.useProvidedTrustManager && Activator.getProvidedTrustManager() == null){
            try{
                Log.debug(getLogHeader()+"Checking for trusted. Try to get the certificates...");
                X509Certificate[] certs = http.getServerCertificates();
                // A null chain ends the check early, skipping the trust and plugin steps below.
                if(certs == null) {
                    Log.debug(getLogHeader()+"Certs are null or connection is not opened yet. Exiting.");
                    return;
                }
                Log.debug("Getting certificates complete, certs: "+certs);

                pluginCallback.set(true);
                // A CertificateException from this call is caught below, so a rejected chain does
                // not stop the method here; the decision that follows rests on the trust flags.
                this.httpAuth.getTrustManagerWrapper().checkServerTrusted(certs, http.getAuthType());
            } catch (CertificateException e){
                // Expected exception
                Log.debug("Caught expected while checking the certificates: "+e.getMessage());
            } finally {
                pluginCallback.remove();
            }
        }

        Log.debug("OnvifDevice: "+optID()+" isInBasicInit(): "+isInBasicInit()
                +", hasSerialNumber(): "+hasSerialNumber());
        // Outside basic init, a connection needs either trusted certificates or user acceptance.
        if (!isInBasicInit() && !trustedCerts && !this.trustedByUser) {
            Log.debug(getLogHeader()+"Checking certificates failed for this connection. " +
                    "Not trusted by user, not trusted certs, not in basic init. Throwing exception for not trusted.");
            throw new IOException("Certificates not trusted");
        }

        // Plugin verification needs a serial number; while basic init is relaxed, the plugin step
        // is skipped.
        if (!isInBasicInit() && hasSerialNumber()) {
            Log.debug("Verify certs with plugin, for device "+optID());
            pluginCallback.set(true);
            try {
                factory.verify(this, this.connService);

                Log.debug("OnvifDevice: "+optID()+" setting verifiedByVerificationPlugin = true");
                this.verifiedByVerificationPlugin = true;
            } catch (IOException e){
                Log.debug(getLogHeader()+"Device cannot be verified: "+this.deviceService.getDeviceInfo(), e);
                if(!this.trustedByUser) {
                    throw e;
                }
            } finally {
                pluginCallback.remove();
            }
        } else {
            Log.debug("Skip verifying certs for onvif device "+optID());
        }
    }

    /**
     * Null-safe at each level, so it is false before any device info exists.
     */
    private boolean hasSerialNumber() {
        return deviceService != null && deviceService.getDeviceInfo() != null
                && deviceService.getDeviceInfo().getSerialNumber() != null;
    }

    /**
     * Relaxed checking applies only when the Activator flag processBasicInitTrustManager is false
     * and basic init is in progress.
     */
    protected boolean isInBasicInit() {
        return !Activator.processBasicInitTrustManager && this.basicInitDevice;
    }

    /**
     * Stores the chain and clears verifiedByVerificationPlugin, so a new chain has to pass the
     * plugin again before it counts as verified.
     */
    protected void setCerts(X509Certificate[] certs) {
        String certMsg = null;
        if(certs != null) {
            certMsg = "count="+certs.length+", ";
            for (int i = 0; i < certs.length; i++) {
                X509Certificate x509Certificate = certs[i];
                certMsg += ", ["+i+"]="+x509Certificate.getSubjectDN();
            }
        }
        Log.debug(getLogHeader()+"SSL Certificate:"+certMsg);

        this.certs = certs;

        Log.debug("OnvifDevice: "+optID()+" setting verifiedByVerificationPlugin = false");
        verifiedByVerificationPlugin = false;
    }

    protected void setTrustedCerts(boolean trustedCerts) {
        this.trustedCerts = trustedCerts;

        Log.debug(getLogHeader()+"Set trusted certs SSL Certificate trusted: "+trustedCerts);
    }

    public boolean isSecure() {
        return isHTTPS;
    }

    public boolean areCertsTrustedByUser() {
        return trustedByUser;
    }

    public boolean areCertsTrusted() {
        return trustedCerts;
    }

    protected boolean isVerifiedByVerificationPlugin() {
        return verifiedByVerificationPlugin;
    }

    /**
     * A change stops the timer, updates the flag and reinitializes; a failed reinit is only
     * logged. The factory is told to persist the value even when it did not change.
     */
    public void setCertsTrustedByUser(boolean trust) {
        Log.info(getLogHeader()+"Setting certs to be trusted by user with value: "+trust+", old value: "+trustedByUser);
        if(trust != trustedByUser) {
            stopOnlineTimer();
            this.trustedByUser = trust;

            Log.info(getLogHeader()+"Transition detected - trustedByUser changed, reinitializing the device.");
            try {
                reInitialize();
            } catch (OnvifException e) {
                Log.error(getLogHeader() + "Not able to reinitialize device.");
            }
        }

        Log.info(getLogHeader()+"Storing the new value in database.");
        factory.deviceTrustedChanged(this);
    }

    void stopOnlineTimer() {
        // Takes no lock itself; callers such as initDevice run it before the services are rebuilt.
        if(onlineStatusImpl != null){
            Log.debug(getLogHeader()+"Disposing Online Status Timer, while device is initializing or reinitializing.");
            onlineStatusImpl.dispose();
            onlineStatusImpl = null;
        }
    }

    /**
     * Returns a new list each time, which is empty when no chain has been recorded.
     */
    protected List<Certificate> getCertificates() {
        List<Certificate> copyCertificates = new ArrayList<Certificate>();
        if (certs != null) {
            copyCertificates.addAll(Arrays.asList(certs));
        }
        return copyCertificates;
    }

    /**
     * These three status getters read their flags without taking the lock.
     */
    public boolean isOnline(){
        return online;
    }

    public boolean isInitialized(){
        return initialized;
    }

    public boolean isInitializing(){
        return initializing;
    }

    /** Checks whether newConnectionURL starts with protocolHost, also after normalizing the ports */
    public static boolean matchConnectionURL(String newConnectionURL,
                                             String protocolHost, boolean https) {
        Log.debug("matchConnectionURL - "+newConnectionURL
                +", with deviceAddress - "+protocolHost);
        // first try a plain prefix match
        if(startsWithHost(newConnectionURL, protocolHost)) {
            Log.debug("matched!");
            return true;
        }

        String fixPortNewConnectionURL = getURLWithPort(newConnectionURL, https);
        String fixPortProtocolHost = getURLWithPort(protocolHost, https);
        if(startsWithHost(fixPortNewConnectionURL, fixPortProtocolHost)) {
            Log.debug("matched with fixed port!");
            return true;
        }

        Log.debug("no match");
        return false;
    }

    private static boolean startsWithHost(String url, String prefix) {
        if (!url.startsWith(prefix)) {
            return false;
        }
        if (url.length() == prefix.length()) {
            return true;
        }
        char c = url.charAt(prefix.length());
        return c == '/' || c == ':' || c == '?' || c == '#';
    }

    public static String getURLWithPort(String urlStr, boolean https){
        try {
            URL url = new URL(urlStr);
            String protocol = url.getProtocol().toLowerCase();
            String host = url.getHost();
            int port = -1;
            if(https) {
                port = url.getPort();
                if (port == -1) {
                    port = 443;
                }
            }
            String file = url.getFile();
            URL workaroundURL = null;
            if(https) {
                workaroundURL = new URL(protocol, host, port, file);
            } else {
                workaroundURL = new URL(protocol, host, file);
            }
            String workaroundURLstr = workaroundURL.toString();
            Log.debug("fixed port: "+workaroundURLstr+" from "+ urlStr);
            return workaroundURLstr;
        } catch (MalformedURLException e) {
            if(Log.isDebugEnabled()){
                Log.error("error in URL port fix", e);
            }
            return urlStr;
        }
    }

    /**
     * String concatenation turns a null part into the text "null", and every space becomes an
     * underscore.
     */
    static String createDeviceID(String manufacturer, String model, String serialNumber) {
        return (manufacturer + '-' + model + '-' + serialNumber).replace(' ', '_');
    }

    private void subscribeForTLSConfigChanged() {
        try {
            // Runs subscribeForTLSConfigChanged0 through PrivilegedRunner with the bundle context;
            // a failure is logged and the device works without TLS event handling.
            PrivilegedRunner.doPrivileged(null, this, SUBSCRIBE_FOR_TLS_CONFIG_CHANGED, bc, null, null, null);
        } catch (Exception e) {
            Log.error(getLogHeader() + "Error registering Event listener for TLS Configuration Changed.", e);
        }
    }

    /**
     * @see EventHandler#handleEvent(Event)
     */
    public void handleEvent(Event event) {
        // Event handling also goes through PrivilegedRunner, and any exception is logged rather
        // than rethrown.
        try {
            PrivilegedRunner.doPrivileged(null, this, HANDLE_TLS_CONFIG_EVENT, event, null, null, null);
        } catch (Exception e) {
            Log.error(getLogHeader() + "Error handling TLS Configuration event " + event.getTopic(), e);
        }
    }

    /**
     * Unknown type codes do nothing, and every call returns null.
     */
    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
        switch(type){
            case HANDLE_TLS_CONFIG_EVENT: {
                Event event=(Event) arg1;
                handleEvent0(event);
                break;
            }
            case SUBSCRIBE_FOR_TLS_CONFIG_CHANGED: {
                BundleContext context=(BundleContext) arg1;
                subscribeForTLSConfigChanged0(context);
                break;
            }
        }
        return null;
    }

    /**
     * Only the TLS configuration topic is handled; it marks the TLS authentication of httpAuth as
     * not verified.
     */
    public void handleEvent0(Event event) {
        // invalidate the TLS authentication when the TLS configuration changes
        if (event.getTopic().equals("com/zalnoren/mbs/services/onvif/tlsconfig")) {
            Log.debug(getLogHeader() + "Received TLS Configuration changed event. Invalidating the TLS Authentication for device "
                    + optID());
            httpAuth.setTLSAuthVerified(false);
        }
    }

    /**
     * Registers at most once per device, because of the null check; dispose unregisters the
     * handler and clears the field.
     */
    private void subscribeForTLSConfigChanged0(BundleContext bc) {
        if (eventHandlerReg == null) {
            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put(EventConstants.EVENT_TOPIC,
                    new String[]{"com/zalnoren/mbs/services/onvif/tlsconfig"});

            eventHandlerReg = bc.registerService(EventHandler.class, this, props);
            Log.info(getLogHeader()+"Registering Event handler for TLS Configuration changes for device "+optID());
        }
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** {@inheritDoc} */
    public void reInitialize() throws OnvifException {
        Log.info(getLogHeader() + "Reinitializing device...");
        DeviceServiceImpl oldDeviceService = this.deviceService;
        ConnectionServiceImpl oldConnectionService = this.connService;
        try {
            lock.lock();
            initDevice(true, null, false);
        } catch (OnvifException e){
            Log.error(getLogHeader() + "Unable to reinitialize device, undo device service changes.", e);
            this.deviceService = oldDeviceService;
            this.connService = oldConnectionService;
            throw e;
        } finally {
            lock.unlock();
            factory.deviceUpdated(this);
        }
    }

    private String getLogHeader(){
        return LOG_HEADER+"["+optID()+"] ";
    }

    @Override
    public String toString() {
        // Guards against a null deviceService, so it still works after dispose.
        return "OnvifDevice"
                + " - online: "+ isOnline()
                +", isTrusted: "+ areCertsTrusted()
                +", areCertsTrustedByUser: "+areCertsTrustedByUser()
                +", "+(deviceService != null? deviceService.getDeviceInfo() : "");
    }

    DeviceInfo getDeviceInfo() {
        // Reads without the lock.
        return deviceService.getDeviceInfo();
    }

    /**
     * Package-visible so that other code can wait until the first pull point service exists.
     */
    CountDownLatch pullPointServiceInitialized = new CountDownLatch(1);


    /**
     * Created by initEvents, then disposed and set to null by every initDevice and by dispose.
     */
    PullPointSubscriptionServiceImpl pullPointService;


    /**
     * Created by startOnlineStatusTimer and released by stopOnlineTimer or dispose.
     */
    private OnlineStatusImpl onlineStatusImpl;
    /**
     * TLS configuration alias; it is persisted only when SOAP auth uses TLS.
     */
    private String alias;
    /**
     * Format version passed to the nested readObject calls; only the persistence constructor sets
     * it.
     */
    private int databaseVersion;
    /** Current reference to TLS configuration that this device uses. */
    private OnvifTLSConfiguration tlsConfig;

    /**
     * Set once by subscribeForTLSConfigChanged0 and cleared by dispose.
     */
    private ServiceRegistration<EventHandler> eventHandlerReg;

    /**
     * Taken from the factory; used to register the TLS event handler and by the pull point's
     * online-status subscription.
     */
    private BundleContext bc;
}

package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.swadmin.SoftwareAdmin;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A service to handle the lifecycle of SoftwareAdminService related services,
 * e.g.BundleManagerDelegateService, supported software types, etc.
 */
public final class SoftwareAdminHandler {
    /**
     * The event admin class.
     */
    private static final String EVENT_ADMIN_CLASS = "org.osgi.service.event.EventAdmin"; //NOT-L10N

    /**
     * The mime type of bundles.
     */
    private static final String[] MIME_TYPES = new String[] { "application/vnd.osgi.bundle" }; //NOT-L10N

    /**
     * The swadmin the service is using.
     */
    private SoftwareAdmin swAdmin;

    /**
     * The Context the service is using.
     */
    private BundleContext context;

    /**
     * The event handle registration.
     */
    private ServiceRegistration eventHandleRegistration;

    /**
     * Map from software type to the DependencyState of the services registered
     * for that type. Software events update the states and the services are
     * registered or unregistered accordingly.
     */
    private final HashMap dependencies = new HashMap();

    /**
     * The delegate responsible for bundle manager.
     */
    private SoftwareAdminBundleDelegate delegate;

    /**
     * The service tracker used to track the EventAdmin service.
     */
    private ServiceTracker eventAdminTrack;

    /**
     * The Services registration.
     */
    private RemoteSoftwareAdminImpl softComponentsAdmin = null;

    /**
     * Creates the handler for the given swadmin.
     * 
     * @param swAdmin
     *			the swadmin the handler is using
     * @param context
     *			Context to register services and listen to the events.
     * @throws java.lang.ClassCastException
     *			if swAdmin is of illegal type.
     */
    public SoftwareAdminHandler(Object swAdmin, BundleContext context) {
        // The cast throws ClassCastException for a wrong type; a null swAdmin passes but fails in
        // getSupportedTypes below.
        this.swAdmin = (SoftwareAdmin) swAdmin;
        this.context = context;
        // Tracks EventAdmin so the event handler is registered only while
        // an EventAdmin service is available.
        eventAdminTrack = new ServiceTracker(context, EVENT_ADMIN_CLASS, null) {
            // The handler is registered before the service is fetched, so events may arrive while
            // construction is still in progress.
            public Object addingService(ServiceReference reference) {
                registerEventHandler();
                return SoftwareAdminHandler.this.context.getService(reference);
            }

            public void modifiedService(ServiceReference reference, Object service) {
            }

            public void removedService(ServiceReference reference, Object service) {
                // Last Event Admin reference removed!
                if (getService() == null) {
                    unregisterEventHandler();
                }
            }
        };
        // Opening with true tracks all services regardless of class-loader compatibility; an
        // EventAdmin already present triggers registerEventHandler from inside this call.
        eventAdminTrack.open(true);
        // The initial supported flags are computed under the same lock the event handler uses, so
        // an early event cannot interleave with setup.
        synchronized (dependencies) {
            String[] supportedTypes = getSupportedTypes();
            for (int i = 0; i < MIME_TYPES.length; i++) {
                DependencyState state = new DependencyState();
                for (int j = 0; j < supportedTypes.length; j++) {
                    if (supportedTypes[j].equals(MIME_TYPES[i])) {
                        // Supported type, the services are registered on synchronization
                        state.supported(true);
                        break;
                    }
                }
                // Every known type gets a state entry even when unsupported, because events only
                // update types that already have an entry.
                dependencies.put(MIME_TYPES[i], state);
            }
        }
        // The constructor registers the delegate only after all states exist; services start only
        // for types marked supported.
        synchronizeSupportedServices();
        registerSoftComponentsAdmin(this.swAdmin);
    }

    /**
     * Cleans up.
     * 
     */
    public void dispose() {
        if (eventAdminTrack != null) {
            eventAdminTrack.close();
        }
        unregisterSoftComponentsAdmin();
        unregisterRemoteAdmins();
    }

    /**
     * Get all the types supported by the swadmin.
     * 
     * @return the types supported by the swadmin.
     */
    private String[] getSupportedTypes() {
        return swAdmin.getSupportedTypes();
    }

    /**
     * Synchronize the services supported and not supported by the swadmin.
     * 
     */
    private void synchronizeSupportedServices() {
        DependencyState state = null;
        synchronized (dependencies) {
            for (Iterator it = dependencies.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                state = (DependencyState) entry.getValue();
                synchronizeSupportedService((String) entry.getKey(), state);
            }
        }
    }

    /**
     * Synchronizes one single type.
     * @param mimeType the type to synchronize.
     * @param state    the state of the type.
     */
    private void synchronizeSupportedService(String mimeType, DependencyState state) {
        // The four combinations of supported and instance make this idempotent; only a changed
        // pairing does work.
        if (state.supported() && state.instance != null) {
            // Required and already registered
            return;
        }
        if (!state.supported() && state.instance == null) {
            // Not required and already not registered
            return;
        }
        if (state.supported()) {
            // NO_INSTANCE marks a supported type with no admin, so it is not retried here until
            // the type turns unsupported and back.
            state.instance = registerRemoteAdmin(mimeType, swAdmin);
            if (state.instance == null) {
                // This mime type is not supported or there is still no appropriate
                // remote admin service
                state.instance = DependencyState.NO_INSTANCE;
            }
        } else {
            // NO_INSTANCE is not a registration and must never reach unregisterRemoteAdmin.
            if (state.instance != DependencyState.NO_INSTANCE) {
                unregisterRemoteAdmin(mimeType, state.instance);
            }
            state.instance = null;
        }
    }

    /**
     * Unregisters all remote admins.
     */
    private void unregisterRemoteAdmins() {
        DependencyState state = null;
        synchronized (dependencies) {
            // Unregister all registered services
            for (Iterator it = dependencies.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                state = (DependencyState) entry.getValue();
                // Mark as unsupported so the service gets unregistered
                state.supported = false;
                synchronizeSupportedService((String) entry.getKey(), state);
            }
        }
    }

    /**
     * Registers a remote admin with supported software type specific for a remote admin. 
     * At the moment this is the Bundle type only.
     * @param  mimeType the remote admin mime type to be registered.
     * @param  swAdmin  the swadmin this software admin should route commands to.
     * @return a "token" that will be used to unregister remote admin.
     */
    private Object registerRemoteAdmin(String mimeType, SoftwareAdmin swAdmin) {
        if ("application/vnd.osgi.bundle".equals(mimeType)) { //NOT-L10N
            return registerBundleDelegate(swAdmin);
        }
        return null;
    }

    /**
     * Unregisters a remote admin using the "token" that was passed to it when it was 
     * registered.
     * @param  mimeType - the remote admin mime type to be removed.
     * @param  instance - the token received on registering this remote admin.
     */
    private void unregisterRemoteAdmin(String mimeType, Object instance) {
        if ("application/vnd.osgi.bundle".equals(mimeType)) { //NOT-L10N
            unregisterBundleDelegate(instance);
        }
        return;
    }

    /**
     * Registers event handler for software events.
     * 
     * @return true if it is registered, false if it has been registered before.
     */
    private boolean registerEventHandler() {
        // Register the event handler only once
        if (eventHandleRegistration == null) {
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, NLSMessages.SoftwareAdminHandler_RegEventHandler);
            }
            Dictionary eventProps = new Hashtable(1, 1.0f);
            eventProps.put("event.topics", new String[] { //NOT-L10N
                    "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROCESSOR_SWTYPE_REGISTERED", //NOT-L10N
                            "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROCESSOR_SWTYPE_UNREGISTERED", //NOT-L10N
                            "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROVIDER_SWTYPE_REGISTERED", //NOT-L10N
                            "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROVIDER_SWTYPE_UNREGISTERED"}); //NOT-L10N
            // The class is resolved lazily and cached statically; a missing class raises
            // NoClassDefFoundError.
            eventHandleRegistration = context.registerService((eventHandlerClass == null ? (eventHandlerClass = classForName("org.osgi.service.event.EventHandler")) : eventHandlerClass).getName(), new EventHandler(), eventProps); //NOT-L10N
            if (DebugUtils.DEBUG_ENABLED) {
                DebugUtils.debug(this, NLSMessages.SoftwareAdminHandler_RegEventHandlerDone);
            }
            return true;
        }
        return false;
    }

    /**
     * Unregisters event handler, registered to De/Registration software 
     * components and software types. Event handler is unregistered when 
     * EventAdmin is unavailable.
     * 
     */
    private void unregisterEventHandler() {
        // Unregister the event handler if it has been registered before
        if (eventHandleRegistration != null) {
            if (DebugUtils.DEBUG_ENABLED)
                DebugUtils.debug(this, NLSMessages.SoftwareAdminHandler_UnregHandler);
            // Registration state is cleared only after unregister returns; an exception there
            // leaves it set.
            eventHandleRegistration.unregister();
            eventHandleRegistration = null;
            if (DebugUtils.DEBUG_ENABLED)
                DebugUtils.debug(this, NLSMessages.SoftwareAdminHandler_UnregHandlerDone);
        }
    }

    /**
     * Registers the bundle delegate.
     * 
     * @param  admin the admin the delegate should route commands to.
     * @return the registration.
     */
    private Object registerBundleDelegate(SoftwareAdmin admin) {
        // The delegate field holds only the latest delegate; its constructor sets the support
        // system property to true.
        delegate = new SoftwareAdminBundleDelegate(admin);
        return context.registerService((bundleManagerDelegateClass == null ? (bundleManagerDelegateClass = classForName("com.zalnoren.tools.iagent.rpc.spi.BundleManagerDelegate")) : bundleManagerDelegateClass).getName(), delegate, null); //NOT-L10N
    }
    
    /**
     * Register services RemoteSoftwareAdmin, RemoteResource and RemoteComponents.
     * @param swAdmin
     *			the swAdmin to be used in the services.
     */
    private void registerSoftComponentsAdmin(SoftwareAdmin swAdmin) {
        // Any previous registration is removed first, so at most one RemoteSoftwareAdminImpl is
        // registered by this handler.
        unregisterSoftComponentsAdmin();
        if (swAdmin == null) {
            return;
        }
        softComponentsAdmin = new RemoteSoftwareAdminImpl();
        softComponentsAdmin.register(context, swAdmin);
    }

    /**
     * Unregister the bundle delegate.
     * @param instance the service registration that has to be unregistered.
     */
    private void unregisterBundleDelegate(Object instance) {
        // An already-unregistered registration throws IllegalStateException; the delegate is
        // disposed either way.
        try {
            ((ServiceRegistration) instance).unregister();
        } catch (IllegalStateException e) {
            // Service is already unregistered, dispose the delegate
        } finally {
            if (delegate != null) {
                SoftwareAdminBundleDelegate.dispose();
                delegate = null;
            }
        }
    }
    
    /**
     * Unregisteres services RemoteSoftwareAdmin, RemoteResource and RemoteComponents.
     */
    private void unregisterSoftComponentsAdmin() {
        if (softComponentsAdmin != null) {
            softComponentsAdmin.unregister(context);
            softComponentsAdmin = null;
        }
    }

    private static Class classForName(String className) {
         try {
             return Class.forName(className);
         } catch (ClassNotFoundException e) {
             // A missing class is reported as an Error so it is not caught by ordinary exception
             // handlers.
             throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
         }
     }
    private static Class eventHandlerClass;
    private static Class bundleManagerDelegateClass;

    /**
     * Handles software events and takes appropriate actions - registers/unregisters
     * a remote admin to proxy the requests from the server to the local swadmin. 
     * When a software type is registered or unregistered, the supported flag of
     * the matching dependency is updated from the types supported by the swadmin
     * and the services needed for it are registered or unregistered.
     * @see #synchronizeSupportedServices()
     */
    private final class EventHandler implements org.osgi.service.event.EventHandler,
            PrivilegedDispatcher {
        public void handleEvent(Event event) {
            try {
                // Runs the handling with elevated privileges; only runtime exceptions propagate,
                // checked ones are dropped.
                PrivilegedRunner.doPrivileged(null, this, -1, event);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Don't care
            }
        }

        public Object dispatchPrivileged(int methodId, Object param1, Object param2,
                Object param3, Object param4) throws Exception {
            handleEvent0((Event) param1);
            return null;
        }

        private void handleEvent0(Event event) {
            String topic = event.getTopic();
            String[] types = getSoftwareTypes(event);
            // Supported types are read on every event, after the swadmin has applied the change
            // the event reports.
            String[] supportedTypes = getSupportedTypes();
            if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROCESSOR_SWTYPE_REGISTERED".equals(topic) //NOT-L10N
                    || "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROCESSOR_SWTYPE_UNREGISTERED".equals(topic) //NOT-L10N
                    || "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROVIDER_SWTYPE_REGISTERED".equals(topic) //NOT-L10N
                    || "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROVIDER_SWTYPE_UNREGISTERED".equals(topic)) { //NOT-L10N
                if (types != null) {
                    synchronized (dependencies) {
                        for (int i = 0; i < types.length; i++) {
                            // Types with no state entry are ignored; only types created in the
                            // constructor are tracked.
                            if (dependencies.get(types[i]) != null) {
                                DependencyState state = (DependencyState) dependencies.get(types[i]);
                                int j = 0;
                                for (j = 0; j < supportedTypes.length; j++) {
                                    if (supportedTypes[j].equals(types[i])) {
                                        // The type is supported
                                        state.supported(true);
                                        break;
                                    }
                                }
                                // Reaching the end of the loop without a break means the type is
                                // no longer supported by the swadmin.
                                if (j >= supportedTypes.length) {
                                    // The type is not supported
                                    state.supported(false);
                                }
                            }
                        }
                    }
                }
                // Runs even when the event carried no type property, rechecking all states.
                synchronizeSupportedServices();
            }
        }

        /**
         * Checks the properties of the event and gets from there the 
         * <code>swadmin.software.type</code> property value. This method checks if 
         * the instance of the value is <code>String</code> or <code>String[]</code> 
         * and depending on this converts them to <code>String[]</code> so the 
         * returned value is <code>String[]</code> instead of <code>Object</code>.
         * @param event
         *			the event, from which we have to get the required property.
         * @return the value of the <code>swadmin.software.type</code> property from 
         * the event properties, or null if it is neither a String nor a String[].
         */
        private String[] getSoftwareTypes(Event event) {
            Object type = event.getProperty("swadmin.software.type"); //NOT-L10N
            if (type instanceof String[]) {
                return (String[]) type;
            }
            if (type instanceof String) {
                return new String[] { (String) type };
            }
            return null;
        }
    }

    /**
     * This class is used as a state holder for some service(s) that are needed 
     * to accomplish certain functionality. For example this class is used as a
     * state holder for the remote admin that should be registered for Bundle 
     * software type requests. When the swadmin supports Bundle software type
     * we will have to create a remote admin, providing swadmin as a paremeter.
     * In order to be able to unregister this remote admin, we'll need some
     * "token" that will authorize us to unregister this remote admin.
     * 
     * The caller of this class holds the state and decides when this service
     * should be registered or unregistered according to the supported() flag. 
     */
    private static final class DependencyState {
        /**
         * NO_INSTANCE object is used to denote that the dependency is supported,
         * but still no instance is available to satisfy it.
         */
        public static final Object NO_INSTANCE = new Object();

        /**
         * The "supported" field holds per dependency a state if the service is
         * supported. If the service is supported, we'll have to register it, if
         * it is unsupported, we'll have to unregister it.
         */
        private volatile boolean supported;

        /**
         * The "instance" field holds the "token" that will be used for later unregistration
         * of the service, e.g. the registration of the service.
         */
        public volatile Object instance;

        /**
         * Sets the "supported" field.
         * 
         * @param value
         *			true if the dependency is supported by the swadmin, false otherwise.
         */
        public void supported(boolean value) {
            supported = value;
        }

        /**
         * Answers if the flag "supported" is set to true, that means that this mime type is
         * supported by swadmin and the appropriate extension has to be registered.
         * 
         * @return true if this service is supported by swadmin.
         */
        public boolean supported() {
            return supported;
        }
    }
}

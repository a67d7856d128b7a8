/*
 * Tracks ConfigurationListener and SynchronousConfigurationListener services and fans each
 * configuration change out to them. One instance, built by getInstance, seeds both listener lists
 * from the registry and keeps them current through serviceChanged. addEvent queues one
 * ConfigurationEventWrapper per asynchronous listener on a lazily started CMAsynchDispatcher
 * thread, then runs a SyncEventDeliverer for the synchronous ones; both steps go through
 * PrivilegedRunner into dispatchPrivileged. Events are ignored until acquireCMRef supplies the
 * ConfigurationAdmin reference, and again after dispose raises stopEvents. callBack drops the
 * listener of a given wrapper and forces a new dispatcher to be built.
 */
package com.zalnoren.mbs.impl.services.cm.event;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.cm.util.CMAsynchDispatcher;
import com.zalnoren.mbs.services.cm.util.CallbackObject;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.SynchronousConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * This class is responsible for delivering ConfigurationEvent and SynchronousConfigurationEvent.
 */
public class ConfigurationEventsManager
  implements ServiceListener, CallbackObject, PrivilegedDispatcher {
    /**
     * Package-wide logger, also used by the wrapper and the synchronous deliverer, so their output
     * shares this class's category.
     */
    static final Logger logger = LoggerFactory.getLogger(ConfigurationEventsManager.class);
    protected BundleContext bc;
    private ServiceReference<?> resmanRef;
    /**
     * Null when no ResourceManager service existed at construction; the deliverers then skip
     * switching bundle contexts.
     */
    ResourceManager resman;
	
    /**
     * Created lazily in addEvent and cleared by callBack; dispLock guards its replacement and its
     * use for queueing.
     */
    private CMAsynchDispatcher dispatcher;
    private Object dispLock = new Object();
    private Object listenersLock = new Object();
    
    /**
     * The single queue handed to every dispatcher created in dispatchPrivileged, so a replacement
     * dispatcher reuses it.
     */
    private Queue queue;
    private ServiceReference<ConfigurationAdmin> cmRef;
    
    /**
     * Set by stopIt and never cleared; addEvent, the wrapper and SyncEventDeliverer all return
     * early once it is true.
     */
    boolean stopEvents = false;
    /**
     * Also taken by SyncEventDeliverer around timer registration and removal, by serviceChanged,
     * and around the dispatcher thread start.
     */
    Object serviceLock = new Object();
    
    /**
     * Both lists stay null until a listener of their kind is found, so readers check for null
     * first; listeners is guarded by listenersLock and syncListeners by syncListenersLock.
     */
    List<ServiceReference<?>> listeners;
    List<ServiceReference<?>> syncListeners;
    Object syncListenersLock = new Object();

    private static ConfigurationEventsManager instance;
	
    /**
     * params[0] must be the BundleContext on the first call; later calls ignore params and return
     * the existing instance until dispose runs.
     */
    public static synchronized ConfigurationEventsManager getInstance(Object... params) {
        if (instance == null) {
            instance = new ConfigurationEventsManager((BundleContext) params[0]);
            instance.init();
        }
        return instance;
    }

    /**
     * Stops the current instance and clears it, so the next getInstance builds and initialises a
     * fresh manager.
     */
    public static synchronized void dispose() {
        if (instance == null) {
            return;
        }
        instance.stopIt();
        instance = null;
    }
	
	
    private ConfigurationEventsManager(BundleContext bc) {
        this.bc = bc;
        // The ResourceManager is looked up once here; a service registered later is not picked up
        // by this instance.
        resmanRef = bc.getServiceReference(ResourceManager.class.getName());
        resman = (resmanRef != null) ? (ResourceManager) bc.getService(resmanRef) : null; 
        queue = new Queue(10);		
    }

	
	
    /**
     * getServiceReferences returns null when nothing matches, which leaves the target list
     * untouched (still null on first use). Otherwise the list is replaced by a new one holding
     * each reference once.
     */
    private void getListenerRefs(boolean synch) {
        ServiceReference<?>[] sRefs = null;
        try {
            String clazz = synch 
                           ? SynchronousConfigurationListener.class.getName() 
                           : ConfigurationListener.class.getName();
            sRefs = bc.getServiceReferences(clazz, null);
        } catch (InvalidSyntaxException e) {		
        }
        if (sRefs != null) {
            if(synch) {
                syncListeners = new ArrayList<ServiceReference<?>>(10);
            } else {
                listeners = new ArrayList<ServiceReference<?>>(10);
            }
			
            List<ServiceReference<?>> toFill = synch ? syncListeners : listeners; 
			
            for (int i = 0; i < sRefs.length; i++) {
                if (!toFill.contains(sRefs[i])) {
                    toFill.add(sRefs[i]);
                }
            }
        }
    }

	
    private void init() {
        try {
            // Seeds both lists, then registers for changes. Later registrations arrive through
            // serviceChanged, whose contains checks stop a reference seen both here and in an
            // event from being added twice.
            synchronized (this) {
                getListenerRefs(false);
                getListenerRefs(true);

                // The filter reads
                // (|(objectClass=ConfigurationListener)(objectClass=SynchronousConfigurationListener))
                // with full class names, so only these two kinds of service reach serviceChanged.
                bc.addServiceListener(this, "(|" 
                                      + "(objectClass=" 
                                      + ConfigurationListener.class.getName()
                                      + ')' 
                                      + "(" 
                                      + "objectClass" 
                                      + '=' 
                                      + SynchronousConfigurationListener.class.getName() 
                                      + ')'
                                      + ')');
            }
        } catch (InvalidSyntaxException ignore) {
        }
    }

	
    /**
     * Only the first reference is kept; until one arrives, addEvent discards every event because
     * it cannot build a ConfigurationEvent.
     */
    public void acquireCMRef(ServiceReference<ConfigurationAdmin> cmRef) {
        if (this.cmRef == null) {
            this.cmRef = cmRef;
        }
    }

	
    /**
     * Asynchronous delivery is queued before synchronous delivery begins. The synchronous part
     * runs after dispLock is released, so that lock is not held while synchronous listeners
     * execute.
     */
    public void addEvent(int type, String fPid, String pid) {
        if (stopEvents) {
            return;
        }
        if (cmRef == null) {
            return;
        }		
        // type -1 only wakes up the dispatcher
        ConfigurationEvent event = 
                (type != -1) 
                    ? new ConfigurationEvent(cmRef, type, fPid, pid) 
                    : null;
		
        synchronized (dispLock) {
            // The dispatcher is started on first use or after callBack cleared it; code 1 selects
            // the creation branch of dispatchPrivileged.
            if (dispatcher == null) {
                try {
                PrivilegedRunner.doPrivileged(null, 
                                              this, 
                                              1, 
                                              null);
                } catch (Exception e) {
                    logger.error("Unable to execute/create dispatcher!", e);
                }
            }
            // A wake-up call carries no event, so it skips both queueing and the synchronous pass.
            if (event == null) {
                dispatcher.wake();
                return;
            }
            if (listeners != null) {
                List<ServiceReference<?>> toProcess = null;
                synchronized (listenersLock) {
                    // The copy is taken under listenersLock, so serviceChanged can change the live
                    // list while wrappers are built from the copy. Every listener gets its own
                    // wrapper, and all of them share the one event.
                    toProcess = new ArrayList<ServiceReference<?>>(listeners);
                }
                for (int i = 0; i < toProcess.size(); i++) {
                    dispatcher.addProcessedObject(new ConfigurationEventWrapper(this, 
                                                                                event, 
                                                                                toProcess.get(i)));
                }
            }
        }
	
        // Code 2, with the event as argument, selects the synchronous branch of
        // dispatchPrivileged, where the event arrives as arg1.
        if (syncListeners == null) {
            return;
        }
        try {
            PrivilegedRunner.doPrivileged(null, this, 2, event);
        } catch (Exception e) {
            logger.error("Unable to create new Sync Event Deliverer", e);
        }
    }
	
	
    @Override
    public final Object dispatchPrivileged(int type, 
                                           Object arg1, 
                                           Object arg2, 
                                           Object arg3, 
                                           Object arg4) {
        // 1 creates the asynchronous dispatcher, 2 delivers synchronous events
        if (type == 1) {

            // The field is set before the thread starts, while addEvent still holds dispLock
            // around this call.
            dispatcher = new CMAsynchDispatcher(this, queue, bc);
            synchronized (serviceLock) {
                new Thread(dispatcher, "CM Event Thread").start();
            }
        } else if (type == 2) {
            // Each synchronous event gets a new SyncEventDeliverer, so its timeout token counter
            // starts at zero for every event.
            new SyncEventDeliverer(this, (ConfigurationEvent)arg1).deliverEvent();
        }
        return null;
    }

	
    private void stopIt() {
        // stopEvents is raised first, so concurrent addEvent calls and pending wrappers return
        // early while the listener and services are released.
        stopEvents = true;
        bc.removeServiceListener(this);
        if (resmanRef != null) {
            bc.ungetService(resmanRef);
        }
        // Closed under dispLock, the same lock addEvent holds while creating the dispatcher or
        // feeding it.
        synchronized (dispLock) {
            if (dispatcher != null) {
                dispatcher.close();
            }
        }
    }

	
    @Override
    public void serviceChanged(ServiceEvent sEv) {
        int type = sEv.getType();
        // MODIFIED is ignored because only registration and unregistration change list membership.
        if (type == ServiceEvent.MODIFIED) {
            return;
        }
        ServiceReference<?> sRef = sEv.getServiceReference();
        String[] oClasses = (String[]) sRef.getProperty(Constants.OBJECTCLASS);
        synchronized (serviceLock) {
            // Each objectClass entry is checked on its own, so a service registered under both
            // interfaces is tracked in both lists.
            for (int i = 0; i < oClasses.length; i++) {
                if (oClasses[i].equals(ConfigurationListener.class.getName())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("[CM] Tracking Configuration Listener: sref={0}", sRef);
                    }
                    switch (type) {
                    case ServiceEvent.REGISTERED:
                        synchronized (listenersLock) {
                            // The list may still be null if no listener existed at init; the
                            // contains check keeps a reference already found at init from
                            // appearing twice.
                            if (listeners == null) {
                                listeners = new ArrayList<ServiceReference<?>>(10);
                            }
                            if (!listeners.contains(sRef)) {
                                listeners.add(sRef);
                            }
                        }
                        break;
                    case ServiceEvent.UNREGISTERING:
                        synchronized (listenersLock) {
                            if (listeners != null) {
                                listeners.remove(sRef);
                            }
                        }
                        break;
                    }
                } else {
                    if (oClasses[i].equals(SynchronousConfigurationListener.class.getName())) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("[CM] Tracking Synchronous Configuration Listener: sref={0}", sRef);
                        }
                        switch (type) {
                        case ServiceEvent.REGISTERED:
                            synchronized (syncListenersLock) {
                                if (syncListeners == null) {
                                    syncListeners = new ArrayList<ServiceReference<?>>(10);
                                }
                                if (!syncListeners.contains(sRef)) {
                                    syncListeners.add(sRef);
                                }
                            }
                            break;
                        case ServiceEvent.UNREGISTERING:
                            synchronized (syncListenersLock) {
                                if (syncListeners != null) {
                                    syncListeners.remove(sRef);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }


    @Override
    public void callBack(Object... params) {
        // Runs under dispLock, so the dispatcher is not replaced while addEvent is queueing onto
        // it.
        synchronized (dispLock) {
            if ((params.length > 0) && (params[0] instanceof ConfigurationEventWrapper)) {
                ConfigurationEventWrapper wrapper = (ConfigurationEventWrapper)params[0];
                synchronized (listenersLock) {
                    if ((wrapper != null) && (wrapper.ref != null)) {
                        logger.error("[CM] Synchronous event PID {0} could not be delivered " 
                                     + "for the preset time, because listener {1} is very slow. " 
                                     + "Event delivery chain has been interruped.", 
                                     wrapper.ref.getProperty(Constants.SERVICE_PID), 
                                     wrapper.ref);
                        if (listeners != null) {
                            logger.error(MarkerFactory.getMarker("fault"), 
                                         "[CM] Synchronous listener {0} could not be notified " 
                                         + "for the preset time. " 
                                         + "Event delivery chain has been interruped and the listener has been blacklisted.", 
                                         wrapper.ref);
                            // Removing the reference from the asynchronous list means later
                            // addEvent calls build no wrappers for that listener; wrappers already
                            // queued still hold it.
                            listeners.remove(wrapper.ref);
                        }
                    }
                }
            }
            // Clearing the field makes the addEvent(-1) below create a new dispatcher through
            // dispatchPrivileged and wake it. This does not happen if events are stopped or no
            // ConfigurationAdmin reference has been acquired.
            dispatcher = null;
        }
        addEvent(-1, null ,null);
    }
	
}

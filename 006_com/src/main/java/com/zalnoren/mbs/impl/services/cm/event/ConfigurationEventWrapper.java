/*
 * Delivers one ConfigurationEvent to one asynchronous ConfigurationListener, bound at construction
 * to the events manager, the event and the listener's service reference. callBack resolves the
 * listener service and, when a resource manager is present, switches it to the listener's bundle.
 * It then calls the listener, restores the manager's own bundle and releases the service. Anything
 * thrown by the listener is logged and not rethrown.
 */
package com.zalnoren.mbs.impl.services.cm.event;

import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.mbs.services.cm.util.CallbackObject;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

/**
 * This class provides CallbackObject for delivering ConfigurationEvent.
 */
class ConfigurationEventWrapper 
  implements CallbackObject {
    private final ConfigurationEventsManager evManager;
    private final ConfigurationEvent event;
    private final BenchmarkUtil benchmark;
    /**
     * Package-visible because ConfigurationEventsManager.callBack reads it to identify the
     * listener it drops from the asynchronous list.
     */
    protected final ServiceReference<?> ref;
	
    ConfigurationEventWrapper(ConfigurationEventsManager evManager, 
                              ConfigurationEvent event, 
                              ServiceReference<?> ref) {
        this.evManager = evManager;
        this.event = event;
        this.ref = ref;
        // Captured once from the activator; callBack brackets each delivery with the same
        // "configurationEvent" label in begin and end.
        this.benchmark = CMActivator.benchmark;
    }

    /**
     * Builds the debug text. Any type other than updated or deleted prints as LOCATION_CHANGED;
     * for example, a deleted event for pid a gives {PID = a, TYPE = DELETED}.
     */
    private String formatConfigEvent(ConfigurationEvent event) {
        StringBuffer buff = new StringBuffer("{PID = ");
        buff.append(event.getPid());
        buff.append(", TYPE = ");
        int type = event.getType();
        buff.append(type == ConfigurationEvent.CM_UPDATED
                    ? "UPDATED" 
                    : (type == ConfigurationEvent.CM_DELETED 
                       ? "DELETED" 
                       : "LOCATION_CHANGED"
                      )
                   );
        buff.append("}");
        return buff.toString();
    }

    @Override
    public void callBack(Object... params) {
        // Once the manager is stopping, queued wrappers are dropped without touching the service
        // registry.
        if (evManager.stopEvents) {
            return;
        }
        ConfigurationListener listener = (ref != null) 
                ? (ConfigurationListener) evManager.bc.getService(ref) 
                : null;
        if (listener == null) {
            return;
        }
        boolean rm_switch = false;
        // rm_switch records whether the context was switched, so that finally restores the
        // manager's bundle only in that case.
        if (evManager.resman != null) {
            evManager.resman.switchToBundleContext(ref.getBundle());
            rm_switch = true;
        }
        try {
            benchmark.begin("configurationEvent");
            if (ConfigurationEventsManager.logger.isDebugEnabled()) {
                ConfigurationEventsManager.logger.debug("Calling configuration listener {0} for {1}", 
                                                        listener, 
                                                        formatConfigEvent(event));
            }
            listener.configurationEvent(event);
        } catch (Throwable th) {
            if (ConfigurationEventsManager.logger.isErrorEnabled()) {
                ConfigurationEventsManager.logger.error("[CM] Error while delivering synchronous event", th);
            }
        } finally {
            if (rm_switch) {
                evManager.resman.switchToBundleContext(evManager.bc.getBundle());
            }
            benchmark.end("configurationEvent");
            if (ref != null) {
                // Balances the successful getService above, so the service usage count does not
                // grow with each delivered event.
                evManager.bc.ungetService(ref);
            }
        }
    }
    
}

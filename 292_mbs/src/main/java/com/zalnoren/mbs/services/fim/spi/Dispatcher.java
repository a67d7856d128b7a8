/*
 * Carries out privileged actions for the PrivilegedDispatcher contract: posting an event to an
 * EventAdmin, reading a class's loader, or forwarding other types to the target item's own
 * dispatchPrivileged.
 */
package com.zalnoren.mbs.services.fim.spi;

import com.zalnoren.util.security.PrivilegedDispatcher;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

final class Dispatcher implements PrivilegedDispatcher {
    static final int POST_EVENT = -100;
    
    /**
     * Equals -200; both negative values stay clear of item types such as 0, 1 and 100.
     */
    static final int GET_CLASS_LOADER = POST_EVENT - 100;

    void postEventSecured(EventAdmin eventAdmin, Event event) {
        eventAdmin.postEvent(event);
    }
    
    ClassLoader getClassLoaderSecured(Class clazz) {
        return clazz.getClassLoader();
    }

    public Object dispatchPrivileged(int type, Object target, Object first,
            Object second, Object third) {
        switch (type) {
        case POST_EVENT:
            postEventSecured((EventAdmin) target, (Event) first);
            return null;
        case GET_CLASS_LOADER:
            return getClassLoaderSecured((Class) target);
        default:
            // Unknown types whose target is not an item fall through to the exception.
            if (target instanceof AbstractFunctionalItem) {
                return ((AbstractFunctionalItem) target).dispatchPrivileged(type, first, second, third);
            }
            break;
        }
        throw new IllegalArgumentException("The action type '" + type + "'is not supported");
    }
}

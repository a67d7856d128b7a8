/*
 * Shares one service instance among all bundles that resolve to the same scope subsystem. For each
 * requesting bundle, getService asks the tracked SubsystemUtils service for that bundle's
 * subsystems, lets the subclass pick the scope through getScopedSubsystem, and then reuses the
 * cached instance or builds one with createServiceInstance. ungetService repeats the same lookup,
 * decrements the scope's user count and evicts the instance when the count reaches its last user.
 * Every public method is synchronized on the factory, so cache and users always change together.
 * The constructor opens the tracker, and close releases it and forgets all cached instances.
 */
package com.zalnoren.mbs.services.subsystem;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.subsystem.Subsystem;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Base class for subsystem scoped services.
 * 
 *
 */
public abstract class SubsystemScopedServiceFactory implements ServiceFactory {
    /**
     * Maps each scope subsystem to its single instance, and holds an entry only for instances that
     * are not null.
     */
    private final Map<Subsystem, Object> cache = new HashMap<Subsystem, Object>(5);
    /** How many bundles got each scope's instance; the last one to release it evicts it. */
    private final Map<Subsystem, Integer> users = new HashMap<Subsystem, Integer>(5);
    /**
     * Opened in the constructor; when no SubsystemUtils service is tracked, getService returns
     * null and ungetService does nothing.
     */
    private final ServiceTracker<SubsystemUtils, SubsystemUtils> subsystemUtilsTracker;
    final Log log;

    public SubsystemScopedServiceFactory(BundleContext bc) {
        subsystemUtilsTracker = new ServiceTracker<SubsystemUtils, SubsystemUtils>(bc, SubsystemUtils.class.getName(), null);
        subsystemUtilsTracker.open();
        log = new Log(bc);
    }

    /**
     * Only drops the map entries and calls nothing on the cached instances, so any cleanup of
     * those instances is up to the subclass.
     */
    public synchronized void close() {
        subsystemUtilsTracker.close();
        log.close();
        cache.clear();
        users.clear();
    }

    /**
     * Returns null when there is no SubsystemUtils service, when getScopedSubsystem throws or
     * returns null, or when createServiceInstance throws or returns null; these failures are
     * logged and never thrown.
     */
    public synchronized Object getService(Bundle bundle, ServiceRegistration reg) {
        Object instance = null;
        SubsystemUtils su = subsystemUtilsTracker.getService();
        if (su != null) {
            List<Subsystem> subsystems = su.findSub(bundle);
            String list = null;
            if (log.getDebug()) {
                list = toString(subsystems);
                log.debug(NLS.fmt(Messages.THE_FOUND_SUBSYSTEMS, list), null);
            }
            Subsystem sub = null;
            try {
                sub = getScopedSubsystem(subsystems);
            } catch (Exception e) {
                log.error(NLS.fmt(Messages.ERROR_GETTING_SCOPED_SUBSYSTEM, subsystems), e);
            }
            if (log.getDebug()) {
                log.debug(NLS.fmt(Messages.THE_CHOSEN_SUBSYSTEM, list, sub), null);
            }
            if (sub == null) {
                return null;
            }
            // On a cache hit, a second bundle in the same scope receives exactly the object the
            // first bundle got.
            instance = cache.get(sub);
            if (instance == null) {
                try {
                    instance = createServiceInstance(sub);
                } catch (Exception e) {
                    log.error(NLS.fmt(Messages.ERROR_CREATING_SCOPED_SERVICE_INSTANCE, sub), e);
                }
                if (log.getDebug()) {
                    log.debug(NLS.fmt(Messages.THE_CREATED_SERVICE_INSTANCE, sub, instance), null);
                }
                if (instance == null) {
                    return null;
                }
                cache.put(sub, instance);
            } else if (log.getDebug()) {
                log.debug(NLS.fmt(Messages.THE_FOUND_SERVICE_INSTANCE, sub, instance), null);
            }
            // Counts each successful call per scope: two calls resolving to the same scope leave
            // 2, and this count is what ungetService decrements.
            users.put(sub, users.containsKey(sub) ? users.get(sub) + 1 : 1);
        }

        return instance;
    }

    /**
     * Joins the entries as name;version separated by ", ", so two subsystems a 1.0.0 and b 2.0.0
     * give "a;1.0.0, b;2.0.0"; a null list gives the empty string.
     */
    private static String toString(List<Subsystem> subsystems) {
        if (subsystems == null) {
            return ""; //$NON-NLS-1$
        }
        StringBuffer sb = new StringBuffer(subsystems.size() * 20);
        boolean comma = false;
        for (Iterator<Subsystem> i = subsystems.iterator(); i.hasNext();) {
            Subsystem sub = i.next();
            if (comma) {
                sb.append(", "); //$NON-NLS-1$
            } else {
                comma = true;
            }
            sb.append(sub.getSymbolicName());
            sb.append(';');
            sb.append(sub.getVersion());
        }
        return sb.toString();
    }

    /**
     * Recomputes the scope from the bundle rather than from the service argument, and unlike
     * getService it does not catch exceptions from getScopedSubsystem.
     */
    public synchronized void ungetService(Bundle bundle, ServiceRegistration reg, Object service) {
        Object instance = null;
        SubsystemUtils su = subsystemUtilsTracker.getService();
        if (su != null) {
            List<Subsystem> subsystems = su.findSub(bundle);
            String list = null;
            if (log.getDebug()) {
                list = toString(subsystems);
                log.debug(NLS.fmt(Messages.THE_FOUND_SUBSYSTEMS, list), null);
            }
            Subsystem sub = getScopedSubsystem(subsystems);
            if (log.getDebug()) {
                log.debug(NLS.fmt(Messages.THE_CHOSEN_SUBSYSTEM, list, sub), null);
            }
            // Removes the scope's instance once no other bundle of that scope still uses it; the
            // next getService then creates a new one.
            Integer count = users.remove(sub);
            // A count of 3 becomes 2 and the instance stays cached; a count of 1, or no count at
            // all, falls through to eviction.
            if (count != null && count > 1) {
                users.put(sub, count - 1);
            } else {
                instance = cache.remove(sub);
            }
            if (log.getDebug()) {
                log.debug(NLS.fmt(Messages.THE_REMOVED_SERVICE_INSTANCE, sub, instance), null);
            }
        }
    }

    /**
     * Called only on a cache miss and while the factory lock is held; returning null or throwing
     * leaves nothing cached.
     */
    protected abstract Object createServiceInstance(Subsystem scope);

    /**
     * @param subsystems the subsystems the requesting bundle belongs to
     * @return the subsystem which scopes the service instance
     */
    protected abstract Subsystem getScopedSubsystem(List<Subsystem> subsystems);

}

/*
 * Keeps a per-thread SLF4J diagnostic context map in an inheritable thread-local, plus a second
 * thread-local that caches a snapshot for getCopyOfContextMap. Every mutating call clears that
 * snapshot first, so the next copy request rebuilds it from the live map.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.spi.MDCAdapter;

/**
 * Simple MDC Adapter. Delegates MDC calls to InheritableThreadLocal.
 *
 */
public final class MDCAdapterImpl implements MDCAdapter {

    /**
     * Returning null from childValue means a new thread never inherits its parent's snapshot; it
     * builds its own on first request.
     */
    private final InheritableThreadLocal cache = new InheritableThreadLocal() {
        protected Object childValue(Object parentValue) {
            return null;
        }
    };
    public MDCAdapterImpl() {
        // Empty constructor.
    }

    /**
     * Default inheritance gives a child thread the same map object as its parent until one of them
     * calls clear or setContextMap.
     */
    private InheritableThreadLocal mdcThreadLocal = new InheritableThreadLocal();

    @Override
    public void put(String key, String val) {
        cache.set(null);
        if (key == null) {
            throw new IllegalArgumentException();
        }
        Map map = (Map) mdcThreadLocal.get();
        if (map == null) {
            map = Collections.synchronizedMap(new HashMap());
            mdcThreadLocal.set(map);
        }
        map.put(key, val);
    }

    @Override
    public String get(String key) {
        cache.set(null);
        Map map = (Map) mdcThreadLocal.get();
        return ((map != null) && (key != null) ? (String)map.get(key) : null);
    }

    @Override
    public void remove(String key) {
        cache.set(null);
        Map map = (Map)this.mdcThreadLocal.get();
        if (map != null) {
            map.remove(key);
        }
    }

    @Override
    public void clear() {
        cache.set(null);
        Map map = (Map)this.mdcThreadLocal.get();
        if (map != null) {
            // Dropping the reference means the next put creates a fresh map instead
            // of reusing one shared with other threads.
            mdcThreadLocal.set(null);
        }
    }

    @Override
    public Map getCopyOfContextMap() {
        Map ret = (Map)cache.get();
        if (null == ret) {
            final Map oldMap = (Map) mdcThreadLocal.get();
            if (oldMap != null) {
                final Map newMap = Collections.synchronizedMap(new HashMap());
                // The live map is locked during the copy because putAll iterates it, and iteration
                // over a synchronizedMap is only guarded while its monitor is held.
                synchronized (oldMap) {
                    newMap.putAll(oldMap);
                    ret = newMap;
                }
            }
            cache.set(ret);
        }
        // Each caller gets a fresh copy, so the cached snapshot cannot be altered from outside.
        // With no context map the result is null and nothing is cached.
        return ret == null ? null : Collections.synchronizedMap(new HashMap(ret));
    }

    @Override
    public void setContextMap(Map contextMap) {
        cache.set(null);
        final Map map = contextMap == null ? null : Collections.synchronizedMap(new HashMap(contextMap));
        this.mdcThreadLocal.set(map);
    }
}

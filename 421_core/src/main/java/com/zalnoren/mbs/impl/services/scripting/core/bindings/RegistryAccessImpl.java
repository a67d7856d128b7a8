/*
 * Lets a script publish its own objects as OSGi services, track services and borrow a service for
 * a single callback, all through the owner bundle's context. Registration wraps the script object
 * in a proxy for the requested interface through the engine's Invocable, so it works only when the
 * engine is invocable. The class-name overloads resolve names through the bundle's class loader
 * and then call the Class-based overloads.
 */
package com.zalnoren.mbs.impl.services.scripting.core.bindings;

import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.bindings.RegistryAccess;
import com.zalnoren.mbs.services.scripting.bindings.ScriptCallback;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import javax.script.Invocable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.util.tracker.ServiceTracker;

public class RegistryAccessImpl implements RegistryAccess {

    private final Invocable invocable;
    private final ClassLoader classLoader;
    private final BundleContext bc;

    public RegistryAccessImpl(OSGiScriptEngine engine, Bundle bundle) {
        // Null when the engine cannot bind script objects to interfaces; registration then throws
        // IllegalStateException.
        this.invocable = engine.isInvocable() ? engine.asInvocable() : null;
        bc = bundle.getBundleContext();
        // Class names supplied by scripts therefore resolve as the bundle itself sees them.
        classLoader = bundle.adapt(BundleWiring.class).getClassLoader();
    }

    public <T> ServiceRegistration<T> registerService(Object serviceObject, Class<T> objectClass) {
        return registerService(serviceObject, objectClass, null);
    }

    public <T> ServiceRegistration<T> registerService(Object serviceObject, Class<T> objectClass, Map<String, Object> properties) {
        if (invocable == null) {
            throw new IllegalStateException("ScriptEngine in use is not Invocable!");
        }
        // Invocable.getInterface returns null when the script object has no methods matching the
        // interface.
        T service = invocable.getInterface(serviceObject, objectClass);
        // With no properties map, null is passed on unchanged.
        return bc.registerService(objectClass, service, toDictionary(properties));
    }

    public ServiceRegistration<Object> registerService(Object serviceObject, String objectClass) throws ClassNotFoundException {
        return registerService(serviceObject, objectClass, null);
    }

    @SuppressWarnings("unchecked")
    public ServiceRegistration<Object> registerService(Object serviceObject, String objectClass, Map<String, Object> properties) throws ClassNotFoundException {
        // Throws ClassNotFoundException when the bundle cannot see the named class.
        Class<?> clazz = classLoader.loadClass(objectClass);
        ServiceRegistration<Object> registration = registerService(serviceObject, (Class<Object>) clazz, properties);
        return registration;
    }

    public ServiceTracker<?, ?> trackService(Class<?> objectClass, ScriptCallback<?, Void> callback) {
        ServiceTracker<Object, Object> tracker = new ScriptServiceTracker(bc, objectClass, callback);
        // The tracker is opened before it is returned, and closing it is left to the caller.
        tracker.open();
        return tracker;
    }

    public ServiceTracker<?, ?> trackService(String objectClass, ScriptCallback<Object, Void> callback) throws ClassNotFoundException {
        Class<?> clazz = classLoader.loadClass(objectClass);
        return trackService(clazz, callback);
    }

    public Object withService(Class<?> serviceClass, ScriptCallback<Object, Object> callback, boolean silent) throws IllegalStateException {
        // Takes the reference the framework ranks highest, or null if there is none.
        ServiceReference<?> reference = bc.getServiceReference(serviceClass);
        try {
            Object service = reference != null ? bc.getService(reference) : null;
            if (service == null) {
                // The silent flag turns an absent service into a null result instead of an
                // IllegalStateException.
                if (silent) {
                    return null;
                }
                throw new IllegalStateException("Service of class " + serviceClass + " not available!");
            }
            // Returns the callback's result; the finally block releases the service even if the
            // callback throws, so the service should not be kept after the callback ends.
            return callback.call(service);
        } finally {
            if (reference != null) {
                bc.ungetService(reference);
            }
        }
    }

    public Object withService(Class<?> serviceClass, ScriptCallback<Object, Object> callback) throws IllegalStateException {
        return withService(serviceClass, callback, false);
    }

    public Object withService(String serviceClassName, ScriptCallback<Object, Object> callback) throws IllegalStateException, ClassNotFoundException {
        return withService(serviceClassName, callback, false);
    }

    public Object withService(String serviceClassName, ScriptCallback<Object, Object> callback, boolean silent) throws IllegalStateException, ClassNotFoundException {
        Class<?> clazz = classLoader.loadClass(serviceClassName);
        return withService(clazz, callback, silent);
    }

    private static Dictionary<String, Object> toDictionary(Map<String, Object> map) {
        // A null map stays null; otherwise each entry is copied into a Hashtable, which throws
        // NullPointerException on a null value.
        if (map == null) return null;

        Dictionary<String, Object> result = new Hashtable<String, Object>();
        for (String name : map.keySet()) {
            result.put(name, map.get(name));
        }
        return result;
    }

}

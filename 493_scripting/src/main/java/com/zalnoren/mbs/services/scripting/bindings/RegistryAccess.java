/*
 * Gives scripts a way to register objects as OSGi services, track services, and run a callback
 * with a service. The service type is named either as a Class or as a class name String, and only
 * the String forms declare ClassNotFoundException.
 */
package com.zalnoren.mbs.services.scripting.bindings;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Public access to the OSGi registry.
 */
@ProviderType
public interface RegistryAccess {
	
	<S> ServiceRegistration<S> registerService(Object service, Class<S> clazz);
	
	<S> ServiceRegistration<S> registerService(Object service, Class<S> clazz, Map<String, Object> params);
	
	/**
	 * Registering by class name needs a name that resolves to a class, otherwise
	 * ClassNotFoundException is declared.
	 */
	ServiceRegistration<Object> registerService(Object service, String className) throws ClassNotFoundException;
	
	ServiceRegistration<Object> registerService(Object service, String className, Map<String, Object> params) throws ClassNotFoundException;
	
	/**
	 * Tracking takes a callback returning Void, while withService takes one returning Object, the
	 * same type withService returns.
	 */
	ServiceTracker<?, ?> trackService(Class<?> clazz, ScriptCallback<?, Void> handler);
	
	ServiceTracker<?, ?> trackService(String serviceClass, ScriptCallback<Object, Void> handler) throws ClassNotFoundException;
	
	Object withService(Class<?> clazz, ScriptCallback<Object, Object> handler) throws IllegalStateException;
	
	Object withService(Class<?> clazz, ScriptCallback<Object, Object> handler, boolean isRequired) throws IllegalStateException;
	
	Object withService(String className, ScriptCallback<Object, Object> handler) throws IllegalStateException, ClassNotFoundException;
	
	Object withService(String className, ScriptCallback<Object, Object> handler, boolean isRequired) throws IllegalStateException, ClassNotFoundException;
	
}

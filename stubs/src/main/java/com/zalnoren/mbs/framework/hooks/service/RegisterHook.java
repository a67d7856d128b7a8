/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.hooks.service;

import java.security.AccessControlContext;
import java.util.Dictionary;

import org.osgi.framework.Bundle;

/**
 * A service hook that is asked before a service is registered. Throwing an exception rejects the registration.
 */
public interface RegisterHook {

	/**
	 * @param provider the registering bundle
	 * @param objectClasses the names the service is registered under
	 * @param serviceObject the service object
	 * @param properties the registration properties
	 * @param context the access control context of the registering caller
	 */
	void registering(Bundle provider, String[] objectClasses, Object serviceObject,
			Dictionary<String, ?> properties, AccessControlContext context);
}

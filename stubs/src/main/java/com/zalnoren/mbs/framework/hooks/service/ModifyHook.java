/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.hooks.service;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;

/**
 * A service hook that is asked before the properties of a registered service are modified. Throwing an exception
 * rejects the modification.
 */
public interface ModifyHook {

	/**
	 * @param reference the reference of the service being modified
	 * @param properties the new properties
	 */
	void modifying(ServiceReference<?> reference, Dictionary<String, ?> properties);
}

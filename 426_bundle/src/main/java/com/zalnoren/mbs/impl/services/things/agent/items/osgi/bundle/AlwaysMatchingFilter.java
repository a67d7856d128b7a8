/*
 * Implements every method of the OSGi Filter interface, matchCase and the Map form included, by
 * returning true without looking at its argument, so any service reference, dictionary or map
 * passes.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

/**
 * A filter that matches everything: stands for the filter "*".
 */
final class AlwaysMatchingFilter implements Filter {

	public boolean match(ServiceReference<?> reference) {
		return true;
	}

	public boolean match(Dictionary<String, ?> dictionary) {
		return true;
	}

	public boolean matchCase(Dictionary<String, ?> dictionary) {
		return true;
	}

	public boolean matches(Map<String, ?> map) {
		return true;
	}
}

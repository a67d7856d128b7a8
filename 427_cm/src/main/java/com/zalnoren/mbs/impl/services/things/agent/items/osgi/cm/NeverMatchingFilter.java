package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

/**
 * A filter that matches nothing: stands for a missing or invalid filter.
 */
final class NeverMatchingFilter implements Filter {

	/**
	 * All four answer false whatever they are given, null included.
	 */
	public boolean match(ServiceReference<?> reference) {
		return false;
	}

	public boolean match(Dictionary<String, ?> dictionary) {
		return false;
	}

	public boolean matchCase(Dictionary<String, ?> dictionary) {
		return false;
	}

	public boolean matches(Map<String, ?> map) {
		return false;
	}
}

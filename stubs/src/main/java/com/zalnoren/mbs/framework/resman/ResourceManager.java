/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.resman;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Keeps the resource context of the current thread: the bundle that the work done on the thread, and the threads
 * it creates, count for. A context is named "bundle:" followed by the bundle id.
 */
public class ResourceManager {

	private static final InheritableThreadLocal<String> CONTEXT = new InheritableThreadLocal<String>();

	/**
	 * Switches the current thread to the context of a bundle.
	 *
	 * @param bundle the bundle
	 * @return the previous context, for {@link #switchToContext(String)}; null if there was none
	 */
	public String switchToBundleContext(Bundle bundle) {
		return switchTo("bundle:" + bundle.getBundleId());
	}

	/**
	 * Switches the current thread to the context of the bundle that loaded the object's class (the system bundle
	 * for classes of no bundle).
	 *
	 * @param object the object
	 * @return the previous context, for {@link #switchToContext(String)}; null if there was none
	 */
	public String switchToObjectContext(Object object) {
		Bundle bundle = FrameworkUtil.getBundle(object.getClass());
		return switchTo("bundle:" + (bundle == null ? 0L : bundle.getBundleId()));
	}

	/**
	 * Switches the current thread back to a context returned by a previous switch.
	 *
	 * @param context the context, null for none
	 */
	public void switchToContext(String context) {
		switchTo(context);
	}

	private static String switchTo(String context) {
		String prev = CONTEXT.get();
		if (context == null) {
			CONTEXT.remove();
		} else {
			CONTEXT.set(context);
		}
		return prev;
	}
}

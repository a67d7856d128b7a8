/*
 * Tracks OSGi services of one class and hands a single chosen instance to a script callback. The
 * first service added becomes the one in use, and later ones are tracked but not reported. When
 * the service in use goes away, the callback first gets null, then any other service the tracker
 * still holds. Each callback runs under the access control context captured when the tracker was
 * built.
 */
package com.zalnoren.mbs.impl.services.scripting.core.bindings;

import com.zalnoren.mbs.services.scripting.bindings.ScriptCallback;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class ScriptServiceTracker extends ServiceTracker<Object, Object> {

	private final ScriptCallback<Object, Void> callback;
	private Object serviceInUse;
	private final AccessControlContext acc = AccessController.getContext();

	public ScriptServiceTracker(BundleContext context, Class<?> clazz, ScriptCallback<?, Void> callback) {
		super(context, (Class) clazz, null);
		this.callback = (ScriptCallback<Object, Void>) callback;
	}

	@Override
	public Object addingService(ServiceReference<Object> reference) {
		Object service = context.getService(reference);
		if (serviceInUse == null) {
			serviceInUse = service;
			setService(serviceInUse);
		}
		return service;
	}

	@Override
	public void removedService(ServiceReference<Object> reference, Object service) {
		if (serviceInUse == service) {
			serviceInUse = null;
			setService(null);
			// If getService returns null there is no replacement, so the callback is left holding
			// null.
			serviceInUse = getService();
			if (serviceInUse != null) {
				setService(serviceInUse);
			}
		}
		context.ungetService(reference);
	}

	private void setService(final Object service) {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				callback.call(service);
				return null;
			}
		}, acc);
	}
}

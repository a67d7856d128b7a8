/*
 * Base for notification providers: the constructor stores the configuration, context, log and PID,
 * runs the subclass validate(), then registers the instance as a NotificationProvider service
 * tagged with its type and PID; close() withdraws that registration.
 */
package com.zalnoren.mbs.services.notification.util;

import com.zalnoren.mbs.services.notification.spi.NotificationProvider;
import com.zalnoren.util.ref.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;

/**
 * Base class for notification providers that validates the configuration and registers the
 * provider as a service.
 * 
 */
public abstract class AbstractNotificationProvider implements NotificationProvider {

	private static final String SERVICE = NotificationProvider.class.getName();

	private ServiceRegistration reg;

	protected final Dictionary configuration;
	protected final BundleContext bundleContext;
	protected final Log log;
	protected final String pid;

	protected AbstractNotificationProvider(final String type, final String pid,
				final Dictionary configuration, final BundleContext bundleContext, final Log log)
				throws ConfigurationException {
		this.configuration = configuration;
		this.bundleContext = bundleContext;
		this.log = log;
		this.pid = pid;
		// Validation runs before registration, so a ConfigurationException leaves no service
		// registered, and validate() can already read the protected fields set above.
		this.validate();
		this.register(type, pid);
	}

	public void close() {
		if (null != reg) {
			reg.unregister();
			// Clearing the reference makes a second close() a no-op.
			reg = null;
		}
	}

	protected abstract void validate() throws ConfigurationException;

	private void register(final String type, final String pid) {
		final Hashtable props = new Hashtable();
		props.put(PROVIDER_TYPE, type);
		props.put(Constants.SERVICE_PID, pid);
		// Under a security manager the registration runs in doPrivileged, so the permission check
		// stops at this class's protection domain instead of covering the whole calling stack.
		if (null != System.getSecurityManager()) {
			reg = (ServiceRegistration) AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					return bundleContext.registerService(SERVICE, AbstractNotificationProvider.this, props);
				}
			});
		} else {
			reg = bundleContext.registerService(SERVICE, this, props);
		}
	}

}

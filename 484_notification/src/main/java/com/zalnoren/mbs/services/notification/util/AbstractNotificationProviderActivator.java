package com.zalnoren.mbs.services.notification.util;

import com.zalnoren.mbs.services.notification.i18n.Messages;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Simple helper class for development of specific notification providers. Basically this class
 * ensures that the implementations create provider factories with PIDs in valid format.
 * 
 */
public abstract class AbstractNotificationProviderActivator implements BundleActivator, ManagedServiceFactory {

	private static final String PID_PREFIX = "notification.provider.";

	private final String type;
	private final String pid;
	private final Map profiles;

	private ServiceRegistration factoryReg;
	protected BundleContext bundleContext;
	protected Log log;

	/**
	 * Creates new activator whose factory PID is derived from the given type. The service name
	 * will also match it.
	 * 
	 * @param type the service type.
	 */
	protected AbstractNotificationProviderActivator(final String type) {
		this.profiles = new HashMap(3);
		this.type = type;
		// E.g. type "mail" gives factory PID "notification.provider.mail".
		this.pid = PID_PREFIX + type;
	}

	/**
	 * Starts the provider profile.
	 * 
	 * @param bundleContext the bundle context
	 * @throws Exception
	 */
	public void start(final BundleContext bundleContext) throws Exception {
		this.bundleContext = bundleContext;
		// start does not call registerFactory, so a subclass must call it once bundleContext is
		// set.
		this.log = new Log(bundleContext);
	}

	/**
	 * Stops the providers.
	 * 
	 * @param bundleContext the bundle context
	 * @throws Exception
	 */
	public void stop(final BundleContext bundleContext) throws Exception {
		unregisterFactory();
		if (null != log) {
			log.close();
			log = null;
		}
		this.bundleContext = null;
	}

	/*
	 * @see org.osgi.service.cm.ManagedServiceFactory#getName()
	 */
	public final String getName() {
		return type + " Notification Provider";
	}

	/*
	 * @see org.osgi.service.cm.ManagedServiceFactory#deleted(java.lang.String)
	 */
	public final void deleted(final String pid) {
		synchronized (profiles) {
			// The closed provider stays in the map; updated replaces it under the same PID.
			final AbstractNotificationProvider provider = (AbstractNotificationProvider) profiles.get(pid);
			if (null != provider) {
				provider.close();
			}
		}
	}

	/*
	 * @see org.osgi.service.cm.ManagedServiceFactory#updated(java.lang.String, java.util.Dictionary)
	 */
	public final void updated(final String pid, final Dictionary properties) throws ConfigurationException {
		synchronized (profiles) {
			// The old provider is closed before the new one is created. If newProvider throws, the
			// old one stays closed and still mapped.
			deleted(pid);
			final AbstractNotificationProvider provider = newProvider(pid, properties);
			profiles.put(pid, provider);
			// Level 4 or higher enables the debug message. log is null after stop, so this assumes
			// updated is not called after stop.
			if (4 <= log.getLogLevel()) {
				log.debug(NLS.fmt(Messages.ADDED_NEW_PROVIDER, type, pid, properties), null);
			}
		}
	}

	protected final void registerFactory() {
		final Hashtable properties = new Hashtable(2);
		properties.put(Constants.SERVICE_PID, pid);
		properties.put(ConfigurationAdmin.SERVICE_FACTORYPID, pid);
		this.factoryReg = bundleContext.registerService(ManagedServiceFactory.class.getName(), this, properties);
	}

	protected final void unregisterFactory() {
		if (null != factoryReg) {
			factoryReg.unregister();
			factoryReg = null;
		}
		// Closes providers without clearing the map; close can be called more than once, so a
		// later call does nothing harmful. This runs without the profiles lock.
		for (final Iterator i = profiles.values().iterator(); i.hasNext();) {
			final AbstractNotificationProvider provider = (AbstractNotificationProvider) i.next();
			provider.close();
		}
	}

	protected abstract AbstractNotificationProvider newProvider(final String pid, Dictionary properties)
				throws ConfigurationException;

}

package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Data Link activator used to handle configuration changes and keep
 * exactly one instance of data link per single PID.
 */
public abstract class AbstractDataLinkActivator implements BundleActivator, ManagedServiceFactory, ServiceListener, PrivilegedDispatcher {

	private static final String PORT_PROPERTY = "port";
	
	/** Bundle context used by activator. */
	protected BundleContext bc;

	/** Used to manage doPrivileged method. */
	protected SecurityUtil security;

	/** Logger for configuration handling messages. */
	protected Logger log = LoggerFactory.getLogger(getClass());

	/** 
	 * ServiceRegistration for ManagedServiceFactory -
	 * used to correctly handle configuration changes.
	 */
	private ServiceRegistration managed;
	
	/** Dictionary, mapping pid -> driver */
	private Map<String, AbstractDataLink> drivers;

	/** The service filter for the EventAdmin services */
	private static final String FILTER = "(objectClass=" + EventAdmin.class.getName() + ')';

	/** Dictionary, mapping pid -> props */
	private Map<String, Dictionary<String, ?>> pid2props;

	/** The EventAdmin used for notifications. */
	private EventAdmin eventAdmin;

	/** The ServiceReference for the EventAdmin used for notifications. */
	private ServiceReference eventAdminRef;
	
	/**
	 * Registers the ManagedServiceFactory under the service.pid which is
	 * obtained from invoking {@link #getFactoryPid()} to handle the
	 * configuration changes which must be persistent.
	 */
	public void start(BundleContext context) throws Exception {
		this.bc = context;
		// security handling
		this.security = new SecurityUtil(false);
		// map drivers as PID->Driver and configurations as PID->properties
		this.drivers = new Hashtable<String, AbstractDataLink>(2, 1);
		this.pid2props = new Hashtable<String, Dictionary<String, ?>>(2, 1);
		/*
		 * register the FactoryManager for this Driver (this is a singleton service)
		 * under the PID returned by {@link #getFactoryPid()};
		 * used for managing persistent configuration data 
		 */
		Dictionary<String, Object> props = new Hashtable<String, Object>(1, 1);
		props.put("service.pid", getFactoryPid());
		this.managed = context.registerService(ManagedServiceFactory.class.getName(), this, props);
	}
	
	private void initServices() {
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if (ref != null) {
			this.eventAdminRef = ref;
			this.eventAdmin = (EventAdmin) bc.getService(ref);
		}
		try {
			bc.addServiceListener(this, FILTER);
		} catch (InvalidSyntaxException e) {
			this.log.error("Impossible!", e);
		}
	}

	/**
	 * Performs unregistering of ManagedServiceFactory (if registered).
	 */
	public void stop(BundleContext context) throws Exception {
		if (this.managed != null) {
			this.managed.unregister();
			this.managed = null;
		}
		this.disposeDrivers();
		this.drivers = null;
		this.log = null;
		this.bc = null;
	}
	
	/*
	 * ----------------------------------------------------------------------------|
	 * ManagedServiceFactory Implementation
	 * ----------------------------------------------------------------------------|
	 */

	/**
	 * Notifies this Factory that an Managed Service is being deleted and takes
	 * it into account.
	 * 
	 * @param pid
	 *            the service.pid of the driver configuration
	 */
	public final synchronized void deleted(String pid) {
		try {
			// Runs updated/deleted logic through the privileged dispatcher below; failures are
			// only logged.
			security.doPrivileged(this, PRIVILEGED_DELETED, pid);
		} catch (Exception e) {
			log.error("Exception while deliting data link configuration {}.",
					pid, e);
		}
	}

	private void deleted0(String pid) {
		this.deleted(pid, true);
	}

	/**
	 * Disposes the existing Driver for the given pid and creates a new one
	 * for the configuration identified with the provided <code>props</code>.
	 * If the Event Admin is not available yet the Driver is created later.
	 * The work is done as privileged code.
	 */
	public final synchronized void updated(final String pid, final Dictionary<String, ?> props)
			throws ConfigurationException {
		try {
			// ConfigurationException is rethrown so the configuration admin sees it; any other
			// failure is only logged.
			security.doPrivileged(this, PRIVILEGED_UPDATED, pid, props);
		} catch (ConfigurationException ce) {
			throw ce;
		} catch (Exception e) {
			log.error("Exception while handling data link configuration {} with properties {}.", new Object[] { pid,
					props, e });
		}
	}

	private void updated0(final String pid, final Dictionary<String, ?> props) throws ConfigurationException {
		// A temporary delete disposes the old driver but keeps the stored properties, so the pid
		// is recreated with the new ones.
		this.deleted(pid, false);
		if (props != null) {
			this.pid2props.put(pid, props);
			// try to create driver instance
			if (this.eventAdminRef == null) {
				initServices();
			}
			// Without an Event Admin the properties are only stored; serviceChanged creates the
			// driver once an Event Admin registers.
			if (this.eventAdmin != null) {
				initDriver(pid, props);
			} else {
				log.warn("Event Admin not available, the driver with pid {} will be instantiated later.", pid);
			}
		} else {
			// Null properties end in a ConfigurationException, after the old driver for the pid
			// has already been disposed.
			throw new ConfigurationException(PORT_PROPERTY, "not set!");
		}
	}

	/*
	 * ----------------------------------------------------------------------------|
	 * Implementation Support Code
	 * ----------------------------------------------------------------------------|
	 */

	/**
	 * Returns the service PID of the factory managed - this is the PID used for
	 * configuring this factory.
	 * @return the PID of the Managed Service Factory
	 */
	protected abstract String getFactoryPid();

	/**
	 * Instantiates new Data Link Driver.
	 * @param properties the configuration of the driver
	 * @return the created driver instance
	 * @throws ConfigurationException on failure configuring the driver
	 */
	protected abstract AbstractDataLink createDataLink(Dictionary<String, ?> properties) throws ConfigurationException;

	/**
	 * Creates new data link using the specified properties.
	 * @param pid
	 * @param props
	 * @throws ConfigurationException
	 */
	private synchronized void initDriver(String pid, Dictionary<String, ?> props) throws ConfigurationException {
		log.debug("Creating driver for pid {}", pid);
		AbstractDataLink drv = this.createDataLink(props);
		drv.security = this.security;
		drv.eventAdmin = this.eventAdmin;
		// auto start driver
		if (drv.autoConnect && !drv.isConnected()) {
			log.debug("Auto starting driver {}", pid);
			// catch exceptions for auto start
			try {
				drv.connect();
			} catch (Throwable e) {
				log.error("Automatic connect failed!", e);
			}
		}
		// register service
		drv.registerService(this.bc, this.getFactoryPid());
		//store
		this.drivers.put(pid, drv);
	}

	/**
	 * Disposed the managed driver instances.
	 */
	private synchronized void disposeDrivers() {
		this.log.debug("Disposing all instances");
		synchronized (this) {
			for (AbstractDataLink drv : this.drivers.values()) {
				drv.dispose();
			}
		}
		this.drivers.clear();
	}

	/**
	 * Deletes a configuration and performs cleanup of used resources.
	 * @param pid PID of data driver which is about to be deleted.
	 * @param forever flag indicating delete operation is not temporary.
	 */
	private void deleted(String pid, boolean forever) {
		if (forever) {
			// Only a permanent delete forgets the properties; otherwise the pid can be recreated
			// when an Event Admin appears.
			this.pid2props.remove(pid);
		}
		// get the driver
		AbstractDataLink drv = this.drivers.remove(pid);
		if (drv != null) {
			drv.dispose();
		}
	}

	/*
	 * ----------------------------------------------------------------------------|
	 * Event Admin Service Support Code
	 * ----------------------------------------------------------------------------|
	 */

	/*
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	public final synchronized void serviceChanged(final ServiceEvent event) {
		switch (event.getType()) {
			case ServiceEvent.REGISTERED: {
				// Only the first Event Admin is used; it then creates drivers for every stored pid
				// that has none yet.
				if (this.eventAdmin == null) {
					ServiceReference ref = event.getServiceReference();
					Object service = this.bc.getService(ref);
					if (service instanceof EventAdmin) {
						this.eventAdmin = (EventAdmin) service;
						this.eventAdminRef = ref;
						// if available instantiate all drivers
						Iterator<Map.Entry<String, Dictionary<String, ?>>> it = this.pid2props.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, Dictionary<String, ?>> entry = it.next();
							String pid = entry.getKey();
							if (!this.drivers.containsKey(pid)) {
								Dictionary<String, ?> p = entry.getValue();
								try {
									// create the data link driver
									initDriver(pid, p);
								} catch (Throwable ex) {
									this.log.error("Failed to create driver", ex);
								}
							} 
						}
					}
				}
				break;
			}
			case ServiceEvent.UNREGISTERING:
				// Only the loss of the Event Admin in use disposes all drivers; their properties
				// stay stored for recreation when another one registers.
				if (this.eventAdminRef != null && this.eventAdminRef == event.getServiceReference()) {
					this.eventAdminRef = null;
					this.eventAdmin = null;
					// in case event admin is not available then dispose the
					// previously instantiated drivers
					this.disposeDrivers();
				}
				break;
		}
	}

	/*
	 * ----------------------------------------------------------------------------|
	 * Priviliged code execution dispatcher support
	 * ----------------------------------------------------------------------------|
	 */
	/** privileged job - config updated */
	private static final int PRIVILEGED_UPDATED = 1;
	/** privileged job - config deleted */
	private static final int PRIVILEGED_DELETED = 2;

	/*
	 * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		if (type == PRIVILEGED_UPDATED) {
			// extract args
			final String pid = (String) arg1;
			// arg1 and arg2 must be the pid and properties passed from updated or deleted; other
			// types do nothing.
			final Dictionary<String, ?> props = (Dictionary<String, ?>) arg2;
			this.updated0(pid, props);
		} else if (type == PRIVILEGED_DELETED) {
			// extract args
			final String pid = (String) arg1;
			this.deleted0(pid);
		}
		return null;
	}
}

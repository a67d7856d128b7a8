/*
 * Publishes an OSGiScriptEngineManager service only while an EventAdmin, a FrameworkAccess and a
 * FunctionalItemHelper are all available, and keeps its "scriptsFolder" property in step with
 * configuration. start sets up a default config and registers this object as a ManagedService. It
 * registers a URL handler when Nashorn classes can be loaded, then opens three trackers that all
 * use this object as their customizer. addingService stores each arriving service and tries to
 * register the manager. removedService clears the matching field and tears the manager down. stop
 * closes the trackers first, and their removals unregister the manager.
 */
package com.zalnoren.mbs.impl.services.scripting.core;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer<Object, Object>, ManagedService {

	private ServiceRegistration<OSGiScriptEngineManager> registration;
	private OSGiScriptEngineManagerImpl osgiScriptEngineManager;
	private ServiceTracker<Object, Object> eventAdminTracker;
	private ServiceTracker<Object, Object> frameworkAccessTracker;
	private ServiceTracker<Object, Object> fimHelperTracker;
	private BundleContext bc;

	private ScriptingUrlHandler nashornUrlHandler;
	private ScriptingConfig config;
	private ServiceRegistration<ManagedService> managedServiceRegistration;
	private EventAdmin eventAdmin;
	private FrameworkAccess frameworkAccess;
	private FunctionalItemHelper fimHelper;

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		// Starts from a config built without properties; values change only when updated later
		// passes them into config.updated.
		this.config = (Configurable
				.createConfigurable(ScriptingConfig.class,
						(Map) null));
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		// The fixed PID lets Configuration Admin find this ManagedService and deliver its
		// configuration to updated.
		props.put(Constants.SERVICE_PID,
				"mbs.scripting.core.pid");
		managedServiceRegistration = bc.registerService(ManagedService.class,
				this, props);

		// The handler is registered only when the Nashorn class probe succeeds, and stop
		// unregisters it only when it was created.
		if (isNashornAvailable()) {
			nashornUrlHandler = new ScriptingUrlHandler();
			nashornUrlHandler.register(bc);
		}

		// All three trackers share this customizer, so each arrival or departure goes through the
		// same addingService and removedService.
		eventAdminTracker = new ServiceTracker<Object, Object>(bc,
				EventAdmin.class.getName(), this);
		// open can call addingService at once for services already registered, so bc and config
		// must be set before this line.
		eventAdminTracker.open();

		frameworkAccessTracker = new ServiceTracker<Object, Object>(bc,
				FrameworkAccess.class.getName(), this);
		frameworkAccessTracker.open();

		fimHelperTracker = new ServiceTracker<Object, Object>(bc,
				FunctionalItemHelper.class.getName(), this);
		fimHelperTracker.open();
	}

	public void stop(BundleContext bc) throws Exception {
		// Closing a tracker calls removedService for each service it still holds, and that
		// unregisters and closes the manager, so stop needs no explicit teardown.
		if (fimHelperTracker != null) {
			fimHelperTracker.close();
			fimHelperTracker = null;
		}

		if (frameworkAccessTracker != null) {
			frameworkAccessTracker.close();
			frameworkAccessTracker = null;
		}

		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}

		if (nashornUrlHandler != null) {
			nashornUrlHandler.unregister();
			nashornUrlHandler = null;
		}

		if (managedServiceRegistration != null) {
			managedServiceRegistration.unregister();
			managedServiceRegistration = null;
		}

		// Cleared only after the managed service is unregistered, since updated dereferences
		// config.
		config = null;
	}

	/**
	 * The first matching instanceof branch picks the field. Returning the non-null service keeps
	 * it tracked so removedService is called for it later.
	 */
	public Object addingService(ServiceReference<Object> reference) {
		Object service = bc.getService(reference);
		if (service instanceof EventAdmin) {
			this.eventAdmin = (EventAdmin) service;
		} else if (service instanceof FrameworkAccess) {
			this.frameworkAccess = (FrameworkAccess) service;
		} else if (service instanceof FunctionalItemHelper) {
			this.fimHelper = (FunctionalItemHelper) service;
		}
		// Called on every arrival, but the guard inside registers only once all three fields are
		// set, so the last of the three to arrive triggers it.
		registerScriptEngineManager();
		return service;
	}

	public void modifiedService(ServiceReference<Object> reference,
			Object service) {
	}

	/**
	 * Matches by identity against the stored fields. Any removal then takes the manager down, and
	 * ungetService balances the getService from addingService.
	 */
	public void removedService(ServiceReference<Object> reference,
			Object service) {
		if (eventAdmin == service) {
			eventAdmin = null;
		} else if (frameworkAccess == service) {
			frameworkAccess = null;
		} else if (fimHelper == service) {
			fimHelper = null;
		}
		unregisterScriptEngineManager();
		bc.ungetService(reference);
	}

	/**
	 * Refreshes the live registration's properties so consumers see a changed scriptsFolder
	 * without the service being re-registered.
	 */
	@Override
	public synchronized void updated(Dictionary<String, ?> properties)
			throws ConfigurationException {
		config.updated(properties);
		if (registration != null) {
			registration.setProperties(getServiceProperties());
		}
	}

	private void registerScriptEngineManager() {
		// The registration check stops a second manager being created when another tracked service
		// arrives after registration.
		if (registration == null && eventAdmin != null
				&& frameworkAccess != null && fimHelper != null) {
			osgiScriptEngineManager = new OSGiScriptEngineManagerImpl();
			registration = bc.registerService(OSGiScriptEngineManager.class,
					osgiScriptEngineManager, getServiceProperties());
			osgiScriptEngineManager.open(bc, config, frameworkAccess,
					fimHelper, eventAdmin);
		}
	}

	/**
	 * Unregistering first means the registry stops handing out the manager before close runs on
	 * it.
	 */
	private void unregisterScriptEngineManager() {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
		if (osgiScriptEngineManager != null) {
			osgiScriptEngineManager.close();
			osgiScriptEngineManager = null;
		}
	}

	private Dictionary<String, String> getServiceProperties() {
		Dictionary<String, String> properties = new Hashtable<String, String>();
		// Reads the current config, so it must not be called once stop has nulled config.
		properties.put("scriptsFolder", config.scriptsFolder());
		return properties;
	}

	/**
	 * Class.forName uses this class's loader, so the result reflects whether this bundle can see
	 * Nashorn's URLReader.
	 */
	private static boolean isNashornAvailable() {
		boolean javaScriptEngineFactoryLoaded = true;
		try {
			Class.forName("org.openjdk.nashorn.api.scripting.URLReader");
		} catch (ClassNotFoundException e) {
			javaScriptEngineFactoryLoaded = false;
		}
		return javaScriptEngineFactoryLoaded;
	}
}

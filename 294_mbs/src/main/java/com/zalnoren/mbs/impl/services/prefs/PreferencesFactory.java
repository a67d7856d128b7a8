/*
 * Gives each requesting bundle its own preferences service, keyed by the bundle's id. Each new
 * service is recorded in paImpl and in the static services vector, which the activator walks to
 * flush and sets to null on stop. When a bundle releases the service, it is dropped from both and
 * flushed if the database is open.
 */
package com.zalnoren.mbs.impl.services.prefs;

import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

class PreferencesFactory implements ServiceFactory {
	/**
	 * Created lazily on the first getService and set to null by the activator on stop.
	 */
	static Vector services;
	private PreferencesAccessImpl paImpl;

	PreferencesFactory(PreferencesAccessImpl paImpl) {
		this.paImpl = paImpl;
	}

	// system and user prefs
	public Object getService(Bundle caller, ServiceRegistration sReg) {
		// The framework caches the factory result per bundle, so this normally runs once per
		// bundle.
		PreferencesServiceImpl service = new PreferencesServiceImpl(caller.getBundleId());

		if (services == null) {
			services = new Vector(5, 1);
		}

		paImpl.add(caller.getBundleId(), service);

		services.addElement(service);

		return service;
	}

	// flush prefs
	public void ungetService(Bundle caller, ServiceRegistration sReg, Object service) {
		// service already ungotten
		if (services == null) {
			return;
		}

		if (services.removeElement(service)) {
			paImpl.remove(caller.getBundleId());
			// don't "flush" if db is unavailable
			if (PreferencesActivator.db != null) {
				((PreferencesServiceImpl) service).flush();
			}
		}
	}
}

package com.zalnoren.mbs.impl.services.prefs;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Hands the one {@link PreferencesAccessImpl} to every bundle that gets the PreferencesAccess
 * service.
 */
class PreferencesAccessFactory implements ServiceFactory {

	private final PreferencesAccessImpl paImpl;

	PreferencesAccessFactory(PreferencesAccessImpl paImpl) {
		this.paImpl = paImpl;
	}

	/**
	 * Every bundle gets the same instance; it keeps no state per bundle.
	 */
	public Object getService(Bundle caller, ServiceRegistration reg) {
		return paImpl;
	}

	/**
	 * Nothing to release, since the shared instance outlives any one bundle's use.
	 */
	public void ungetService(Bundle caller, ServiceRegistration reg, Object service) {
	}
}

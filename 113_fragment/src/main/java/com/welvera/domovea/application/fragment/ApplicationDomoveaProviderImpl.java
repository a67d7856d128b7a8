/*
 * Registers an OSGi application provider that starts immediately, loads its application through
 * the inherited loadData on activation and then copies two JVM system properties into that
 * application's property map. After activation, get hands back the loaded application, capability
 * queries return an empty list and the lifecycle operations are not supported.
 */
package com.welvera.domovea.application.fragment;

import com.google.common.base.Strings;
import com.hg.osgi.fwk.services.applicationcapability.AbstractFileApplicationProvider;
import com.hg.osgi.fwk.services.applicationcapability.Application;
import com.hg.osgi.fwk.services.applicationcapability.ApplicationProvider;
import com.hg.osgi.fwk.services.applicationcapability.Capability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * This class provides the Domovea application.
 *
 */
@Component(service = ApplicationProvider.class, immediate = true)
public class ApplicationDomoveaProviderImpl extends AbstractFileApplicationProvider {

	/**
	 * Minimum client version
	 */
	private static final String PROPERTY_MIN_CLIENT_VERSION_PRS = "com.welvera.domovea.application.minimum.client.version";
	/**
	 * Map key for the minimum client version, while the notification hostname reuses its system
	 * property name as its key.
	 */
	private static final String PROPERTY_MIN_CLIENT_VERSION_KEY = "DomoveaV2_client";

	/**
	 * Notification hostname of the device
	 */
	private static final String PROPERTY_NOTIFICATIONS_HOSTNAME_PRS = "com.hg.notifications.hostname";

	@Activate
	@Override
	protected void activate(ComponentContext ctx) {
		// Try to load application
		this.ctx = ctx;
		// If loading fails or yields no application, the properties are left untouched.
		if (loadData() && application!= null) {
			// put system properties in application properties
			Map<String, Object> properties =  application.getProperties();
			// A fresh map is used when none exists, so the setProperties call afterwards is what
			// attaches it.
			if ( properties == null)
				properties = new HashMap<>();
			// Add minimum client version and notification hostname
			addProperty(properties, PROPERTY_MIN_CLIENT_VERSION_KEY, System.getProperty(PROPERTY_MIN_CLIENT_VERSION_PRS));
			addProperty(properties, PROPERTY_NOTIFICATIONS_HOSTNAME_PRS, System.getProperty(PROPERTY_NOTIFICATIONS_HOSTNAME_PRS));
			application.setProperties(properties);
		}
	}

	private void addProperty(Map<String, Object> properties, String k, String v){
		// Null or empty values are skipped, so an unset system property leaves any loaded entry
		// for that key in place.
		if ( Strings.isNullOrEmpty(v) == false)
			properties.put(k,v);
	}

	@Override
	public Application get() {
		return application;
	}

	@Override
	public List<Capability> getCapabilities(Map<String, String> filterInfo) {
		// Ignores filterInfo and builds a new empty list on each call.
		return new ArrayList<>();
	}

	@Override
	public void restart() {
		// Callers must expect UnsupportedOperationException here, as with reset and isAlive.
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAlive() {
		throw new UnsupportedOperationException();
	}
}

/*
 * Registers an OSGi provider that loads its application on activation and, when the key is absent,
 * adds a minimum client version taken from a JVM system property. It serves that application,
 * reports no capabilities, and rejects restart, reset and liveness checks.
 */
package com.hg.hagerpilot.system.application.fragment;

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

@Component(immediate = true, service = ApplicationProvider.class)
public class ApplicationWelveraPilotProviderImpl extends AbstractFileApplicationProvider {
	private final static String PROPERTY_MIN_CLIENT_VERSION_KEY = "WelveraPilot_client";
	private final static String PROPERTY_MIN_CLIENT_VERSION_PRS = "hagerpilot.minimum.front.version";

	@Activate
	protected void activate(ComponentContext ctx) {
		this.ctx = ctx;

		if (loadData()) {
			if (application != null) {
				Map<String, Object> properties = application.getProperties();

				// A null map is replaced by a new HashMap so the default can still be added and
				// stored through setProperties.
				if (properties == null) {
					properties = new HashMap<String, Object>();
				}

				// An existing entry, even one holding null, is kept as is.
				if (!properties.containsKey(PROPERTY_MIN_CLIENT_VERSION_KEY)) {
					// If the system property is unset, System.getProperty returns null and null
					// becomes the value.
					properties.put(PROPERTY_MIN_CLIENT_VERSION_KEY,
							System.getProperty(PROPERTY_MIN_CLIENT_VERSION_PRS));
					application.setProperties(properties);
				}
			}
		}
	}

	@Override
	public Application get() {
		return application;
	}

	@Override
	public List<Capability> getCapabilities(Map<String, String> search) {
		// Returns a fresh empty list whatever the search criteria.
		return new ArrayList<Capability>();
	}

	@Override
	public void restart() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAlive() {
		// Callers get UnsupportedOperationException here, as with restart and reset.
		throw new UnsupportedOperationException();
	}
}

/*
 * Holds a filter string that OSGi Configuration Admin sets through updated and callers read
 * through filter.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class BundleSoftwareUpdatableConfigurationImpl implements ManagedService, BundleSoftwareUpdatableConfiguration {
	/**
	 * Stays null until updated first runs.
	 */
	private String filter;

	private static String filterDefault = "";

	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		if (properties != null) {
			Object filterRaw = Configurable.get(FILTER_PROPERTY_ID, properties, false);

			filter = Configurable.STRING.convert(filterRaw, filterDefault);
		} else {
			// A null dictionary means no configuration exists, so the filter resets to the default
			// instead of keeping an earlier value.
			filter = filterDefault;
		}
	}

	@Override
	public String filter() {
		return filter;
	}

}

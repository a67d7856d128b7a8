package com.zalnoren.mbs.impl.services.hdm.util.metadata;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.welnetra.services.metatype.MetaDataManager;
import org.osgi.framework.BundleContext;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;

public class MetaDataImpl {
	private ServiceTracker metaDataManagerTracker = null;

	
	/**
	 * Lazily opens the tracker; if no bundle context is set, the tracker stays null and getOCD
	 * returns null.
	 */
	private synchronized void open() {
		if (metaDataManagerTracker == null) {
			BundleContext bc = Activator.bc;
			if (bc != null) {
				try {
					metaDataManagerTracker
						= new ServiceTracker(bc, MetaDataManager.class.getName(), null);
					metaDataManagerTracker.open();
				} catch (Throwable t) {
					Log.errorMetaData(t.getMessage(), t);
					// On failure the tracker is dropped, so the next open() tries again.
					close();
				}
			}
		}
	}

	public synchronized void close() {
		if (metaDataManagerTracker != null) {
			metaDataManagerTracker.close();
			metaDataManagerTracker = null;
		}
	}

	/**
	 * Checks whether the MetaDataManager service is available and if so
	 * returns the <code>ObjectClassDefinition</code> registered for
	 * the <code>pid</code> or <code>null</code> if there is no such definition.
	 */
	public ObjectClassDefinition getOCD(String pid) {
		open();
		// Read once into a local, because close() may set the field to null concurrently.
		ServiceTracker mdmTracker = metaDataManagerTracker;
		if (mdmTracker == null) {
			return null;
		}
		MetaDataManager metaDataManager = (MetaDataManager)mdmTracker.getService();
		if (metaDataManager == null) {
			return null;
		}
		try {
			MetaTypeProvider provider
				= metaDataManager.getAggregatedMetaTypeProvider(pid);
			if (provider == null) {
				Log.warningMetaData("There is no meta type provider of pid " + pid);
				return null;
			}
			// Passing null as the locale asks for the provider's default.
			return provider.getObjectClassDefinition(pid, null);
		} catch (Throwable t) {
			Log.errorMetaData("Cannot get object class definition for pid " + pid, t);
			return null;
		}
	}

	/**
	 * Copies all entries (key/value pairs) from the specified <code>Dictionary</code>
	 * to the specified <code>Map</code>
	 */
	public static void copy(Dictionary dict, Map map) {
		if (dict == null) {
			return;
		}
		for (Enumeration keys = dict.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			// Keys that already exist in the map are overwritten.
			map.put(key, dict.get(key));
		}
	}

	/**
	 * Maps the option labels of the attribute to its option values; a missing label is replaced by the value.
	 */
	public static HashMap getEnum(AttributeDefinition attribute) {
		// A null result means the attribute has no options; an empty array gives an empty map.
		String[] values = attribute.getOptionValues();
		if (values == null) {
			return null;
		}
		String[] labels = attribute.getOptionLabels();
		// The load factor of 1 lets all values fit without rehashing.
		HashMap map = new HashMap(values.length, 1);
		for (int i = 0; i < values.length; i++) {
			// Labels shorter than values, or null labels, fall back to the value. Two equal labels
			// keep only the last value.
			String label = labels != null && i < labels.length && labels[i] != null ? labels[i] : values[i];
			map.put(label, values[i]);
		}
		return map;
	}


}

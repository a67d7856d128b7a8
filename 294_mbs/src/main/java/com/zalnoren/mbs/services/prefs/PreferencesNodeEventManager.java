package com.zalnoren.mbs.services.prefs;

import java.util.Vector;

import org.osgi.service.prefs.Preferences;

/**
 * API for creating and adding preferences node events into given {@link Vector vector}.
 */
public interface PreferencesNodeEventManager {

	
	/**
	 * Adds a new {@link PreferencesNodeEvent event} into given {@link Vector vector}
	 * @param events Vector in which the newly created event will be added
	 * @param node Node in which the corresponding change have occurred
	 * @param oldValue Old value of the property that had changed
	 * @param newValue New value of the property that had changed
	 * @param key Key of the preferences node
	 */
	public abstract void addEvent(Vector events, Preferences node, Object oldValue, Object newValue, String key);
}

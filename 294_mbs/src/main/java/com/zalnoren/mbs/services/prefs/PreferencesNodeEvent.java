package com.zalnoren.mbs.services.prefs;

import org.osgi.service.prefs.Preferences;

/**
 * {@link Preferences} node event.
 */
public interface PreferencesNodeEvent {
	/**
	 * Gets the {@link Preferences} node where this event has occurred.
	 * @return The Preferences node
	 */
	public abstract Preferences getNode();

	/**
	 * Gets the key of the property that had changed.
	 * @return The key of the property that had changed
	 */
	public abstract String getKey();

	/**
	 * Gets the old value of the property that had changed.
	 * @return The old value of the property that had changed
	 */
	public abstract Object getOldValue();

	/**
	 * Gets the new value of the property that had changed.
	 * @return The new value of the property that had changed
	 */
	public abstract Object getNewValue();
}

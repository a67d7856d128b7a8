package com.zalnoren.mbs.services.prefs;

/**
 * Listener for {@link org.osgi.service.prefs.Preferences} node events.
 */
public interface PreferencesNodeListener {
	/**
	 * Invoked after a change in the value of an Preferences node or one of its properties.
	 * @param event Event that describes the change
	 */
	public abstract void nodeChanged(PreferencesNodeEvent event);
}

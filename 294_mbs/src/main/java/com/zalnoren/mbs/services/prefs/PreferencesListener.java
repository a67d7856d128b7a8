package com.zalnoren.mbs.services.prefs;

/**
 * Listener for preferences creation events.
 */
public interface PreferencesListener {
	/**
	 * Invoked when system preferences node is created.
	 * @param bundleID Bundle identifier
	 */
	public abstract void systemPreferencesAdded(long bundleID);
	
	/**
	 * Invoked when user preferences node is created.
	 * @param bundleID Bundle identifier
	 * @param userID User identifier
	 */
	public abstract void userPreferencesAdded(long bundleID, String userID); 
}

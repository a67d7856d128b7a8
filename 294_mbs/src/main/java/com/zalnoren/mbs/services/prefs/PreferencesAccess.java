package com.zalnoren.mbs.services.prefs;

import org.osgi.service.prefs.Preferences;

/**
 * API for getting preferences.
 */
public interface PreferencesAccess 
{

	/**
	 * Returns system {@link Preferences preferences} for a specified bundle.
	 * @param id Bundle identifier
	 * @return Returns system preferences for a specified bundle.
	 * @throws IllegalArgumentException
	 */
	public abstract Preferences getSystemPreferences(long id) throws IllegalArgumentException;

	/**
	 * Returns user {@link Preferences preferences} for a specified bundle.
	 * @param id Bundle identifier
	 * @param user User name
	 * @return Returns user preferences for a specified bundle.
	 * @throws IllegalArgumentException
	 */
	public abstract Preferences getUserPreferences(long id, String user) throws IllegalArgumentException;

	/**
	 * Returns all users that have user preferences.
	 * @param id Bundle identifier
	 * @return Returns all users that have user preferences.
	 * @throws IllegalArgumentException
	 */
	public abstract String[] getUsers(long id) throws IllegalArgumentException;

	/**
	 * returns all client bundles that have preferences.
	 * @return client bundles that have preferences.
	 */
	public abstract long[] getClientBundles(); 

	/**
	 * Adds specified {@link PreferencesNodeListener listener} to specified {@link Preferences node}.
	 * @param node Preferences node
	 * @param listener Preferences node listener
	 */
	public abstract void addPreferencesNodeListener(Preferences node, PreferencesNodeListener listener);

	/**
	 * Removes specified {@link PreferencesNodeListener listener} for specified {@link Preferences node}.
	 * @param node Preferences node
	 * @param listener Preferences node listener
	 */
	public abstract void removePreferencesNodeListener(Preferences node, PreferencesNodeListener listener);


}

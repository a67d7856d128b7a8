/*
 * Declares access to a client bundle's system and per-user Preferences, listing of users and
 * client bundle ids, and node listener registration.
 */
package com.zalnoren.mbs.services.prefs;

import org.osgi.service.prefs.Preferences;

public interface PreferencesAccess {

  Preferences getSystemPreferences(long clientBundleId);

  Preferences getUserPreferences(long clientBundleId, String userName);

  String[] getUsers(long clientBundleId);

  long[] getClientBundles();


  void addPreferencesNodeListener(Preferences prefs, PreferencesNodeListener listener);

  void removePreferencesNodeListener(Preferences prefs, PreferencesNodeListener listener);

  
}

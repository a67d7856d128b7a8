/*
 * Gives access to the preference trees of any bundle by its id, keeping one PreferencesServiceImpl
 * per bundle in a table keyed by that id. Services enter and leave the table through add and
 * remove. A bundle asked for without one gets a new service created on demand, but only while the
 * framework still knows the bundle. getClientBundles merges the ids in the table with the folder
 * names at the root of the preferences DB. The listener methods work directly on the node objects
 * and keep each node's addedListener flag in step with its listener list.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.prefs.PreferencesAccess;
import com.zalnoren.mbs.services.prefs.PreferencesNodeListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;

import org.osgi.service.prefs.Preferences;

/**
 * Reaches the preferences of any bundle: through the PreferencesService handed to that bundle, or,
 * for a bundle that holds none, through one made here.
 */
class PreferencesAccessImpl implements PreferencesAccess {

	/** The PreferencesService of each bundle, by bundle id. */
	private final Hashtable<Long, PreferencesServiceImpl> services = new Hashtable<Long, PreferencesServiceImpl>();

	void add(long bundleId, PreferencesServiceImpl service) {
		services.put(Long.valueOf(bundleId), service);
	}

	void remove(long bundleId) {
		services.remove(Long.valueOf(bundleId));
	}

	/** Flushes every service and forgets them. */
	void clearAll() {
		for (Enumeration<PreferencesServiceImpl> e = services.elements(); e.hasMoreElements();) {
			e.nextElement().flush();
		}
		services.clear();
	}

	private PreferencesServiceImpl service(long id) throws IllegalArgumentException {
		// Lookup and insertion hold the table's lock together, so two callers asking for the same
		// new id get one shared service instead of each creating their own.
		synchronized (services) {
			PreferencesServiceImpl service = services.get(Long.valueOf(id));
			if (service == null) {
				// An id the framework does not know is refused rather than given a service.
				if (PreferencesActivator.bc.getBundle(id) == null) {
					throw new IllegalArgumentException("No bundle with id " + id);
				}
				service = new PreferencesServiceImpl(id);
				services.put(Long.valueOf(id), service);
			}
			return service;
		}
	}

	public Preferences getSystemPreferences(long id) throws IllegalArgumentException {
		return service(id).getSystemPreferences();
	}

	public Preferences getUserPreferences(long id, String user) throws IllegalArgumentException {
		return service(id).getUserPreferences(user);
	}

	public String[] getUsers(long id) throws IllegalArgumentException {
		return service(id).getUsers();
	}

	public long[] getClientBundles() {
		// The TreeSet sorts the ids ascending and merges an id found both in memory and in the DB
		// into one entry.
		TreeSet<Long> ids = new TreeSet<Long>(services.keySet());
		if (PreferencesActivator.db != null) {
			try {
				// The names of the folders at the DB root are read as bundle ids.
				String[] stored = PreferencesActivator.db.list(new String[0], (byte) 0);
				for (int i = 0; i < stored.length; i++) {
					ids.add(Long.valueOf(stored[i]));
				}
			} catch (IOException e) {
				// On a DB error the ids held in memory are still returned.
				PreferencesActivator.log.error("[Prefs][PreferencesAccessImpl] DB error", e);
			}
		}
		long[] ret = new long[ids.size()];
		int i = 0;
		for (Long id : ids) {
			ret[i++] = id.longValue();
		}
		return ret;
	}

	public void addPreferencesNodeListener(Preferences node, PreferencesNodeListener listener) {
		AbstractPrefNode n = (AbstractPrefNode) node;
		// A listener already on the node is not added a second time.
		if (!n.listeners.contains(listener)) {
			n.listeners.addElement(listener);
		}
		n.addedListener = true;
	}

	public void removePreferencesNodeListener(Preferences node, PreferencesNodeListener listener) {
		AbstractPrefNode n = (AbstractPrefNode) node;
		n.listeners.removeElement(listener);
		// The flag stays set while any listener remains on the node.
		n.addedListener = !n.listeners.isEmpty();
	}
}

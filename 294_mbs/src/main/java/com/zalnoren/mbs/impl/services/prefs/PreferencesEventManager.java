/*
 * Tracks the registered PreferencesListener services and calls them when a system or user
 * preferences root is created. Listeners and their service references are stored as pairs in one
 * growable array, and pos marks the end of the used part. serviceChanged adds or removes pairs as
 * services come and go, PreferencesServiceImpl triggers the notifications, and the activator calls
 * removeAllListeners on stop.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.prefs.PreferencesListener;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

class PreferencesEventManager implements ServiceListener {
	/**
	 * Both the default initial array size and the growth step.
	 */
	private static int INCREMENT = 10;
	/**
	 * Each listener sits at an even index with its ServiceReference right after it, so pos moves
	 * in steps of two.
	 */
	private Object[] listeners;
	private int pos = 0;
	private Log log;
	private BundleContext bc;
	// class object, loaded on first use
	static Class preferencesListenerClass;

	public PreferencesEventManager(BundleContext bc, Log log) {
		this(INCREMENT, bc, log);
	}

	public PreferencesEventManager(int initListenersCount, BundleContext bc, Log log) {
		listeners = new Object[initListenersCount];
		this.log = log;
		this.bc = bc;
	}

	/**
	 * A listener equal to one already stored is ignored; with the default size, an array of 10
	 * that is full (pos 10) grows to 20 before the new pair is written.
	 */
	private void addListener(ServiceReference ref) {
		if (log.getDebug()) {
			log.debug(NLS.fmt("[PrefsEvtMan] Registered PreferencesListener service by bundle {0}", ref.getBundle()), null);
		}

		PreferencesListener l = (PreferencesListener) bc.getService(ref);
		if (l != null) {
			//check if listener already added
			for (int i = 0; i < pos; i = i + 2) {
				if (l.equals(listeners[i])) {
					return;
				}
			}

			//set new array's size
			if (pos >= listeners.length) {
				Object[] tmp = new Object[listeners.length + INCREMENT];
				System.arraycopy(listeners, 0, tmp, 0, listeners.length);
				listeners = tmp;
			}

			listeners[pos++] = l;
			listeners[pos++] = ref;

			if (log.getDebug()) {
				log.debug("[PrefsEvtMan] PreferencesListener added", null);
			}
		}
	}

	/**
	 * Finds the listener's pair by equals and fills its slots with the last pair, e.g. with pos 6,
	 * removing index 0 copies indexes 4 and 5 there and leaves pos at 4.
	 */
	private void removeListener(ServiceReference ref) {
		if (log.getDebug()) {
			log.debug(NLS.fmt("[PrefsEvtMan] Unregistering PreferencesListener service by bundle {0}", ref.getBundle()),
					  null);
		}

		PreferencesListener l = (PreferencesListener) bc.getService(ref);
		if (l != null) {
			int tmpPos = -1;
			for (int i = 0; i < pos; i = i + 2) {
				if (l.equals(listeners[i])) {
					tmpPos = i;
					break;
				}
			}

			if (tmpPos != -1) {
				// move the last listener/reference pair into the freed slots
				listeners[tmpPos + 1] = listeners[--pos];
				listeners[pos] = null;
				listeners[tmpPos] = listeners[--pos];
				listeners[pos] = null;

				if (log.getDebug()) {
					log.debug("[PrefsEvtMan] PreferencesListener removed", null);
				}
			}
		}
	}

	//ServiceListener
	public void serviceChanged(ServiceEvent e) {
		ServiceReference ref = e.getServiceReference();
		int type = e.getType();
		
		// A service can be registered under several class names, so each name is compared with the
		// listener interface name.
		String[] classNames = (String[]) ref.getProperty("objectClass");

		for (int i = 0; i < classNames.length; i++) {
			if (classNames[i].equals(preferencesListenerClass == null ? (preferencesListenerClass = loadClass("com.zalnoren.mbs.services.prefs.PreferencesListener"))
																	   .getName()
																: preferencesListenerClass.getName())) {
				if (type == ServiceEvent.REGISTERED) {
					addListener(ref);
				} else if (type == ServiceEvent.UNREGISTERING) {
					removeListener(ref);
				}
			}
		}
	}
	//ServiceListener

	void sysRootAdded(long bundleId) {
		notifyAllListeners(bundleId, null);
	}

	void userRoorAdded(long bundleId, String user) {
		notifyAllListeners(bundleId, user);
	}

	/**
	 * A null user selects the system callback; otherwise every stored listener gets
	 * userPreferencesAdded.
	 */
	private synchronized void notifyAllListeners(long bundleId, String user) {
		for (int i = 0; i < pos; i = i + 2) {
			if (user != null) {
				((PreferencesListener) listeners[i]).userPreferencesAdded(bundleId, user);
			} else {
				((PreferencesListener) listeners[i]).systemPreferencesAdded(bundleId);
			}
		}
	}

	/**
	 * The loop steps two per pass: it clears the listener slot and releases the reference stored
	 * after it.
	 */
	void removeAllListeners() {
		if (log.getDebug()) {
			log.debug("[PrefsEvtMan] Bundle stop: removing all listeners", null);
		}

		// ungetService() each listener ServiceReference ;
		for (int i = 0; i < pos; i++) {
			listeners[i] = null;
			bc.ungetService((ServiceReference) listeners[++i]);
		}

		if (log.getDebug()) {
			log.debug("[PrefsEvtMan] Bundle stop: all listeners removed", null);
		}
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);				
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}

/*
 * Holds one bundle's system and user preferences roots. The roots are built through the
 * constructor of the configured node class with the arguments (null parent, empty name, key path,
 * system flag). The key path is {bundleId, "SYSTEM"} for the system root and {bundleId, "USERS",
 * user} for a user root. User roots already in the database are created in the constructor. flush
 * writes the roots back and is called by the factory and the activator.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

class PreferencesServiceImpl implements PreferencesService {
	private static final String SYSTEM = "SYSTEM";
	private static final String USERS = "USERS";
	private final long bundleCallerId;
	
	/**
	 * Maps a user name to its root node; filled by loadUsers and by getUserPreferences.
	 */
	private final Hashtable users;
	
	private AbstractPrefNode system = null;
	
	/**
	 * Null if the constructor lookup failed; newInstance then throws inside the try blocks and the
	 * failure is only logged.
	 */
	private final Constructor prefConstr;
	// class objects, loaded on first use
	static Class stringClass;
	static Class stringArrayClass;
	
	public PreferencesServiceImpl(long bundleCallerId) {
		this.bundleCallerId = bundleCallerId;
		
		prefConstr = getNodeConstructor();
		users = new Hashtable(5);
		loadUsers();
	}

	/**
	 * A root marked removed is replaced by a new one, and listeners are told only when a root is
	 * created.
	 */
	public Preferences getSystemPreferences() {
		if (system == null || system.removed) {
			String[] nameArr = new String[]{String.valueOf(bundleCallerId), SYSTEM};
			Object[] params = new Object[]{null, "", nameArr, Boolean.TRUE}; // system
			
			try {
				system = (AbstractPrefNode) prefConstr.newInstance(params);
				if(PreferencesActivator.sendEvents) {
					PreferencesActivator.evtMan.sysRootAdded(bundleCallerId);
				}
			} catch (Exception e) {
				PreferencesActivator.log.error("Error creating system root node", e);
			}
		}

		return (Preferences)system;
	}

	/**
	 * A cached root is returned unless it has been removed; otherwise a new root is built and
	 * replaces the cache entry.
	 */
	public Preferences getUserPreferences(String name) {
		Preferences user = (Preferences) users.get(name);

		// if there is a node with that name that is not removed, return it
		if (user != null && !((AbstractPrefNode) user).removed) {
			return user;
		}

		String[] nameArr = new String[]{String.valueOf(bundleCallerId), USERS, name};
		AbstractPrefNode prefs = null;
		Object[] params = new Object[]{null, "", nameArr, Boolean.FALSE}; // not system
		
		try {
			prefs = (AbstractPrefNode) prefConstr.newInstance(params);
			if (PreferencesActivator.sendEvents) {
				PreferencesActivator.evtMan.userRoorAdded(bundleCallerId, name);
			}
		} catch (Exception e) {
			PreferencesActivator.log.error(NLS.fmt("Error creating user {0} root node", name), e);
		} 

			users.put(name, prefs);
		return (Preferences)prefs;
	}

	/**
	 * Lists only the names stored in users, whether loaded from the database or requested since.
	 */
	public final String[] getUsers() {
		return AbstractPrefNode.toStringArray(users.keys(), new String[users.size()]);
	}

	/**
	 * Errors are logged per root, so one failing user root does not stop the others from flushing.
	 */
	void flush() {
		if (system != null) {
			try {
				((Preferences) system).flush();
			} catch (BackingStoreException bse) {
				PreferencesActivator.log.error("[Prefs][PreferencesServiceImpl] Can't flush system root", bse);
			}
		}

		Preferences user;
		Enumeration e = users.elements();
		while (e.hasMoreElements()) {
			user = (Preferences) e.nextElement();
			try {
				user.flush();
			} catch (Throwable bse) {
				PreferencesActivator.log.error(NLS.fmt("[Prefs][PreferencesServiceImpl] Can't flush user {0} root", user.name()), bse);
			}
		}
	}

	boolean hasSystem() {
		return system != null;
	}

	boolean hasUser(String name) {
		return users.containsKey(name);
	}

	/**
	 * Does nothing while the database is unavailable; the node for each stored user name under
	 * {bundleId, "USERS"} is created here.
	 */
	private final void loadUsers() {
		if (PreferencesActivator.db == null) {
			return;
		}

		try {
			String[] nameArrRootUsers = new String[]{String.valueOf(bundleCallerId), USERS};
			String[] userNames = PreferencesActivator.db.list(nameArrRootUsers, (byte) 0);
			String[] nameArr = new String[]{Long.toString(bundleCallerId), USERS, null};
			Object[] params = new Object[]{null, "", nameArr, Boolean.TRUE};

			for (int i = 0; i < userNames.length; i++) {
				// nameArr is the same array held in params, so rewriting slot 2 changes the path
				// passed to each constructor call.
				nameArr[2] = userNames[i];
				try {
					users.put(userNames[i], prefConstr.newInstance(params));
				} catch (Throwable e) {
					PreferencesActivator.log.error("Error creating system root node", e);
				}
			}
		} catch (IOException e) {
			PreferencesActivator.log.error(NLS.fmt("[Prefs][PreferencesServiceImpl] Can't load users for {0}",
				 	 Long.toString(bundleCallerId)), e);
		}
	}

	/**
	 * getDeclaredConstructor also finds a non-public constructor, and newInstance unboxes the
	 * Boolean argument into the boolean parameter.
	 */
	private final Constructor getNodeConstructor() {
		Class[] params = new Class[]{
			PreferencesActivator.nodeClass, 
			stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, 
			stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass, 
			boolean.class
		};
		
		try {
			return PreferencesActivator.nodeClass.getDeclaredConstructor(params);
		} catch (Throwable e) {
			PreferencesActivator.log.error("[Prefs][PreferencesServiceImpl] Cannot init node constructor", e);
		}
		
		return null;
	}
	
	static Class loadClass(String className) {
		try {
			return Class.forName(className);				
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		} 
	}
	
}

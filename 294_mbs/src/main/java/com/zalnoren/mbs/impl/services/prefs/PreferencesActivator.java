/*
 * Runs the preferences bundle's life cycle. start picks the node class and the log levels from
 * framework properties. It opens the bundle's own database through the DBManager service,
 * optionally starts the listener event manager and registers the PreferencesAccess and
 * PreferencesService factories. The static fields (db, log, evtMan, sendEvents, nodeClass) are
 * shared state that the other classes in this package read. Service events for DBManager close and
 * reopen the database, and bundle uninstall events delete that bundle's stored preferences. stop
 * flushes the handed-out services before unregistering them and closing the database.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class PreferencesActivator implements BundleActivator, ServiceListener, BundleListener, SystemListener {
	/**
	 * Set at the start of start and used later by initDB, closeDB and checkInstalled, so those
	 * must not run before start.
	 */
	public static BundleContext bc;
	private ServiceRegistration sReg;
	private ServiceRegistration prefAccReg;
	private PreferencesAccessImpl paImpl;
	/**
	 * WEAKREF is loaded when the mbs.prefs.weak property is true, HARDREF otherwise.
	 */
	private static final String WEAKREF = "com.zalnoren.mbs.impl.services.prefs.PrefNodeWeak";
	private static final String HARDREF = "com.zalnoren.mbs.impl.services.prefs.PrefNode";
	private ServiceReference sRefDBMan;
	/**
	 * The same alias is passed to getCustomDB and ungetCustomDB, so the database opened in initDB
	 * is the one released in closeDB.
	 */
	private static final String ALIAS = "prefs_owndb";

	/**
	 * Null while no DBManager is available; PreferencesFactory and PreferencesServiceImpl check it
	 * before flushing or loading users.
	 */
	static DB db;
	static DBManager dbMan;
	static PrefNodeImpl prefNodeImpl;
	static Log log;
	/**
	 * PreferencesServiceImpl looks up its (nodeClass, String, String[], boolean) constructor, so
	 * this must be set before any service instance is created.
	 */
	static Class nodeClass;
	static boolean sendEvents = true;
	static PreferencesEventManager evtMan;
	// class objects, loaded on first use
	static Class preferencesListenerClass;
	static Class preferencesAccessClass;
	static Class preferencesServiceClass;
	static Class dbManagerClass;

	/**
	 * The log is created first because initDB logs its failures, and initDB runs before
	 * PrefNodeImpl is built because that object is handed the db.
	 */
	public void start(BundleContext bc) throws Exception {
		PreferencesActivator.bc = bc;

		log = new Log(bc, false);
		if (PropertyUtils.getBoolean(bc, "mbs.prefs.debug")) {
			log.setLogLevel(4);
		}
		if (PropertyUtils.getBoolean(bc, "mbs.prefs.console")) {
			log.setPrintLevel(4);
		}

		// A missing node class makes Class.forName throw, which escapes start and fails the bundle
		// start.
		nodeClass = PropertyUtils.getBoolean(bc, "mbs.prefs.weak") ? Class.forName(WEAKREF)
			: Class.forName(HARDREF);

		// db can stay null here if no DBManager is registered yet; a later REGISTERED event in
		// serviceChanged fills it in.
		initDB();

		prefNodeImpl = new PrefNodeImpl(db);

		sendEvents = !PropertyUtils.getBoolean(bc, "mbs.prefs.noevents");
		if (sendEvents) {
			evtMan = new PreferencesEventManager(bc, log);
			// Gives a filter such as
			// "(objectClass=com.zalnoren.mbs.services.prefs.PreferencesListener)"; the listener
			// only receives events fired after it is added.
			String FILTER = new StringBuffer("(objectClass=").append(preferencesListenerClass == null ? (preferencesListenerClass = loadClass("com.zalnoren.mbs.services.prefs.PreferencesListener"))
				.getName()
				: preferencesListenerClass.getName()).append(')').toString();

			bc.addServiceListener(evtMan, FILTER);
		}

		// One access object is shared by both factories, so each per-bundle service is recorded in
		// it when handed out.
		paImpl = new PreferencesAccessImpl();
		prefAccReg = bc.registerService(preferencesAccessClass == null ? (preferencesAccessClass = loadClass("com.zalnoren.mbs.services.prefs.PreferencesAccess"))
			.getName()
			: preferencesAccessClass.getName(), new PreferencesAccessFactory(paImpl), null);

		// register service with ServiceFactory
		sReg = bc.registerService(preferencesServiceClass == null ? (preferencesServiceClass = loadClass("org.osgi.service.prefs.PreferencesService"))
			.getName()
			: preferencesServiceClass.getName(), new PreferencesFactory(paImpl), null);

		// listen for DBManager
		bc.addServiceListener(this,
			new StringBuffer("(objectClass=")
			.append(dbManagerClass == null ? (dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager"))
				.getName()
				: dbManagerClass.getName())
			.append(')')
			.toString());

		bc.addBundleListener(this);

		// Runs after initDB so stale entries are cleared only when the database is open.
		checkInstalled();
	}

	/**
	 * unregister makes the framework call PreferencesFactory.ungetService for bundles still
	 * holding the service, which flushes while db is still open; services is nulled only
	 * afterwards and the database is closed last.
	 */
	public void stop(BundleContext bc) throws BundleException {
		if (evtMan != null) {
			bc.removeServiceListener(evtMan);
			evtMan.removeAllListeners();
		}

		if (db != null) {
			flushAll();
		}

		bc.removeServiceListener(this);
		bc.removeBundleListener(this);

		if (sReg != null) {
			sReg.unregister();
		}
		PreferencesFactory.services = null;

		if (prefAccReg != null) {
			prefAccReg.unregister();
		}
		paImpl.clearAll();

		closeDB();

		log.close();
		prefNodeImpl = null;
		log = null;
	}

	/**
	 * The listener filter limits events to DBManager; any other event type, such as MODIFIED, is
	 * ignored.
	 */
	public void serviceChanged(ServiceEvent sEv) {
		// DBManager service is unregistering
		if (sEv.getType() == ServiceEvent.UNREGISTERING) {
			flushAll();
			closeDB();
		}

		// DBManager service is registering
		if (sEv.getType() == ServiceEvent.REGISTERED) {
			initDB();
		}
	}

	public void bundleChanged(BundleEvent bEv) {
		// a bundle has been uninstalled -> clear it's prefs
		if (bEv.getType() == BundleEvent.UNINSTALLED && db != null) {
			// The top-level key is the bundle id as a string, e.g. bundle 12 gives the path
			// {"12"}.
			String[] toDel = new String[]{String.valueOf(bEv.getBundle().getBundleId())};
			try {
				db.delete(toDel);
			} catch (IOException e) {
				log.error(NLS.fmt("[Prefs][PreferencesActivator] can't delete preferences for ", bEv.getBundle()), e);
			}
		}
	}

	/**
	 * Flushes each service currently handed out by the factory; does nothing before the first
	 * getService or after stop.
	 */
	private void flushAll() {
		if (PreferencesFactory.services == null) {
			return;
		}

		for (int i = 0; i < PreferencesFactory.services.size(); i++) {
			((PreferencesServiceImpl) PreferencesFactory.services.elementAt(i)).flush();
		}
	}

	private void checkInstalled() {
		// clear preferences for uninstalled bundle(s)
		if (db != null) {
			try {
				// Lists the top-level names, which are bundle ids; a name that is not a number
				// throws NumberFormatException, which is not caught here.
				String[] bundles = db.list(new String[]{}, (byte) 0);
				for (int i = 0; i < bundles.length; i++) {
					long bId = new Long(bundles[i]).longValue();
					// A null bundle means no bundle with that id is installed, so its preferences
					// are removed.
					if (bc.getBundle(bId) == null) {
						String[] toDel = new String[]{String.valueOf(bundles[i])};
						db.delete(toDel);
					}
				}
			} catch (IOException e) {
				log.error("[Prefs][PreferencesActivator] DB error", e);
			}
		}
	}

	public boolean timeoutOccured() {
		return false;
	}

	/**
	 * Clears the static db and PrefNodeImpl.db so that other code sees the database as
	 * unavailable.
	 */
	private final void closeDB() {
		if (dbMan != null) {
			try {
				dbMan.ungetCustomDB(ALIAS);
			} catch (IOException ioExc) {
				log.error("[Prefs][PreferencesActivator] Failed to unget own DB", ioExc);
			}
		}

		if (sRefDBMan != null) {
			bc.ungetService(sRefDBMan);
		}

		sRefDBMan = null;
		dbMan = null;
		db = null;
		PrefNodeImpl.db = null;
	}

	/**
	 * If getCustomDB throws, db keeps its previous value, which is null after closeDB.
	 */
	private final void initDB() {
		sRefDBMan = bc.getServiceReference(dbManagerClass == null ? (dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager"))
			.getName()
			: dbManagerClass.getName());
		if (sRefDBMan != null) {
			dbMan = (DBManager) bc.getService(sRefDBMan);

			if (dbMan != null) {
				try {
					db = dbMan.getCustomDB(ALIAS);
					PrefNodeImpl.db = db;
				} catch (IOException ioe) {
					log.error("[Prefs][PreferencesActivator] Failed to get own DB", ioe);
				}
			}
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so the lazy class lookups can sit
	 * inside expressions without a try.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}

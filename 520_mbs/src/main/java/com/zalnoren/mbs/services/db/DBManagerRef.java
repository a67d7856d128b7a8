package com.zalnoren.mbs.services.db;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Static access to the registered {@link DBManager} service, for code that holds no tracker.
 */
public final class DBManagerRef {

	private DBManagerRef() {
	}

	/**
	 * Opens the database of that name through the registered DBManager.
	 *
	 * @return the database, or null when no DBManager is registered
	 */
	public static DB getCustomDB(String name) throws IOException {
		// The bundle context is null while this bundle is not active; in that case null is
		// returned.
		BundleContext bc = FrameworkUtil.getBundle(DBManagerRef.class).getBundleContext();
		ServiceReference<DBManager> ref = bc == null ? null : bc.getServiceReference(DBManager.class);
		DBManager manager = ref == null ? null : bc.getService(ref);
		// The database must later be given back with ungetCustomDB, as DBManager requires.
		return manager == null ? null : manager.getCustomDB(name);
	}
}

/*
 * Starts and stops the UserAdmin-backed identity provider as an OSGi bundle. start opens a
 * DBManager tracker first, then builds the provider, which reads the DB through getDB. It then
 * tracks UserAdmin and registers the provider and, unless internal, a BackupProvider. The static
 * fields are shared state that the other classes read through getUA, getDB, instance, bc and
 * dbLock. When the sync property is set, a UserAdminListener is registered while a UserAdmin
 * service is tracked.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.useradmin;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.policy.spi.IdentityProvider;
import com.zalnoren.util.common.PropertyUtils;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.useradmin.UserAdminListener;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Policy admin implementation identity provider using UserAdmin service.
 */
public class Activator implements BundleActivator {

	static ServiceTracker<UserAdmin, UserAdmin> uaTracker;

	static ServiceTracker<DBManager, DBManager> dbTracker;

	static DB db;

	/**
	 * Monitor guarding the cached db field; other classes also hold it around DB reads and writes
	 * so that they run one at a time.
	 */
	static Object dbLock = new Object();

	static Activator instance;

	static BundleContext bc;

	static final String ID = "policy.ua";

	static final Logger LOG = LoggerFactory.getLogger(ID);

	ServiceRegistration<IdentityProvider> idpReg;

	ServiceRegistration<BackupProvider> backupReg;

	// automatically synch policy with users from useradmin
	// i.e. create identities and delete policies
	boolean syncusers = false;

	ServiceRegistration<UserAdminListener> listenerReg;

	@Override
	public void start(BundleContext context) throws Exception {
		start(context, false);
	}

	/**
	 * internal is true when a restore restarts the bundle; the BackupProvider registration is then
	 * neither created nor removed, so the provider running the restore stays registered.
	 */
	void start(final BundleContext context, boolean internal) {
		instance = this;
		bc = context;

		syncusers = PropertyUtils.getBoolean(context, "mbs.policy.users.synch");

		// Must be open before the provider is built, because the provider constructor loads
		// identities through getDB, which reads this tracker.
		dbTracker = new ServiceTracker<>(context, DBManager.class, null);
		dbTracker.open();

		final UAIdentityProvider provider = new UAIdentityProvider(context);
		uaTracker = new ServiceTracker<>(context, UserAdmin.class, new ServiceTrackerCustomizer<UserAdmin, UserAdmin>(){

			@Override
			public UserAdmin addingService(ServiceReference<UserAdmin> reference) {
				UserAdmin service = context.getService(reference);
				if (service != null && syncusers) {
					// we have UserAdmin 
					listenerReg = context.registerService(UserAdminListener.class, new UAEventListener(provider, service), null);
				}
				return service;
			}

			@Override
			public void modifiedService(ServiceReference<UserAdmin> reference, UserAdmin service) {
			}

			@Override
			public void removedService(ServiceReference<UserAdmin> reference, UserAdmin service) {
				// Closing uaTracker in stop also calls this for each tracked service, so the
				// listener is unregistered there as well.
				if (listenerReg != null) {
					// we lost UserAdmin
					listenerReg.unregister();
					listenerReg = null;
				}
			}
		});
		uaTracker.open();

		idpReg = context.registerService(IdentityProvider.class, provider, null);

		if (!internal) {
			backupReg = context.registerService(BackupProvider.class, new BackupProviderImpl(), null);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		stop(context, false);
	}

	void stop(BundleContext context, boolean internal) throws Exception {
		if (idpReg != null) {
			idpReg.unregister();
		}

		if (!internal && backupReg != null) {
			backupReg.unregister();
		}

		instance = null;
		bc = null;

		if (null != uaTracker) {
			uaTracker.close();
			uaTracker = null;
		}

		if (null != dbTracker) {
			dbTracker.close();
			dbTracker = null;
			// The cached DB is only dropped, not closed; the next getDB asks DBManager again.
			synchronized (dbLock) {
				if (db != null) {
					db = null;
				}
			}
		}
	}

	static UserAdmin getUA() {
		// Copied to a local so that a concurrent stop nulling the field cannot cause a null
		// dereference between the check and the call.
		ServiceTracker<UserAdmin, UserAdmin> tracker = uaTracker;
		return tracker == null ? null : tracker.getService();
	}

	/**
	 * Returns the cached DB while it is open. Otherwise it asks DBManager for the custom DB named
	 * by ID outside the lock, and caches the result only if no other thread cached an open DB in
	 * the meantime. It returns whatever is cached, which is null when the tracker is closed,
	 * DBManager is absent or opening failed.
	 */
	static DB getDB() {
		DB newDB = null;
		synchronized (dbLock) {
			if (db != null) {
				if (!db.isClosed()) {
					return db;
				}
				db = null;
			}
		}
		ServiceTracker<DBManager, DBManager> tracker = dbTracker;
		if (tracker != null) {
			DBManager dbMan = tracker.getService();
			if (dbMan == null) {
				LOG.warn("DBManager service missing!");
			} else {
				try {
					newDB = dbMan.getCustomDB(ID);
					if (newDB == null) {
						LOG.warn("Can't open DB: {}", ID);
					}
				} catch (IOException e) {
					LOG.warn("Can't open DB: {}", ID, e);
				}
			}
		}

		synchronized (dbLock) {
			if (db == null || db.isClosed()) {
				db = newDB;
			}
		}
		return db;
	}
}

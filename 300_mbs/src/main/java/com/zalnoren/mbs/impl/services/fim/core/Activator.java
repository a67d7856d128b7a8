/*
 * Starts and stops the functional-item core as an OSGi bundle activator, keeping everything it
 * builds in static fields that other classes reach through the static getters, which throw when
 * the bundle is not started. start opens logging, benchmarking, the metadata cache, the
 * type-factory and multicast trackers and the hooks, then tracks DBManager services. The first
 * DBManager that arrives is handed to the DB storage and triggers registerFIHelper, which
 * publishes the helper service, the type factories and the group admin. When that same DBManager
 * goes away, those registrations are withdrawn and the storage is detached. A shared lock guards
 * the helper registration, group admin and items-tracker fields.
 */
package com.zalnoren.mbs.impl.services.fim.core;

import com.zalnoren.mbs.impl.services.fim.BaseSecurity;
import com.zalnoren.mbs.impl.services.fim.ManagedLogObject;
import com.zalnoren.mbs.impl.services.fim.core.factory.FunctionalItemObjectTypeFactory;
import com.zalnoren.mbs.impl.services.fim.core.factory.NumberTypeFactory;
import com.zalnoren.mbs.impl.services.fim.core.hooks.FunctionalItemFindHook;
import com.zalnoren.mbs.impl.services.fim.core.hooks.FunctionalItemModifyHook;
import com.zalnoren.mbs.impl.services.fim.core.hooks.FunctionalItemRegisterHook;
import com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker;
import com.zalnoren.mbs.impl.services.fim.db.DBStorage;
import com.zalnoren.mbs.impl.services.fim.groups.GroupAdminImpl;
import com.zalnoren.mbs.impl.services.fim.groups.MulticastHandlerTracker;
import com.zalnoren.mbs.impl.services.fim.metadata.MetadataCache;
import com.zalnoren.mbs.impl.services.fim.util.FunctionalItemHelperImpl;
import com.zalnoren.mbs.impl.services.fim.util.TypeFactoryTracker;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer<DBManager, DBManager> {
	/**
	 * Monitor for fiHelperReg, groupAdmin and functionalItemsTracker; the factory registrations
	 * are also read under it in unregisterFIHelper.
	 */
	private static Object lock = new Object();
	private static DBStorage dbStorage;
	/**
	 * Written once in start; volatile makes that write visible to threads calling
	 * cleanOnUninstall.
	 */
	private static volatile boolean cleanDB;
	private static volatile MetadataCache cache;
	private static BenchmarkUtil bench;
	private static TypeFactoryTracker tfTracker;
	private static FunctionalItemsTracker functionalItemsTracker;
	private static MulticastHandlerTracker multicastHandlerTracker;
	private static GroupAdminImpl groupAdmin;
	private static ServiceRegistration<FunctionalItemHelper> fiHelperReg;
	private static ServiceRegistration<TypeFactory> numFactoryReg;
	private static ServiceRegistration<TypeFactory> objectFactoryReg;
	private ServiceTracker<DBManager, DBManager> dbTracker;
	/**
	 * The one DBManager in use; addingService sets it only while it is null, so later managers are
	 * tracked but not used.
	 */
	private DBManager dbManager;
	private FunctionalItemFindHook securityFindHook;
	private FunctionalItemRegisterHook registerHook;
	private FunctionalItemModifyHook modifyHook;
	private BundleContext bc;

	public void start(BundleContext bc) {
		this.bc = bc;
		String prop = PropertyUtils.getProperty(bc, "mbs.fim.data.clean.onUnintall", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// A missing value or "true" in any case enables cleaning; with the default "true", an
		// unset property means clean, while "false" or "no" disables it.
		cleanDB = (prop == null || prop.equalsIgnoreCase("true")); //$NON-NLS-1$
		BaseSecurity.init();
		// Logging is opened before anything below, because the trackers' callbacks and
		// addingService log through the static Log methods.
		Log.open(bc);
		bench = new BenchmarkUtil(bc);
		// getBenchUtil returns null when benchmarking is disabled, so every begin/end pair is
		// null-guarded.
		BenchmarkUtil aBench = getBenchUtil();
		if (aBench != null) {
			aBench.begin("Activator.start"); //$NON-NLS-1$
		}
		MetadataCache cache = new MetadataCache();
		bc.addBundleListener(cache);
		Activator.cache = cache;
		tfTracker = new TypeFactoryTracker(bc);
		tfTracker.open();
		registerFunctionalItemHooks();
		multicastHandlerTracker = new MulticastHandlerTracker(bc);
		multicastHandlerTracker.open();
		dbStorage = new DBStorage(bc);
		// Opened last because ServiceTracker.open calls addingService synchronously for DBManagers
		// already present, and that path needs dbStorage, the trackers and the hooks set up above.
		dbTracker = new ServiceTracker<DBManager, DBManager>(bc, DBManager.class.getName(), this);
		dbTracker.open();
		if (aBench != null) {
			aBench.end("Activator.start"); //$NON-NLS-1$
		}
	}

	public void stop(BundleContext bc) {
		BenchmarkUtil aBench = getBenchUtil();
		if (aBench != null) {
			aBench.begin("Activator.stop"); //$NON-NLS-1$
		}
		// Closing the tracker first runs removedService for the tracked manager, which unregisters
		// the helper and detaches the storage before the storage itself is closed.
		dbTracker.close();
		dbStorage.close();
		unregisterFunctionalItemHooks();
		tfTracker.close();
		multicastHandlerTracker.close();
		MetadataCache cache = Activator.cache;
		// Cleared before dispose so getMetadataCache throws instead of handing out a cache being
		// disposed.
		Activator.cache = null;
		if (cache != null) {
			bc.removeBundleListener(cache);
			cache.dispose();
		}
		if (aBench != null) {
			aBench.end("Activator.stop"); //$NON-NLS-1$
		}
		// Closed only after aBench.end, since aBench is the same object when enabled.
		if (bench != null) {
			bench.close();
			bench = null;
		}
		Log.closeLog();
	}

	private void registerFunctionalItemHooks() {
		// The find hook is created only under a security manager; the register hook always is, and
		// receives sm even when it is null.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			securityFindHook = new FunctionalItemFindHook(sm);
			securityFindHook.register(bc);
		}
		registerHook = new FunctionalItemRegisterHook(sm);
		registerHook.register(bc);
		modifyHook = new FunctionalItemModifyHook();
		modifyHook.register(bc);
	}

	/**
	 * Hooks are unregistered in reverse order of registration; nulling each makes a repeated call
	 * a no-op.
	 */
	private void unregisterFunctionalItemHooks() {
		if (modifyHook != null) {
			modifyHook.unregister();
			modifyHook = null;
		}
		if (registerHook != null) {
			registerHook.unregister();
			registerHook = null;
		}
		if (securityFindHook != null) {
			securityFindHook.unregister();
			securityFindHook = null;
		}
	}

	@SuppressWarnings("unchecked")
	private static void registerTypeFactories(final BundleContext bc, final FunctionalItemHelperImpl fiHelper) {
		// With META null the number factory is skipped with a warning and numFactoryReg is left as
		// it was.
		if (NumberTypeFactory.META != null) {
			NumberTypeFactory numFactory = new NumberTypeFactory(fiHelper);
			numFactoryReg = bc.registerService(TypeFactory.class, numFactory, numFactory.getRegistrationProperties());
			if (Log.getDebugUtil()) {
				Log.debugUtil("NumberTypeFactory registerd"); //$NON-NLS-1$
			}
		} else {
			Log.warningUtil("Number factory not registered."); //$NON-NLS-1$
		}
		FunctionalItemObjectTypeFactory objectFactory = new FunctionalItemObjectTypeFactory(fiHelper);
		objectFactoryReg = bc.registerService(TypeFactory.class, objectFactory, objectFactory.getRegistrationProperties());
		if (Log.getDebugUtil()) {
			Log.debugUtil("FunctionalItemObjectTypeFactory registerd"); //$NON-NLS-1$
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void registerFIHelper(final BundleContext bc) {
		FunctionalItemHelperImpl fiHelper = null;
		FunctionalItemsTracker aFunctionalItemsTracker = null;
		// Claims the registration by installing a fresh tracker only while no helper is
		// registered; the local copy lets the commit step below detect whether a concurrent call
		// has since replaced the tracker.
		synchronized (lock) {
			if (fiHelperReg == null) {
				aFunctionalItemsTracker = functionalItemsTracker = new FunctionalItemsTracker();
			}
		}
		if (aFunctionalItemsTracker == null) {
			// throwRuntimeException always throws, so a second registration stops here.
			throwRuntimeException("Already registered", Log.UTIL); //$NON-NLS-1$
		}
		functionalItemsTracker.open(bc);
		fiHelper = new FunctionalItemHelperImpl(bc);
		registerTypeFactories(bc, fiHelper);
		BenchmarkUtil aBench = getBenchUtil();
		if (aBench != null) {
			aBench.begin("FunctionalItemHelper.register"); //$NON-NLS-1$
		}
		// One helper object is published under two interface names, FunctionalItemHelper and
		// FunctionalItemAdminSpi, with no service properties.
		ServiceRegistration aFiHelperReg = bc.registerService(new String[] { FunctionalItemHelper.class.getName(), FunctionalItemAdminSpi.class.getName() }, fiHelper, null);
		if (aBench != null) {
			aBench.end("FunctionalItemHelper.register"); //$NON-NLS-1$
		}
		// The group admin shares the tracker instance claimed above.
		GroupAdminImpl aGroupAdmin = new GroupAdminImpl(aFunctionalItemsTracker);
		aGroupAdmin.register(bc, fiHelper);
		synchronized (lock) {
			// The helper registration and group admin are published together, and only when this
			// call's tracker is still current.
			if (functionalItemsTracker == aFunctionalItemsTracker) {
				fiHelperReg = aFiHelperReg;
				groupAdmin = aGroupAdmin;
				return;
			}
		}
		// the tracker was replaced meanwhile, so drop this registration
		aFiHelperReg.unregister();
		aGroupAdmin.unregister();
	}

	/**
	 * Returns false when no helper is registered. The registrations are snapshotted and cleared
	 * under the lock so only one concurrent caller unregisters them, and the unregister calls run
	 * outside the lock. The group admin and factories go first, then the helper, and the items
	 * tracker is closed last.
	 */
	public static boolean unregisterFIHelper() {
		GroupAdminImpl aGroupAdmin;
		ServiceRegistration<FunctionalItemHelper> aFIHelperReg;
		ServiceRegistration<TypeFactory> aNumFactoryReg;
		ServiceRegistration<TypeFactory> aObjectFactoryReg;
		synchronized (lock) {
			if (fiHelperReg == null) {
				return false;
			}
			aGroupAdmin = groupAdmin;
			groupAdmin = null;
			aFIHelperReg = fiHelperReg;
			fiHelperReg = null;
			aNumFactoryReg = numFactoryReg;
			aObjectFactoryReg = objectFactoryReg;
		}
		if (aGroupAdmin != null) {
			aGroupAdmin.unregister();
		}
		if (aNumFactoryReg != null) {
			aNumFactoryReg.unregister();
		}
		if (aObjectFactoryReg != null) {
			aObjectFactoryReg.unregister();
		}
		aFIHelperReg.unregister();
		FunctionalItemsTracker aFunctionalItemsTracker;
		synchronized (lock) {
			aFunctionalItemsTracker = functionalItemsTracker;
			functionalItemsTracker = null;
		}
		if (aFunctionalItemsTracker != null) {
			aFunctionalItemsTracker.close();
		}
		return true;
	}

	/**
	 * Called by dbTracker for each DBManager. getService is done for every reference, but only the
	 * first one is adopted. A storage failure is logged and the helper is still registered.
	 * Returning the service keeps every reference tracked so removedService can release it.
	 */
	public DBManager addingService(ServiceReference<DBManager> reference) {
		if (Log.getDebugStorage()) {
			Log.debugStorage("The DBManager service is tracking..."); //$NON-NLS-1$
		}
		DBManager dbManagerService = bc.getService(reference);
		if (dbManager == null) {
			dbManager = dbManagerService;
			if (Log.getDebugStorage()) {
				Log.debugStorage("The DBManager service is tracked"); //$NON-NLS-1$
			}
			try {
				dbStorage.setDBManager(dbManager, bc);
			} catch (Throwable e) {
				Log.errorStorage("Error found while opening the 'fim' database storage", e); //$NON-NLS-1$
			}
			registerFIHelper(bc);
		}
		return dbManagerService;
	}

	public void modifiedService(ServiceReference<DBManager> reference, DBManager service) {
	}

	public void removedService(ServiceReference<DBManager> reference, DBManager service) {
		// Only the adopted manager triggers teardown; the helper is unregistered before the
		// storage loses its DBManager.
		if (dbManager == service) {
			Activator.unregisterFIHelper();
			dbManager = null;
			try {
				dbStorage.setDBManager(null, bc);
			} catch (Exception e) {
				Log.errorStorage("Error found while closing the 'fim' database storage", e); //$NON-NLS-1$
			}
		}
		// Balances the getService made in addingService, for every reference, whether or not it
		// was adopted.
		bc.ungetService(reference);
	}

	/**
	 * uid only enriches the exception message; the same storage is returned for every item.
	 */
	public static DBStorage getStorage(String uid) {
		DBStorage storage = dbStorage;
		if (storage != null) {
			return storage;
		}
		throw new RuntimeException("FIM Core bundle is not started yet. Unable to get DB storage for functional item: " + uid); //$NON-NLS-1$
	}

	public static MetadataCache getMetadataCache() {
		MetadataCache mdCache = cache;
		if (mdCache != null) {
			return mdCache;
		}
		throw new RuntimeException("FIM Core bundle is not started yet. Unable to get the functional items metadata."); //$NON-NLS-1$
	}

	public static <T> TypeFactory<T> getTypeFactory(Class<T> clazz) {
		TypeFactoryTracker tracker = tfTracker;
		if (tracker != null) {
			return tracker.getFactory(clazz);
		}
		throw new RuntimeException("FIM Core bundle is not started yet. Unable to get the type factory for: " + clazz.getName()); //$NON-NLS-1$
	}

	/**
	 * The read happens under the lock; the throw reports a stopped bundle.
	 */
	public static MulticastHandlerTracker getGroupSpiTracker() {
		MulticastHandlerTracker tracker;
		synchronized (lock) {
			tracker = multicastHandlerTracker;
			if (tracker == null) {
				throw new RuntimeException("FIM Core bundle is not started yet. Unable to get the MulticastHandler services"); //$NON-NLS-1$
			}
		}
		return tracker;
	}

	/**
	 * May return null outside a DBManager session; getFunctionalItem turns that into an
	 * IllegalStateException.
	 */
	public static FunctionalItemsTracker getFunctionalItemsTracker() {
		synchronized (lock) {
			return functionalItemsTracker;
		}
	}

	public static FunctionalItem getFunctionalItem(String uid) {
		FunctionalItemsTracker tracker = getFunctionalItemsTracker();
		if (tracker != null) {
			return tracker.getFunctionalItem(uid);
		}
		throw new IllegalStateException("FIM Core bundle is not started. Unable to get functional item."); //$NON-NLS-1$
	}

	/**
	 * Each throw helper logs the message at debug level when its category has debug enabled, then
	 * always throws, so callers can treat the call as a terminating statement.
	 */
	public static void throwRuntimeException(String message, ManagedLogObject logProperty) {
		if (Log.getPropertyDebug(logProperty)) {
			Log.debug(logProperty, message, null);
		}
		throw new RuntimeException(message);
	}

	public static void throwIllegalArgumentException(String message, ManagedLogObject logProperty) {
		if (Log.getPropertyDebug(logProperty)) {
			Log.debug(logProperty, message, null);
		}
		throw new IllegalArgumentException(message);
	}

	public static void throwIllegalArgumentException(String message, Throwable t, ManagedLogObject logProperty) {
		// Unlike the other helpers, this one accepts a null logProperty; the cause is attached
		// with initCause.
		if (logProperty != null && Log.getPropertyDebug(logProperty)) {
			Log.debug(logProperty, message, null);
		}
		IllegalArgumentException ex = new IllegalArgumentException(message);
		ex.initCause(t);
		throw ex;
	}

	public static void throwIllegalStateException(String message, ManagedLogObject logProperty) {
		if (Log.getPropertyDebug(logProperty)) {
			Log.debug(logProperty, message, null);
		}
		throw new IllegalStateException(message);
	}

	public static void throwClassNotFoundException(String message, ManagedLogObject logProperty) throws ClassNotFoundException {
		if (Log.getPropertyDebug(logProperty)) {
			Log.debug(logProperty, message, null);
		}
		throw new ClassNotFoundException(message);
	}

	/**
	 * Returns null both before start and when benchmarking is disabled, so callers need only one
	 * null check.
	 */
	public static BenchmarkUtil getBenchUtil() {
		BenchmarkUtil aBench = bench;
		if (aBench == null || !aBench.isEnabled()) {
			return null;
		}
		return aBench;
	}

	/**
	 * False until start has read the property, because that is the default of the static boolean.
	 */
	public static boolean cleanOnUninstall() {
		return cleanDB;
	}
}

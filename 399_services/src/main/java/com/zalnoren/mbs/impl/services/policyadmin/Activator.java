/*
 * Starts the policy admin service and keeps it tied to the services it depends on. start stores
 * the context and any FrameworkAccess in static fields, then opens four trackers. Policy hooks go
 * into the static hooksMap and allIdHook, which findHook reads. Function and identity providers go
 * into synchronized maps keyed by getType(). The first DBManager opens the "policy-admin" DB,
 * builds PolicyAdminImpl over those same maps and registers it together with a backup provider and
 * a PermissionLoader. stop closes the DB tracker first, so those registrations are withdrawn
 * before the provider trackers close.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.policyadmin.loader.PermissionLoader;
import com.zalnoren.mbs.impl.services.policyadmin.perms.PermissionProvider;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerSecurityHook;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.spi.FunctionProvider;
import com.zalnoren.mbs.services.policy.spi.IdentityProvider;
import com.zalnoren.mbs.services.policy.spi.PolicyHook;
import com.zalnoren.mbs.services.policy.util.PolicyLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activator for the Policy admin service
 */
public class Activator implements BundleActivator {
	final static Logger LOG = LoggerFactory.getLogger(Activator.class);

	/**
	 * Bundle context reference
	 * @mbs.private
	 */
	public static BundleContext bc;
	static ServiceTracker<PolicyHook, PolicyHook> hookTracker;
	/**
	 * Fallback hook for hooks registered without an identity type; findHook returns it when
	 * hooksMap has no entry.
	 */
	static PolicyHook allIdHook;
	/**
	 * Plain HashMap, so every read and write, here and in PHCustomizer, synchronizes on the map
	 * itself.
	 */
	static Map<String, PolicyHook> hooksMap = new HashMap<>();

	/**
	 * The name of the policy admin DB
	 */
	private static final String POLICY_ADMIN_DB = "policy-admin";

	/**
	 * The registered function providers
	 */
	final Map<String, FunctionProvider> functionProviders = Collections.synchronizedMap(new HashMap<String, FunctionProvider>());
	/**
	 * The registered identity providers
	 */
	final Map<String, IdentityProvider> identityProviders = Collections.synchronizedMap(new HashMap<String, IdentityProvider>());
	/**
	 * The permission function provider
	 */
	PermissionProvider permissionFunctionProvider;

	private ServiceTracker<FunctionProvider, FunctionProvider> functionsTracker;
	private ServiceTracker<IdentityProvider, IdentityProvider> identitiesTracker;
	private ServiceTracker<DBManager, DBManager> dbTracker;

	/**
	 * Stays null until a DBManager has been handled, and is reset to null when that DBManager goes
	 * away; the provider trackers check it before calling reprocess().
	 */
	PermissionLoader loader;

	/**
	 * Framework access service
	 */
	public static FrameworkAccess fwAccess;

	/**
	 *
	 * @mbs.opt
	 * Called when this bundle is started
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		// Set before any tracker opens because PHCustomizer reads Activator.bc and tracks nothing
		// while it is null.
		bc = context;
		ServiceReference<FrameworkAccess> fwAccessRef = bc.getServiceReference(FrameworkAccess.class);
		if (fwAccessRef != null) {
			fwAccess = bc.getService(fwAccessRef);
		}
		hookTracker = new ServiceTracker<>(context, PolicyHook.class, new PHCustomizer());

		dbTracker = new ServiceTracker<>(context, DBManager.class, new ServiceTrackerCustomizer<DBManager, DBManager>() {
			// Reference of the DBManager whose DB is in use; null means none is in use yet.
			private ServiceReference<DBManager> ref;
			private ServiceRegistration<?> reg;
			private ServiceRegistration<BackupProvider> regBackup;
			private ServiceRegistration<PolicyLoader> regLoader;

			@Override
			public synchronized DBManager addingService(final ServiceReference<DBManager> reference) {
				DBManager service = context.getService(reference);
				// Only the first DBManager is used; later ones are still returned so the tracker
				// keeps them, but they do not change the DB.
				if(null == ref) {
					try {
						// If this throws IOException, ref stays null and the next added DBManager
						// tries again.
						DB db = service.getCustomDB(POLICY_ADMIN_DB);

						PolicyAdminImpl policyAdmin =  new PolicyAdminImpl(db, functionProviders, identityProviders);
						permissionFunctionProvider = new PermissionProvider(context, db);
						// The permission provider shares the map with tracked providers, keyed by
						// its type, so PolicyAdminImpl sees it like any other provider.
						functionProviders.put(permissionFunctionProvider.getType(), permissionFunctionProvider);

						ref = reference;
						// One PolicyAdminImpl object is registered under both interface names.
						reg = context.registerService(
								new String[] { PolicyAdmin.class.getName(), EventHandlerSecurityHook.class.getName() }, policyAdmin, null);



						regBackup = context.registerService(BackupProvider.class, new BackupProvider() {
							@Override
							public String getDataVersion() {
								return "1.0";
							}

							@Override
							public boolean restore(final InputStream in, final String dataVersion) throws Exception {
								// Only data version "1.0" is restored. After db.restore both
								// in-memory views are reloaded so they match the restored DB.
								if(getDataVersion().equals(dataVersion)) {
									db.restore(in);
									policyAdmin.load();
									permissionFunctionProvider.load();
									return true;
								} else {
									return false;
								}
							}

							@Override
							public void backup(final OutputStream out) throws Exception {
								db.backup(out);
							}

						}, null);

						// Built after PolicyAdminImpl, which it receives, and opened before being
						// published as PolicyLoader.
						loader = new PermissionLoader(context, service, policyAdmin);
						loader.open();

						regLoader = context.registerService(PolicyLoader.class, loader, null);
					} catch(IOException e) {
						LOG.error(Messages.Activator_ERR_INIT_DB, e);
					}
				}
				// Returned even when unused, so the tracker keeps it and calls removedService for
				// it later.
				return service;
			}

			@Override
			public synchronized void removedService(final ServiceReference<DBManager> reference, final DBManager service) {
				context.ungetService(reference);
				// Identity check: removing an unused DBManager only releases its service object.
				if(ref == reference) {
					try {
						// An IOException is ignored so that the rest of the teardown still runs.
						service.ungetCustomDB(POLICY_ADMIN_DB);
					} catch(IOException e) {

					}

					if(null != permissionFunctionProvider) {
						functionProviders.remove(permissionFunctionProvider.getType());
						permissionFunctionProvider.close();
						permissionFunctionProvider = null;
					}
					if(reg != null) {
						reg.unregister();
						reg = null;
					}
					if(regBackup != null) {
						regBackup.unregister();
						regBackup = null;
					}

					if(regLoader != null) {
						regLoader.unregister();
						regLoader = null;
					}

					if(loader != null) {
						loader.close();
						loader = null;
					}

					// Clearing ref lets the next DBManager added to the tracker set everything up
					// again.
					ref = null;
				}
			}

			@Override
			public void modifiedService(final ServiceReference<DBManager> reference, final DBManager service) {

			}
		});

		// A provider whose type is already present replaces the earlier one. Removal deletes the
		// entry for that type whichever provider holds it at that moment.
		functionsTracker = new ServiceTracker<>(context, FunctionProvider.class,
				new ServiceTrackerCustomizer<FunctionProvider, FunctionProvider>() {
					@Override
					public FunctionProvider addingService(final ServiceReference<FunctionProvider> reference) {
						FunctionProvider provider = context.getService(reference);
						functionProviders.put(provider.getType(), provider);
						// Before a DB is available nothing is reprocessed; after that, each new
						// provider triggers loader.reprocess().
						if(loader != null) {
							loader.reprocess();
						}
						return provider;
					}

					@Override
					public void removedService(final ServiceReference<FunctionProvider> reference, final FunctionProvider service) {
						functionProviders.remove(service.getType());
						context.ungetService(reference);
					}

					@Override
					public void modifiedService(final ServiceReference<FunctionProvider> reference, final FunctionProvider service) {

					}
				});
		identitiesTracker = new ServiceTracker<>(context, IdentityProvider.class,
				new ServiceTrackerCustomizer<IdentityProvider, IdentityProvider>() {
					@Override
					public IdentityProvider addingService(final ServiceReference<IdentityProvider> reference) {
						IdentityProvider provider = context.getService(reference);
						identityProviders.put(provider.getType(), provider);
						if(loader != null) {
							loader.reprocess();
						}
						return provider;
					}

					@Override
					public void removedService(final ServiceReference<IdentityProvider> reference, final IdentityProvider service) {
						identityProviders.remove(service.getType());
						context.ungetService(reference);
					}

					@Override
					public void modifiedService(final ServiceReference<IdentityProvider> reference, final IdentityProvider service) {

					}
				});

		// Hook and provider trackers open before dbTracker. open() handles services that already
		// exist in the calling thread, so the maps are filled before PolicyAdminImpl is created.
		hookTracker.open();
		functionsTracker.open();
		identitiesTracker.open();
		dbTracker.open();
	}

	/**
	 * @mbs.opt
	 * Called when this bundle is stopped
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		// Closing calls removedService, which unregisters PolicyAdmin, the backup provider and the
		// loader while the providers are still tracked.
		if(null != dbTracker) {
			dbTracker.close();
			dbTracker = null;
		}

		if(null != functionsTracker) {
			functionsTracker.close();
			functionsTracker = null;
		}
		if(null != identitiesTracker) {
			identitiesTracker.close();
			identitiesTracker = null;
		}

		if (null != hookTracker) {
			hookTracker.close();
			hookTracker = null;
			// Closing hookTracker already runs PHCustomizer.removedService, which clears hooksMap
			// entries; allIdHook is cleared here as well.
			allIdHook = null;
		}

		// Static fields outlive this activator instance, so they are reset for a later start.
		fwAccess = null;
		bc = null;
	}


	/**
	 *
	 * @param idType Identity type
	 * @return PolicyHook or null
	 */
	static PolicyHook findHook(String idType) {
		// Example: a hook registered for "user" is returned for "user"; any type with no entry
		// gets allIdHook, which is null when no catch-all hook exists.
		synchronized (hooksMap) {
			PolicyHook hook = hooksMap.get(idType);
			return (null == hook) ? allIdHook: hook;
		}
	}
}

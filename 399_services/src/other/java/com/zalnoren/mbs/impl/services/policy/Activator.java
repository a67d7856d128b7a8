/*
 * Publishes the policy administration services once a DBManager is available. It also keeps the
 * function, identity and hook registries those services consult in step with the OSGi service
 * registry. start() opens four service trackers: providers go into synchronized maps keyed by
 * their type, and hooks go through PHCustomizer into the static hooksMap. The first DBManager seen
 * yields the policy DB, PolicyAdminImpl, a PermissionProvider and the registered PolicyAdmin,
 * BackupProvider and PolicyLoader services. Removing that DBManager or calling stop() unwinds the
 * same objects, and findHook() resolves a hook for an identity type from the state PHCustomizer
 * fills.
 */
package com.zalnoren.mbs.impl.services.policy;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.policy.loader.PermissionLoader;
import com.zalnoren.mbs.impl.services.policy.perms.PermissionProvider;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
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

public class Activator implements BundleActivator {
    static final Logger LOG                     = LoggerFactory.getLogger(Activator.class);
    /**
     * Static so PHCustomizer can reach the context; it is null before start() and after stop(),
     * and PHCustomizer then declines to track hooks.
     */
    public static BundleContext bc;
    static ServiceTracker<PolicyHook, PolicyHook> hookTracker;
    /**
     * Fallback hook for identity types with no entry in hooksMap; it is written only while holding
     * the hooksMap lock.
     */
    static PolicyHook           allIdHook;
    /**
     * Keyed by identity type; every read and write, here and in PHCustomizer, synchronizes on this
     * map object itself, so the field must keep pointing at the same map.
     */
    static Map<String, PolicyHook> hooksMap = new HashMap<String, PolicyHook>();

    private static final String POLICY_ADMIN_DB = "policy-admin";

    /**
     * Passed by reference to PolicyAdminImpl and updated from tracker callbacks, hence the
     * synchronized wrappers; a provider whose type is already present replaces the stored one.
     */
    final Map<String, FunctionProvider> functionProviders = Collections.synchronizedMap(new HashMap<String, FunctionProvider>());
    final Map<String, IdentityProvider> identityProviders = Collections.synchronizedMap(new HashMap<String, IdentityProvider>());
    
    /**
     * Set only while a DBManager is in use, and also stored in functionProviders under its own
     * type.
     */
    PermissionProvider       permissionFunctionProvider;
    private ServiceTracker<FunctionProvider, FunctionProvider> functionsTracker;
    private ServiceTracker<IdentityProvider, IdentityProvider> identitiesTracker;
    private ServiceTracker<DBManager, DBManager> dbTracker;
    
    /**
     * Built once the policy DB is up; the provider trackers call reprocess() on it only while it
     * is not null.
     */
    PermissionLoader loader;
    
    /**
     * Stays null when no FrameworkAccess service is registered at start.
     */
    public static FrameworkAccess fwAccess;

    @Override
    public void start(final BundleContext context) throws Exception {
        bc = context;
        // FrameworkAccess is looked up once rather than tracked, so a service registered after
        // start is not picked up.
        ServiceReference<FrameworkAccess> fwAccessRef = bc.getServiceReference(FrameworkAccess.class);
        
        if (fwAccessRef != null) {
            fwAccess = bc.getService(fwAccessRef);
        }
        
        hookTracker = new ServiceTracker<PolicyHook, PolicyHook>(context, PolicyHook.class,
                new PHCustomizer());
        
        dbTracker = new ServiceTracker<DBManager, DBManager>(context, 
                DBManager.class, new ServiceTrackerCustomizer<DBManager, DBManager>() {
            // Reference of the DBManager in use; null means no policy DB is set up yet, so the
            // next DBManager added is tried.
            private ServiceReference<DBManager> ref;
            private ServiceRegistration<PolicyAdmin> reg;
            private ServiceRegistration<BackupProvider> regBackup;
            private ServiceRegistration<PolicyLoader> regLoader;

            @Override
            public synchronized DBManager addingService(ServiceReference<DBManager> reference) {
                DBManager service = context.getService(reference);
                
                // Only the first DBManager is used; later ones are still returned and tracked so
                // removedService runs for them, but they only get their service released.
                if (null == ref) {
                    try  {
                        final DB db = service.getCustomDB(POLICY_ADMIN_DB);
                        final PolicyAdminImpl policyAdmin = new PolicyAdminImpl(db, functionProviders, identityProviders);
                        permissionFunctionProvider = new PermissionProvider(context, db);
                        // add permission
                        functionProviders.put(permissionFunctionProvider.getType(), permissionFunctionProvider);
                        // ref is assigned only after the DB and provider objects were built, so an
                        // IOException thrown before this point leaves ref null and another
                        // DBManager added later gets a fresh attempt.
                        ref = reference;
                        reg = context.registerService(PolicyAdmin.class, policyAdmin, null);
                        
                        regBackup = context.registerService(BackupProvider.class, new BackupProvider() {
                            
                            @Override
                            public String getDataVersion() {
                                return "1.0";
                            }
                            @Override
                            public boolean restore(InputStream in, String dataVersion) throws Exception {
                                // Only the exact string returned by getDataVersion() is accepted;
                                // a backup tagged "1.1" makes restore return false without
                                // touching the DB.
                                if (getDataVersion().equals(dataVersion)) {
                                    //first load byte content to db
                                    db.restore(in);
                                    //then load to memory
                                    policyAdmin.load();
                                    // Both reloads read from db, so they must follow db.restore or
                                    // they would pick up the old content.
                                    permissionFunctionProvider.load();
                                    
                                    return true;
                                }
                                return false;
                            }
                            
                            @Override
                            public void backup(OutputStream out) throws Exception {
                                db.backup(out);
                            }
                        }, null);
                        
                        // loader becomes non-null only here, after PolicyAdmin and BackupProvider
                        // are registered, which is what enables reprocess() calls from the
                        // provider trackers.
                        loader = new PermissionLoader(context, policyAdmin);
                        regLoader = context.registerService(PolicyLoader.class, loader, null);
                    } catch (IOException e) {
                        LOG.error(Messages.Activator_ERR_INIT_DB, e);
                    }
                }
                
                return service;
            }

            @Override
            public void modifiedService(ServiceReference<DBManager> reference, DBManager service) {
            }

            @Override
            public synchronized void removedService(ServiceReference<DBManager> reference, DBManager service) {
                // Released for every tracked DBManager, including unused ones; the teardown below
                // runs only for the one in use.
                context.ungetService(reference);
                
                if (ref == reference) {
                    try {
                        // An IOException here is ignored so the remaining teardown still runs.
                        service.ungetCustomDB(POLICY_ADMIN_DB);
                    } catch (IOException e) { }

                    // The permission provider leaves functionProviders before it is closed, so
                    // PolicyAdminImpl no longer reaches it through the shared map.
                    if (null != permissionFunctionProvider) {
                        functionProviders.remove(permissionFunctionProvider.getType());
                        permissionFunctionProvider.close();
                        permissionFunctionProvider = null;
                    }
                    
                    if (reg != null) {
                        reg.unregister();
                        reg = null;
                    }
                    
                    if (regBackup != null) {
                        regBackup.unregister();
                        regBackup = null;
                    }
                    
                    if (regLoader != null) {
                        regLoader.unregister();
                        regLoader = null;
                    }
                    
                    if (loader != null) {
                        loader.close();
                        loader = null;
                    }
                    
                    // Clearing ref lets the next DBManager added set up the policy DB again.
                    ref = null;
                }
            }
        });

        functionsTracker = new ServiceTracker<FunctionProvider, FunctionProvider>(context, 
                FunctionProvider.class, new ServiceTrackerCustomizer<FunctionProvider, FunctionProvider>() {
            @Override
            public FunctionProvider addingService(ServiceReference<FunctionProvider> reference) {
                FunctionProvider provider = context.getService(reference);
                // reprocess() runs after the put, so the loader already sees the new provider.
                functionProviders.put(provider.getType(), provider);
                
                if (loader != null) {
                    loader.reprocess();
                }
                return provider;
            }

            @Override
            public void modifiedService(ServiceReference<FunctionProvider> reference, FunctionProvider service) {
            }

            @Override
            public void removedService(ServiceReference<FunctionProvider> reference, FunctionProvider service) {
                functionProviders.remove(service.getType());
                context.ungetService(reference);
            }
        });

        identitiesTracker = new ServiceTracker<IdentityProvider, IdentityProvider>(context, IdentityProvider.class, 
                new ServiceTrackerCustomizer<IdentityProvider, IdentityProvider>() {
            @Override
            public IdentityProvider addingService(ServiceReference<IdentityProvider> reference) {
                IdentityProvider provider = context.getService(reference);
                // Same pattern as for function providers: keyed by getType(), then reprocess() if
                // the loader exists.
                identityProviders.put(provider.getType(), provider);
                
                if (loader != null) {
                    loader.reprocess();
                }
                
                return provider;
            }

            @Override
            public void modifiedService(ServiceReference<IdentityProvider> reference, IdentityProvider service) {
            }

            @Override
            public void removedService(ServiceReference<IdentityProvider> reference, IdentityProvider service) {
                identityProviders.remove(service.getType());
                context.ungetService(reference);
            }
        });

        // The DB tracker opens last, so hooks and providers already registered are in the maps
        // before PolicyAdminImpl and the loader are built in addingService.
        hookTracker.open();
        functionsTracker.open();
        identitiesTracker.open();
        dbTracker.open();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Closing the DB tracker first runs removedService for the DBManager in use, unregistering
        // the policy services while the other trackers still hold their providers.
        if (null != dbTracker) {
            dbTracker.close();
            dbTracker = null;
        }
        
        if (null != functionsTracker) {
            functionsTracker.close();
            functionsTracker = null;
        }
        
        if (null != identitiesTracker) {
            identitiesTracker.close();
            identitiesTracker = null;
        }
        
        if (null != hookTracker) {
            hookTracker.close();
            hookTracker = null;
            // Closing the tracker calls PHCustomizer.removedService for each tracked hook;
            // allIdHook is also reset here together with the tracker.
            allIdHook = null;
        }
        
        // With bc null, PHCustomizer ignores any hook that arrives after stop.
        fwAccess = null;
        bc = null;
    }

    /**
     * An entry for the exact idType wins, else allIdHook, which may be null; with hooksMap
     * {"user"→h1}, findHook("user") gives h1 and findHook("group") gives allIdHook. Both reads
     * happen under one lock, so they see one consistent state.
     */
    static PolicyHook findHook(String idType) {
        PolicyHook hook;
        synchronized (hooksMap) {
            PolicyHook hook1 = hooksMap.get(idType);
            hook = (hook1 == null) ? allIdHook : hook1;
        }
        return hook;
    }

}

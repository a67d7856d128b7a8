/*
 * Binds the configtree service to the first DBManager that appears and publishes a backup
 * provider. start stores the bundle context in a static field, then opens a ServiceTracker whose
 * callbacks land in addingService and removedService. The first DBManager is placed in
 * ConfigDBUtils.dbm and a ConfigTreeAdminImpl is registered. When that same reference goes away,
 * the admin is unregistered and released and the database link is cleared. The static tracker is
 * shared with BackupProviderImpl, which closes and reopens it around a restore to drive these same
 * callbacks.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The bundle activator for the configtree implementation bundle.
 * <p>
 * It registers the ConfigTree Admin service once a DBManager service is
 * available, and registers the ConfigTree backup provider.
 */
public class Activator implements BundleActivator,
    ServiceTrackerCustomizer {
    private ObjectFactoryTracker factoryTracker = null;
    
    /** ServiceTracker for DBManager services. */
    static ServiceTracker tracker = null;
    
    protected static BundleContext bc = null;
    
    private Logger logger = null;
    
    private ServiceRegistration configManagerReg = null;
    
    private ConfigTreeAdminImpl configManager = null;
    
    /**
     * Reference of the DBManager in use; null means none is bound, so the next tracked one will be
     * taken by addingService.
     */
    private ServiceReference dbManRef;
    
    ServiceRegistration backupReg;
    
    static final SecurityUtil SECURITY_UTIL = new SecurityUtil();
    
    public void start(BundleContext bc) {
        new ImportExportUtilImpl();
        new ConfigDBUtilImpl();
        // Set before tracker.open, because open may call addingService at once for a DBManager
        // that is already registered, and that callback uses bc.
        Activator.bc = bc;
        logger = new Logger(bc);
        factoryTracker = new ObjectFactoryTracker(bc);
        tracker = new ServiceTracker(bc, DBManager.class.getName(), this);
        tracker.open();
        
        // Register bundle as ConfigTree backup provider.
        Hashtable properties = new Hashtable(2);
        properties.put("mbs.backupadmin.provider.aliases", "com.zalnoren.mbs.services.configtree");
        
        backupReg = bc.registerService(BackupProvider.class.getName(),
                new BackupProviderImpl(), properties);
    }
    
    public void stop(BundleContext bc) {
        if (backupReg != null) {
            backupReg.unregister();
        }
        if (factoryTracker != null) {
            factoryTracker.release();
            factoryTracker = null;
        }
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        logger.close();
        logger = null;
    }
    
    public Object  addingService(ServiceReference ref) {
        Object service = null;
        // Get the first valid service.
        if(dbManRef == null && ref != null) {
            service = bc.getService(ref);
            if(service instanceof DBManager) {
                
                dbManRef = ref;
                ConfigDBUtils.dbm = (DBManager) service;
            }
            
            // The admin is registered at most once per bound DBManager; removedService resets
            // configManagerReg and dbManRef to null, so a later DBManager can bind and register
            // the admin again.
            if(configManagerReg == null && ConfigDBUtils.dbm != null) {
                configManager = new ConfigTreeAdminImpl(bc);
                configManagerReg = bc.registerService(ConfigTreeAdmin.class.getName(), configManager, null);
            }
            
        }
        return service;
    }
    
    public void modifiedService(ServiceReference ref, Object service) {
    }
    
    public void  removedService(ServiceReference ref, Object service) {
        // Reference identity check: the removal of any DBManager other than the bound one is
        // ignored.
        if(dbManRef == ref) {
            if(configManagerReg != null) {
                configManagerReg.unregister();
                configManagerReg = null;
                configManager.release();
                configManager = null;
                
            }
            dbManRef = null;
            ConfigDBUtils.close();
            ConfigDBUtils.dbm = null;
        }
    }
}

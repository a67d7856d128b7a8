/*
 * Wires the ZCL metadata provider into OSGi Declarative Services. The three @Reference setters
 * bind the database, thread-pool and configuration-admin services. activate then builds the log, a
 * log configuration under its own PID, the ZCLMetaDataManager singleton and a ManagedService
 * registration for that manager's configuration. The Activator passes itself to the manager, which
 * can reach the bound services through the getters at the end. The ZCLMetaDataServiceImpl
 * component is enabled by registerZCLMetaDataService and is disabled first in deactivate, before
 * the manager and both registrations are released.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeLogConfiguration;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * OSGi component that sets up the ZCL metadata manager and its configuration.
 */
@Component
public class Activator {
    Log log;
    private static final String LOG_CONFIGURATION_PID = "zigbee.log.zcl.metadata.service.pid";
    
    private ComponentContext cc;
    private BundleContext bc;
    private DBManager dbManager;
    private ThreadPoolManager tpManager;
    private ConfigurationAdmin cAdmin;
    
    private ZCLMetaDataManager metaDataManager;
    private ServiceRegistration configReg;
    private ZigBeeLogConfiguration logConfiguration;
    
    /**
     * Method references in Declarative Services are mandatory and static by default, so all three
     * fields are set before activate runs.
     */
    @Reference
    public void setDBManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }
    
    @Reference
    public void setThreadPoolManager(ThreadPoolManager tpManager) {
        this.tpManager = tpManager;
    }
    
    @Reference
    public void setConfigurationAdmin(ConfigurationAdmin cAdmin) {
        this.cAdmin = cAdmin;
    }
    
    @Activate
    void activate(ComponentContext cc, Map<String,Object> properties) {
        this.cc = cc;
        bc = cc.getBundleContext();
        this.log = new Log(bc);
        log.setPrintLevel(4);

        logConfiguration = new ZigBeeLogConfiguration (bc, log, LOG_CONFIGURATION_PID, 
                ManagedService.class.getName ());

        try {
            // If creation or the registration below throws, the catch tries to close the manager
            // and then drops it. Errors from that close are ignored, and the component stays
            // active with no manager.
            this.metaDataManager = ZCLMetaDataManager.createInstance(dbManager, tpManager, this);
            // register the configuration
            if (configReg == null) {
                // Registered only when no registration is held yet; deactivate clears configReg,
                // so a later activate registers again.
                Hashtable<String,Object> propsReg = new Hashtable<>(1,1);
                propsReg.put("service.pid", "zigbee.metadata.providers.pid");
                configReg = bc.registerService(
                        ManagedService.class.getName(), 
                        ZCLMetaDataManager.getConfiguration(), 
                        propsReg);
            }
        } catch (Throwable e) {
            log.error("Error initing metadata manager!", e);
            try {
                metaDataManager.close(dbManager);
            } catch (Exception ex) {}
            metaDataManager = null;
        }
    }

    @Deactivate
    void deactivate() {
        // Disabled before the manager is disposed and closed; the null checks below let deactivate
        // run after an activate that failed part way.
        cc.disableComponent(ZCLMetaDataServiceImpl.class.getName());

        if (log.getDebug()) {
            log.debug("[MetaData] Service was UNREGISTERED", null);
        }

        // dispose the metadata manager instance
        ZCLMetaDataManager.disposeInstance();
        
        if (metaDataManager != null && dbManager != null) {
            metaDataManager.close(dbManager);
            metaDataManager = null;
        }
        
        if (configReg != null) {
            configReg.unregister();
            configReg = null;
        }
        
        if (logConfiguration != null) {
            logConfiguration.unregister();
            logConfiguration = null;
        }
    }
    
    /**
     * Enables the same ZCLMetaDataServiceImpl component that deactivate disables; being
     * package-private, it can only be called from this package.
     */
    void registerZCLMetaDataService() {
        cc.enableComponent(ZCLMetaDataServiceImpl.class.getName());
        
        if (log.getDebug()) {
            log.debug("[MetaData] Service is REGISTERED", null);
        }
    }

    // services
    public Log getLog() {
        return log;
    }
    
    public BundleContext getBundleContext() {
        return bc;
    }
    
    public DBManager getDBManager() {
        return dbManager;
    }
    
    public ConfigurationAdmin getConfigAdmin() {
        return cAdmin;
    }
    
    public ThreadPoolManager getThreadPoolManager() {
        return tpManager;
    }
}

/*
 * Starts and stops the Freescale ZigBee driver inside an OSGi framework. start builds the log, the
 * log configuration, a backup provider, the events dispatcher, the service tracker, the connection
 * factory and the connection manager, and then links the factory and tracker back to the manager.
 * Static fields hold these objects so that other classes in the package can reach them, for
 * example the connection reads the backup provider. The activator is also the tracker customizer
 * for ZCLMetaDataService and keeps the current service in a static field. stop closes what start
 * opened.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeBackupProvider;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeLogConfiguration;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {

    public static final String CONFIGURATION_COMM_FPID = "mbs.zb.freescale.comm.fpid";
    
    public static final String CONFIGURATION_PAN_FPID = "mbs.zb.freescale.pan.fpid";
    
    private static final String LOG_CONFIGURATION_PID = "zigbee.log.driver.freescale.pid";
    
    protected static Log log;
    
    protected BundleContext bc;
    
    protected static BasicTracker sTracker;    
    
    protected static ZigBeeEventsDispatcher driverEventsDispatcher;
    
    FreescaleCoordinatorConnectionFactory ccFactory;
    
    /**
     * Read by FreescaleCoordinatorConnection when it builds its node discovery service, so it must
     * be set before any connection is created.
     */
    static ZigBeeBackupProvider backup;
    private ServiceRegistration<?> backupReg;
    
    protected static CoordinatorConnectionManager ccManager;
    
    private ZigBeeLogConfiguration logConfiguration;

    private ServiceTracker zclMetaDataServiceTracker;

    /**
     * Set by addingService and cleared by removedService and stop, so callers must handle null.
     */
    protected static ZCLMetaDataService zclMetaDataService;

    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        log = new Log(bc);
        logConfiguration = new ZigBeeLogConfiguration(bc, log, LOG_CONFIGURATION_PID, ManagedService.class.getName());
        // The backup provider is created and registered only while the bundle is in the STARTING
        // state; otherwise this start creates none.
        boolean starting = bc.getBundle().getState() == Bundle.STARTING;
        if (starting) {
            backup = new ZigBeeBackupProvider(bc, log, this, "mbs.zb.freescale");
            backupReg = bc.registerService(BackupProvider.class.getName(), backup, null);
            // init runs after registration, so the provider is already visible as a BackupProvider
            // service when it initialises.
            backup.init();
        }
        driverEventsDispatcher = new ZigBeeEventsDispatcher(bc, log);
        driverEventsDispatcher.open();
        
        sTracker = new BasicTracker(bc);
        ccFactory = new FreescaleCoordinatorConnectionFactory(bc, log, driverEventsDispatcher, sTracker);
        ccManager = new CoordinatorConnectionManager(CONFIGURATION_COMM_FPID, CONFIGURATION_PAN_FPID,
                                                     "ZigBee FreeScale Coordinator Connection Factory",
                                                     ccFactory, driverEventsDispatcher,
                                                     sTracker, bc, log);
        // The factory and the tracker both need the manager, but the manager needs them in its
        // constructor, so the link is set afterwards and before the tracker is opened.
        ccFactory.setManager(ccManager);
        sTracker.setManager(ccManager);
        sTracker.open();
        
        // Passing this activator as customizer routes tracker callbacks to addingService and
        // removedService below.
        zclMetaDataServiceTracker = new ServiceTracker(bc, ZCLMetaDataService.class.getName(), this);
        zclMetaDataServiceTracker.open();
    }

    public void stop(BundleContext context) throws Exception {
        // unregister backup provider
        if (bc.getBundle().getState() == Bundle.STOPPING) {
            // The backup registration is released only when the bundle itself is STOPPING.
            if (backupReg != null) {
                backupReg.unregister();
                backupReg = null;
            }
        }
        
        if(zclMetaDataServiceTracker != null){
            zclMetaDataServiceTracker.close();
            zclMetaDataServiceTracker = null;
            zclMetaDataService = null;
        }
        logConfiguration.unregister();     
        logConfiguration = null; 
        sTracker.close();
        bc = null;
        driverEventsDispatcher.close();
    }

    public Object addingService(ServiceReference reference) {
        // Assigns and returns in one step; the returned object is what the tracker later passes
        // back to removedService.
        return zclMetaDataService = (ZCLMetaDataService) bc.getService(reference);
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        // Releases the service obtained with getService in addingService.
        bc.ungetService(reference);
        zclMetaDataService = null;
    }    
}

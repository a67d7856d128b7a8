/*
 * Starts and stops the Telegesis ZigBee driver bundle under OSGi. start creates the log and its
 * configuration and registers a backup provider when the bundle is starting. It then builds the
 * events dispatcher, device tracker, connection factory and connection manager, links the manager
 * into the factory and the tracker, and opens the trackers. Most collaborators sit in static
 * fields so other classes in the package can reach them, and stop closes them in roughly reverse
 * order. The class also acts as the customizer of the ZCLMetaDataService tracker, keeping the
 * current service in zclMetaDataService.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeBackupProvider;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeLogConfiguration;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer
{

    /**
     * Passed as the first two arguments of the TelegesisCoordinatorConnectionManager constructor,
     * one for communication and one for PAN settings.
     */
    public static final String CONFIGURATION_COMM_FPID = "mbs.zb.telegesis.comm.fpid";
    public static final String CONFIGURATION_PAN_FPID = "mbs.zb.telegesis.pan.fpid";
    private static final String LOG_CONFIGURATION_PID = "zigbee.log.driver.telegesis.pid";

    protected static Log log;
    protected BundleContext bc;

    protected static BasicTracker sTracker;
    protected static ZigBeeEventsDispatcher zigBeeEventsDispatcher;
    private ServiceTracker zclMetaDataServiceTracker;

    protected static ZCLMetaDataService zclMetaDataService;

    TelegesisCoordinatorConnectionFactory ccFactory;
    protected static TelegesisCoordinatorConnectionManager ccManager;

    
    // used to track registered backup services
    ServiceRegistration backupReg;
    /**
     * Created only in the STARTING branch of start; otherwise it stays null.
     */
    static ZigBeeBackupProvider backup;

    private ZigBeeLogConfiguration logConfiguration;


    public void start(BundleContext bc) throws Exception {
        this.bc = bc;

        log = new Log(bc);

        logConfiguration = new ZigBeeLogConfiguration(bc, log, LOG_CONFIGURATION_PID, ManagedService.class.getName());

        // The backup provider is registered only when start runs while the bundle is STARTING, and
        // stop unregisters it only while STOPPING; in other states backupReg is left as it is.
        boolean starting = bc.getBundle().getState() == Bundle.STARTING;
        if(starting) {

            backup = new ZigBeeBackupProvider(bc, log, this, "mbs.zb.telegesis");
            Hashtable properties = new Hashtable(2);
            properties.put("mbs.backupadmin.provider.aliases", "com.zalnoren.mbs.zigbee.telegesis");
            backupReg = bc.registerService(BackupProvider.class.getName(),
                backup,
                properties);
            backup.init();
        }

        zigBeeEventsDispatcher = new ZigBeeEventsDispatcher(bc, log);
        zigBeeEventsDispatcher.open();

        //tracker which is used to track when ZigBee devices are added and removed
        sTracker = new BasicTracker(bc);
        ccFactory = new TelegesisCoordinatorConnectionFactory(bc, log, zigBeeEventsDispatcher, sTracker);

        ccManager = new TelegesisCoordinatorConnectionManager(
                CONFIGURATION_COMM_FPID,
                CONFIGURATION_PAN_FPID,
                "ZigBee Telegesis Coordinator Connection Factory",
                ccFactory, zigBeeEventsDispatcher, sTracker, bc, log);

        //setting manager for the factory
        ccFactory.setManager(ccManager);
        //setting manager for the tracker
        sTracker.setManager(ccManager);

        // Open the tracker to track installed ZigBee devices
        sTracker.open();

        // Open ZCLMetaDataService Service Tracker
        zclMetaDataServiceTracker = new ServiceTracker(bc, ZCLMetaDataService.class.getName(), this);
        zclMetaDataServiceTracker.open();

    }    

    // called when bundle is STOPPING
    public void stop(BundleContext bc) throws Exception {

        if(bc.getBundle().getState() == Bundle.STOPPING && backupReg != null) {
            backupReg.unregister();
            backupReg = null;
        }

        // The manager is closed, but its static reference is kept, unlike sTracker and
        // zigBeeEventsDispatcher below.
        if(ccManager != null) {
            ccManager.close();
        }

        // Close installed ZigBee services tracker
        if(sTracker != null) {
            sTracker.close();
            sTracker = null;
        }

        if (zigBeeEventsDispatcher != null) {
            zigBeeEventsDispatcher.close();
            zigBeeEventsDispatcher = null;
        }

        if(zclMetaDataServiceTracker != null) {
            zclMetaDataServiceTracker.close();
            zclMetaDataServiceTracker = null;
            zclMetaDataService = null;
        }

        // Called without a null check, so stop relies on start having created logConfiguration.
        logConfiguration.unregister();
        logConfiguration = null;

        this.bc = null;
    }

    /**
     * Called when zclMetaDataService is removed from the system
     */
    public void removedService(ServiceReference sRef, Object serv) {
        // Releases the reference that getService obtained in addingService before the static field
        // is cleared.
        bc.ungetService(sRef);
        zclMetaDataService = null;
    }

    /**
     * Called when zclMetaDataService modified in the system
     */
    public void modifiedService(ServiceReference sRef, Object serv) {
    }

    /**
     * Called when new zclMetaDataService is present in the system
     */
    public Object addingService(ServiceReference sRef) {
        // Stores the service in the static field and returns it; ServiceTracker tracks the
        // reference only when the returned object is not null. When several such services are
        // added, the last one replaces the earlier ones in the field.
        return zclMetaDataService = (ZCLMetaDataService) bc.getService(sRef);
    }
}

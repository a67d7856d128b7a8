/*
 * Starts the configuration bundle in two stages: start sets up security, logging and optional
 * timing, then creates BackupProviderImpl, whose startCore calls back into startServices with a
 * DBManager. startServices builds the storage, managers and bundle listener around one shared lock
 * object, loads stored configurations, starts listening and registers the DeviceConfigAdminSpi
 * service. stopServices, reached through stopCore, undoes the registration and the listener only
 * if startServices finished, and stop stops the backup provider before closing the log.
 */
package com.zalnoren.mbs.impl.services.da.config;

import com.zalnoren.mbs.impl.services.da.config.bundle.handling.BundleListenerImpl;
import com.zalnoren.mbs.impl.services.da.config.bundle.handling.BundleManager;
import com.zalnoren.mbs.impl.services.da.config.bundle.handling.ConfigurationStorage;
import com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminSpi;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.time.Time;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * <p>
 * Activator for DA configuration bundle.
 * <p>
 * The class is responsible for starting and stopping the bundle services.
 *
 */
public class Activator implements BundleActivator{

    private BackupProviderImpl backupProvider;

    private DeviceConfigAdminSpiImpl configAdminSpi;

    private BundleListenerImpl bundleListener;

    private BundleManager bundleManager;


    private BundleContext bundleContext;

    private ServiceRegistration<DeviceConfigAdminSpi> configAdminReg;

    private boolean servicesStarted;


    /**
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bc) throws Exception {
        bundleContext = bc;

        // Timing is on when either the full or the bundle measurement property is set; when it is
        // off, time stays null and every later step skips measuring.
        Log.hasMeasurements = PropertyUtils.getBoolean(bc, "mbs.measurements.full")
                                || PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");
        long[] time = null;
        if(Log.hasMeasurements) {
            time = new long[] {0/*time for current operation [0]*/,
                               Time.getTick()/*tick1*/,
                               0/*begin time via external on start time [2]*/,
                               0/*duration of current operation (tick2-tick1) [3]*/};
            // time[2] keeps the start tick for the total logged at the end of startServices.
            time[2] = time[1];
        }
        SecurityImpl.init();
        if(Log.hasMeasurements) {
            // Shifts the previous tick into time[0] and takes a new one, so time[3] holds the
            // duration of SecurityImpl.init, logged once the log is open.
            time[0] = time[1]; // for current operation
            time[1] = Time.getTick(); // tick1
            time[3] = time[1] - time[0]; // duration of current operation (tick2-tick1)
        }
        Log.open(bc);
        if(Log.hasMeasurements) {
            Log.logMeasure("[DA Config Activator] [BEGIN - start method] Initialize security took: " + time[3]);
            Log.measure(time, "[DA Config Activator] Creating Log instance took: ");
        }

        // bundleContext is already set, so a call into startServices that starts from here can
        // register with it.
        backupProvider = new BackupProviderImpl(this, bc, time);
    }

    /**
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bc) throws Exception {
        if(backupProvider != null) {
            backupProvider.stop();
            backupProvider = null;
        }
        
        Log.closeLog();
    }

    public void startServices(DBManager db, long[] time) {
        // this object is used for synchronization
        Object lock = new Object();

        ConfigurationStorage storage;
        try{
            // The same lock is handed to storage, ConfigurationManager and BundleManager, so all
            // three synchronize on one monitor.
            storage = new ConfigurationStorage(db, lock);
        }catch(IOException e){
            Log.errorDatabase("Could not get a database", e);
            // On failure servicesStarted stays false, so a later stopServices does nothing.
            return;
        }
        if(time != null) {
            Log.measure(time, "[DA Config Activator] Initializing configuration storage took: ");
        }


        ConfigurationManager configManager = new ConfigurationManager(storage, lock);
        configAdminSpi = new DeviceConfigAdminSpiImpl(configManager);


        bundleManager = new BundleManager(configManager, storage, lock);
        bundleListener = new BundleListenerImpl(bundleContext, bundleManager);


        // Stored configurations are loaded into the manager before the listener starts and before
        // the service is registered, since the manager's getters read that map.
        configManager.startManaging();
        if(time != null) {
            Log.measure(time, "[DA Config Activator] Loading configurations from DB took: ");
        }

        bundleListener.startListening();
        if(time != null) {
            Log.measure(time, "[DA Config Activator] Starting bundle listener took: ");
        }

        // registering services
        try{
            // If registration fails the method still goes on: configAdminReg stays null and
            // servicesStarted still becomes true.
            configAdminReg = bundleContext.registerService(DeviceConfigAdminSpi.class, configAdminSpi, null);
        }catch(IllegalStateException e){
            Log.warningBundle("Bundle Context was not valid. Service could not be registered");
        }
        if(time != null) {
            Log.measure(time, "[DA Config Activator] Register DeviceConfigAdminSpi service took: ");
        }

        servicesStarted = true;

        if(time != null) {
            // Moving the start tick into time[1] makes this last measurement cover the whole
            // startup from the beginning of start.
            time[1] = time[2]; // for current operation
            Log.measure(time, "[DA Config Activator] [END - start method] Starting config took: ");
        }
    }

    public void stopServices() {
        if(servicesStarted) {
            // unregistering services
            if(configAdminReg != null){
                try{
                    configAdminReg.unregister();
                }catch (IllegalStateException e){
                    Log.warningBundle("Service was already unregistered");
                }
            }

            // bundleListener is not null here, because servicesStarted is only set after it was
            // created.
            bundleListener.stopListening();
            bundleListener = null;

            bundleManager = null;

            configAdminReg = null;

            servicesStarted = false;
        }
    }
}

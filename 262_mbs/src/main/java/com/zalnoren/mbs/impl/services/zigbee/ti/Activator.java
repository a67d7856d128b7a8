/*
 * Starts and stops the TI coordinator driver bundle. start builds a log and a log configuration,
 * and registers a backup provider when the bundle is STARTING. It then creates the events
 * dispatcher, a BasicTracker, the TI connection factory and a CoordinatorConnectionManager that
 * takes both configuration PIDs. The factory and tracker are linked back to the manager before the
 * tracker opens. This class also customizes a tracker for ZCLMetaDataService and keeps the current
 * service in a static field. Several collaborators are static, so every instance shares them and
 * each start replaces them; stop closes the trackers and the dispatcher and clears those fields.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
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

public class Activator
    implements
      BundleActivator,
      ServiceTrackerCustomizer
{
  public static final String CONFIGURATION_COMM_FPID = "mbs.zb.ti.comm.fpid";
  public static final String CONFIGURATION_PAN_FPID = "mbs.zb.ti.pan.fpid";
  private static final String LOG_CONFIGURATION_PID = "zigbee.log.driver.ti.pid";

  protected static Log log;
  protected BundleContext bc;
  protected static BasicTracker sTracker;
  protected static ZigBeeEventsDispatcher zigBeeEventsDispatcher;
  TICoordinatorConnectionFactory ccFactory;
  protected static CoordinatorConnectionManager ccManager;
  ServiceRegistration backupReg;
  static ZigBeeBackupProvider backup;

  private ZigBeeLogConfiguration logConfiguration;

  private ServiceTracker zclMetaDataServiceTracker;
  protected static ZCLMetaDataService zclMetaDataService;

  public void start(BundleContext bc)
    throws Exception
  {
    this.bc = bc;
    log = new Log(bc);
    logConfiguration = new ZigBeeLogConfiguration(bc, log,
        LOG_CONFIGURATION_PID, ManagedService.class.getName());

    // Backup registration runs only when the bundle reports STARTING; in any other state backup
    // and backupReg are left untouched, and stop then has no registration of its own to remove.
    boolean starting = bc.getBundle().getState() == Bundle.STARTING;

    if (starting) {
      // Register backup/restore callback
      backup = new ZigBeeBackupProvider(bc, log, this, "mbs.zb.ti");
      Hashtable properties = new Hashtable(2);
      properties.put("mbs.backupadmin.provider.aliases",
          "com.zalnoren.mbs.zigbee.ti");
      backupReg = bc
          .registerService(BackupProvider.class.getName(), backup, properties);
      backup.init();
    }
    zigBeeEventsDispatcher = new ZigBeeEventsDispatcher(bc, log);
    zigBeeEventsDispatcher.open();
    sTracker = new BasicTracker(bc);
    ccFactory = new TICoordinatorConnectionFactory(bc, log,
        zigBeeEventsDispatcher, sTracker);
    ccManager = new CoordinatorConnectionManager(CONFIGURATION_COMM_FPID,
        CONFIGURATION_PAN_FPID, "ZigBee TI Coordinator Connection Factory",
        ccFactory, zigBeeEventsDispatcher, sTracker, bc, log);
    // The manager is built with the factory and the tracker, so each is handed the manager
    // afterwards; both calls come before sTracker.open(), so the tracker is already linked to the
    // manager when it opens.
    ccFactory.setManager(ccManager);
    sTracker.setManager(ccManager);
    sTracker.open();
    zclMetaDataServiceTracker = new ServiceTracker(bc,
        ZCLMetaDataService.class.getName(), this);
    zclMetaDataServiceTracker.open();
  }

  public void stop(BundleContext bc)
    throws Exception
  {
    // Backup unregistration is tied to the STOPPING state, matching the STARTING check in start.
    if (bc.getBundle().getState() == Bundle.STOPPING) {
      if (backupReg != null) {
        backupReg.unregister();
        backupReg = null;
      }
    }

    if (sTracker != null) {
      sTracker.close();
      sTracker = null;
    }
    if (zigBeeEventsDispatcher != null) {
      zigBeeEventsDispatcher.close();
      zigBeeEventsDispatcher = null;
    }
    if (zclMetaDataServiceTracker != null) {
      zclMetaDataServiceTracker.close();
      zclMetaDataServiceTracker = null;
      zclMetaDataService = null;
    }
    logConfiguration.unregister();
    logConfiguration = null;
    this.bc = null;
  }

  /**
   * Stores the fetched service in the static field and returns it, so the tracker keeps tracking
   * it. With two matching services the second one added overwrites the first, and removing either
   * of them sets the field to null.
   */
  public Object addingService(ServiceReference reference) {
    return zclMetaDataService = (ZCLMetaDataService) bc.getService(reference);
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  public void removedService(ServiceReference reference, Object service) {
    bc.ungetService(reference);
    zclMetaDataService = null;
  }

}

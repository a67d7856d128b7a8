package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassProvider;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.internal.db.BackupProviderImpl;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Manages the lifecycle of the Device Access bundle.
 * 
 */
public abstract class Activator implements BundleActivator {

  private BundleContext bc;

  private ThreadPoolManager threadPoolManager;

  private DACore da;
  
  private BackupProviderImpl backupProvider;

  private String oldAliases;

  public Activator(String oldAliases) {
    this.oldAliases = oldAliases;
  }

  /**
   * Initializes security and logging and creates the backup provider on startup of the bundle.
   * 
   * @param bc the BundleContext of the bundle.
   */
  public void start(BundleContext bc) throws Exception {
    this.bc = bc;

    long[] time = null;

    LogInternal.hasMeasurements = PropertyUtils.getBoolean(bc, "mbs.measurements.full")
        || PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");

    if (LogInternal.hasMeasurements) {
      // Slots: 0 is the previous tick, 1 the current tick, 2 the start tick used for the total, 3
      // the last measured interval.
      time = new long[] {0, Time.getTick(), 0, 0};
      time[2] = time[1];
    }

    // Security is set up before the log opens, and this step is timed on its own.
    SecurityImpl.init();

    if (LogInternal.hasMeasurements) {
      // Shifts the current tick to slot 0 and records the elapsed time in slot 3, so each step is
      // measured from the end of the previous step.
      time[0] = time[1];
      time[1] = Time.getTick();
      time[3] = time[1] - time[0];
    }

    LogInternal.open(bc);

    if (LogInternal.hasMeasurements) {
      LogInternal.logMeasureActivator("[BEGIN - start method] Initialize security took: " + time[3]);
      LogInternal.measureActivator(time, "Creating Log instance took: ");
    }

    // Created last because it receives the timing array and the aliases; the core is started later
    // through startCore, not from here.
    backupProvider = new BackupProviderImpl(this, bc, time, oldAliases);
  }

  /**
   * Perform the initialization of the DACore object and start its asynchronous initialization
   * which loads the data base.
   * 
   * @param bc the BundleContext of the bundle.
   * @param dbManager a reference to the DBManager service.
   * @param threadPoolManager a reference to the ThreadPoolManager service used for executing
   *        threads.
   * @param timer the timer provided.
   * @param fiHelper the service used for managing the functional items.
   * @param time the argument which holds the time used for perfomance measurement of the various
   *        part of the starting process.
   */
  public void startCore(BundleContext bc, DBManager dbManager, ThreadPoolManager threadPoolManager, Timer timer,
      FunctionalItemHelper fiHelper, long[] time) {
    this.threadPoolManager = threadPoolManager;
    if (time != null) {
      LogInternal.measureActivator(time, "Track ThreadPoolManager, Timer and FunctionalItemHelper took: ");
    }

    Object lock = new Object();
    da = new DACore(this, bc, dbManager, threadPoolManager, timer, fiHelper, lock);
    if (time != null) {
      LogInternal.measureActivator(time, "Create internal object HDMCore took: ");
    }

    PlatformStateManager platformStateManager = createPlatformStateManager(bc, time);
    da.setPlatformStateManager(platformStateManager);

    // When a platform state manager exists and the core is already initialized or initializing,
    // its listener is no longer needed. Otherwise the database load starts now, unless the
    // platform state manager will request it later.
    if (platformStateManager != null && (da.isInitialized() || da.isInitializing())) {
      platformStateManager.removeListener();
    } else if (platformStateManager == null || platformStateManager.isNotRequestedInitializing()) {
      da.initializeAsync();
      if (time != null) {
        LogInternal.measureActivator(time, "Start async thread Device Access Initialization to load DB took: ");
      }
    }

    if (time != null) {
      // Restores the start tick to slot 1 so the final entry reports the total time since start
      // began.
      time[1] = time[2];
      LogInternal.measureActivator(time, "[END - start method] Starting took: ");
    }
  }

  private PlatformStateManager createPlatformStateManager(BundleContext bc, long[] time) {
    PlatformStateManager platformStateManager;
    try {
      platformStateManager = new PlatformStateManager(this, bc);
      if (time != null) {
        LogInternal.measureActivator(time, "Initializing PlatformState manager took: ");
      }
    } catch (Throwable e) {
      platformStateManager = null;
    }

    return platformStateManager;
  }

  public void startInitializing() {
    DACore da;
    // Reads the field once into a local, so a concurrent stopCore that sets it to null cannot
    // cause a null dereference.
    if ((da = this.da) != null) {
      da.run();
    }
  }

  /**
   * Stops the backup provider and closes the log on shutdown of the bundle.
   * 
   * @param bc the BundleContext of the bundle.
   */
  public void stop(BundleContext bc) throws Exception {
    if (backupProvider != null) {
      backupProvider.stop();
    }
    
    LogInternal.closeLog();
  }

  /**
   * Closes the DACore object.
   */
  public void stopCore() {
    if (da != null) {
      da.close(bc);
      // Cleared after close so that later startInitializing calls do nothing; the thread pool is
      // dropped too, making executeThread return false.
      da = null;
    }

    threadPoolManager = null;
  }

  public BundleContext getBundleContext() {
    return bc;
  }

  /**
   * Creates a Filter object. This method returns a call to
   * BundleContext.createFilter(String filter). It provides basic validation to the given parameters
   * and returns null if had not successfully created a Filter object.
   * 
   * @param filter the LDAP filter to create.
   * @param lo ManagedLogObject instance
   * @return Filter object.
   * @throws InvalidSyntaxException If the filter parameter string contains an invalid filter string
   *         that cannot be parsed.
   */
  public Filter createFilter(String filter, ManagedLogObject lo) throws InvalidSyntaxException {
    // Local copy guards against the field changing during the call; a null context or null filter
    // yields null rather than an exception.
    final BundleContext ctxCopy = bc;
    if (ctxCopy != null && filter != null) {
      try {
        return ctxCopy.createFilter(filter);
      } catch (IllegalStateException e) {
        if (lo.hasDebug()) {
          LogInternal.debug(lo, "The BundleContext is no longer valid.", e);
        }
        return null;
      } catch (InvalidSyntaxException e) {
        if (lo.hasDebug()) {
          LogInternal.debug(lo, "The filter " + filter + " contains an invalid filter string that cannot be parsed.", e);
        }
        throw e;
      }
    }
    return null;
  }

  /**
   * Executes the given task in a thread managed by the device access.
   * 
   * @param task The runnable task.
   * @param name The short description of the task.
   * @return true if the task was passed to the thread pool, false if no thread pool is available.
   */
  public boolean executeThread(Runnable task, String name) {
    // Local copy for the same reason: if stopCore clears the field, the task is refused instead of
    // failing.
    ThreadPoolManager copy = threadPoolManager;
    if (copy != null) {
      copy.execute(task, name);
      return true;
    }
    return false;
  }

  /**
   * Gets the currently registered device class provider.
   * 
   * @return Currently registered DeviceClassProvider or null.
   */
  public abstract DeviceClassProvider getDeviceClassProvider();
}

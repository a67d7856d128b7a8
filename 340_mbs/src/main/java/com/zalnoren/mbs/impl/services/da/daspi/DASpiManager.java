/*
 * Assembles the DA SPI layer. The constructor creates the log wrapper and the mapping and
 * configuration managers, and init later wires them to the core's device manager. open and close
 * drive the configuration manager's service tracker, and the getters expose the parts through
 * SpiManager. The order the code relies on is: construct, init, open, and finally close;
 * initMapping supplies the internal mapping manager separately. Storage, the SPI device manager
 * and the internal mapping manager are not provided, so those getters return null and callers get
 * no such service from this layer.
 */
package com.zalnoren.mbs.impl.services.da.daspi;

import com.zalnoren.mbs.impl.services.da.daspi.config.DASpiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.daspi.mapping.DASpiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Log;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.SpiManager;
import com.zalnoren.mbs.impl.services.da.internal.config.SpiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.devices.SpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManagerInternal;

import org.osgi.framework.BundleContext;

/**
 * DA SPI manager.
 *
 */
public class DASpiManager implements SpiManager {

  /**
   * Core.
   */
  private DACore da;

  /**
   * DA SPI log.
   */
  private DASpiLog spiLog;

  /**
   * DA SPI mapping manager.
   */
  private DASpiMappingManager spiMappingManager;

  /**
   * DA SPI configuration manager.
   */
  private DASpiConfigurationManager spiConfigurationManager;

  /**
   * Constructor.
   *
   * @param activator
   *          Activator.
   * @param da
   *          Core.
   * @param asyncInitLock
   *          Lock.
   */
  public DASpiManager(
    Activator activator,
    DACore da,
    Object asyncInitLock
  ) {
    // Kept so that init can read the device manager later; it is not read during construction.
    this.da = da;

    // Wraps the shared static LogInternal.log. The static log objects in DASpiLog stay null until
    // initLogObjects runs, and its static helpers need them.
    spiLog = new DASpiLog(LogInternal.log);
    // Both managers get the same activator, core and asyncInitLock object.
    spiMappingManager = new DASpiMappingManager(activator, da, asyncInitLock);
    spiConfigurationManager = new DASpiConfigurationManager(activator, da, asyncInitLock);
  }

  /**
   * Initializes the SPI mapping manager with the internal mapping manager.
   */
  public void initMapping(SpiMappingManagerInternal spiMappingManagerInternal) {
    // A second init on the same mapping manager, this time with the internal mapping manager.
    // init() supplies the device manager, so both calls are needed for full wiring.
    spiMappingManager.init(spiMappingManagerInternal);
  }

  /**
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#init()
   */
  public void init() {
    // da.getDeviceManager() must already be non-null here; both lines fail with
    // NullPointerException otherwise.
    spiMappingManager.init(da.getDeviceManager());
    // The configuration manager receives only the device manager's configuration manager, not the
    // device manager itself.
    spiConfigurationManager.init(da.getDeviceManager().getConfigurationManager());
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#open(org.osgi.framework.BundleContext,
   *      long[])
   */
  public void open(BundleContext bc, long[] time) {
    // open configuration spi - open service tracker
    this.spiConfigurationManager.open(bc);

    // measure spi initialization
    if (LogInternal.hasMeasurements) {
      // Runs only when measurements are enabled. The time array is passed through to
      // LogInternal.measure with the SPI prefix added to the message.
      DASpiLog.measureInit(time, "Open tracker on DeviceConfigAdminSpi took: ");
    }
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#close()
   */
  public void close() {
    // close configuration spi - close service tracker.
    this.spiConfigurationManager.close();
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#getLog()
   */
  public Log getLog() {
    // Always the single DASpiLog created in the constructor.
    return spiLog;
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#getStorage()
   */
  public Storage getStorage() {
    // This layer has no storage.
    return null;
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#getSpiDeviceManager()
   */
  public SpiDeviceManager getSpiDeviceManager() {
    // This layer has no SPI device manager.
    return null;
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#getSpiConfigurationManager()
   */
  public SpiConfigurationManager getSpiConfigurationManager() {
    return spiConfigurationManager;
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#getSpiMappingManager()
   */
  public SpiMappingManager getSpiMappingManager() {
    return spiMappingManager;
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.SpiManager#getSpiMappingManagerInternal()
   */
  public SpiMappingManagerInternal getSpiMappingManagerInternal() {
    // The internal mapping manager handed to initMapping is not kept here, so this getter still
    // returns null.
    return null;
  }

}

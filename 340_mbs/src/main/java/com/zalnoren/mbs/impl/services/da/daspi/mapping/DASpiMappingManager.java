package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddingData;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingDCOSpiDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingSourceInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingSourceInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingTargetInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingTargetInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManagerInternal;
import com.zalnoren.mbs.impl.services.da.mapping.MappingInfo;
import com.zalnoren.mbs.impl.services.da.mapping.MappingSourceInfo;
import com.zalnoren.mbs.impl.services.da.mapping.MappingTargetInfo;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingProvider;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingTarget;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfig;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigData;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigurator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * The class manages the mapping providers and the device item mappings applied on devices.
 */
public class DASpiMappingManager implements SpiMappingManager {
  /** The DACore instance. */
  private DACore da;

  /** The service lock. */
  private Object lock;

  /** The mapping providers and mapping configurators add/modified/remove context. */
  private DASpiMappingContextImpl daContext;

  /** The mapping providers tracker. */
  private MappingProviderTracker providersTracker;

  /** The mapping configurators tracker. */
  private MappingConfiguratorTracker mappingConfiguratorTracker;

  /** The mapping configurators mapped to protocol adapter names. */
  private Map<String, MappingConfigurator> mappingConfigurators;

  /** The mapping configurations mapped to protocol adapter names. */
  private Map<String, List<MappingConfig>> mappingConfigs;

  /** The mapping providers mapped to the registered mapping uids. */
  private Map<MappingProvider, List<String>> providerMappings;

  /** The list of device mappings. */
  private List<Mapping> sourceTargetMappings;

  /** The MappingManager instance. */
  private MappingManager mappingManager;

  /** The SpiMappingManagerInternal instance. */
  private SpiMappingManagerInternal spiMappingManagerInternal;

  /** The DeviceManager instance. */
  private DeviceManager deviceManager;

  /** The MappingPoolManager instance. */
  private MappingPoolManager poolManager;

  /** The MappingThread instance. */
  private MappingThread mappingThread;

  /** The DASpiMappingSecurityImpl instance. */
  private DASpiMappingSecurityImpl secImpl;

  /**
   * Constructor of DASpiMappingManager
   * @param activator the Activator instance
   * @param da The DACore instance
   * @param lock the service lock
   */
  public DASpiMappingManager(Activator activator, DACore da, Object lock) {
    this.da = da;
    this.lock = lock;

    this.daContext = new DASpiMappingContextImpl(da);
    // Capacities with load factor 1 fill the table before it grows. For example, 4 providers fit
    // without a resize.
    this.providerMappings = new HashMap<MappingProvider, List<String>>(4, 1);
    this.providersTracker = new MappingProviderTracker(this);
    this.mappingConfiguratorTracker = new MappingConfiguratorTracker(this);
    this.mappingConfigurators = new HashMap<String, MappingConfigurator>(8, 1);
    this.mappingConfigs = new HashMap<String, List<MappingConfig>>(8, 1);
    this.sourceTargetMappings = new ArrayList<Mapping>(16);
    this.poolManager = new MappingPoolManager();
    this.mappingThread = new MappingThread(activator);
    // The security helper exists only when security is active; otherwise null is passed into every
    // source control.
    this.secImpl = BaseSecurity.hasSecurity() ? new DASpiMappingSecurityImpl(da) : null;
  }

  /**
   * Initializes the mapping manager from SpiMappingManagerInternal
   * @param spiMappingManagerInternal The SpiMappingManagerInternal instance
   */
  public void init(SpiMappingManagerInternal spiMappingManagerInternal) {
    this.spiMappingManagerInternal = spiMappingManagerInternal;
  }

  /**
   * Initializes the mapping manager from DeviceManager
   * @param deviceManager The DeviceManager instance
   */
  public void init(DeviceManager deviceManager) {
    this.deviceManager = deviceManager;
    // The mapping manager comes from the device manager, so this overload must run before any
    // provider event.
    this.mappingManager = deviceManager.getMappingManager();
  }

  /**
   * Add task for mapping
   * @param mappingTask the mapping task
   */
  public void addMappingTask(MappingTask mappingTask) {
    mappingThread.addMappingTask(mappingTask);
  }

  /**
   * Open device access mapping providers tracking
   */
  @Override
  public void openMappingProviderTracker(BundleContext bc) {
    // Tracking starts through the context, which receives both trackers.
    daContext.init(bc, providersTracker, mappingConfiguratorTracker);
  }

  /**
   * Close device access mapping providers tracking
   */
  @Override
  public void closeMappingProviderTracker() {
    // The provider map is cleared under the lock before the trackers close, so their remove
    // callbacks find no provider uids.
    synchronized (lock) {
      providerMappings.clear();
    }

    this.mappingConfiguratorTracker.close();
    this.providersTracker.close();
    this.daContext.close();
    // The mapping thread is closed last, after no new provider events can queue tasks.
    mappingThread.close();
  }

  /**
   * Dispose the mapping target and the mapping source control
   * @param sourceTargetMapping The {@link Mapping} instance
   */
  public static void dispose(Mapping sourceTargetMapping) {
    // The target is disposed before the source control. The instance overload at 179 uses the
    // opposite order.
    MappingTargetImpl mappingTargetImpl = sourceTargetMapping.getMappingTargetImpl();
    mappingTargetImpl.dispose();
    MappingSourceImpl mappingSourceImpl = sourceTargetMapping.getMappingSourceImpl();
    mappingSourceImpl.getMappingControl().dispose();
  }

  @Override
  public void dispose(MappingTargetInternal mappingTargetInternal, MappingSourceInternal mappingSourceInternal) {
    mappingSourceInternal.getMappingControl().dispose();
    mappingTargetInternal.dispose();
  }

  /**
   * Dispose the mapping target for the specified Device Class Object Spi
   * @param dcoSpiInternal The DeviceClassObjectSpi instance
   */
  @Override
  public void disposeTarget(DeviceClassObjectSpiInternal dcoSpiInternal) {
    Mapping disposedMapping = null;
    MappingTargetImpl mappingTargetImpl = null;
    HomeDeviceSpiInternal devc = dcoSpiInternal.getDeviceSpiInternal();
    String deviceSpiUID = devc.getSpiUID();
    String adapterName = devc.getAdapterName();
    synchronized (lock) {
      int size = sourceTargetMappings.size();
      if (size == 0) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog
              .debugMapping("There are no device item mappings. The target device item with class name '" +
                  dcoSpiInternal.getDeviceClass() + "' from HomeDeviceSpi '" + deviceSpiUID +
                  "' from protocol adapter '" + adapterName + "' will not be disposed");
        }
        return;
      }

      Iterator<Mapping> iterator = sourceTargetMappings.iterator();
      while (iterator.hasNext()) {
        Mapping sourceTargetMapping = iterator.next();
        mappingTargetImpl = sourceTargetMapping.getMappingTargetImpl();
        DeviceClassObjectSpiInternal targetDCOSpiInternal = mappingTargetImpl.getDeviceClassObjectSpiInternal();
        // Targets are compared by identity. Only the first matching mapping is removed, and it is
        // disposed after the lock is released.
        if (targetDCOSpiInternal == dcoSpiInternal) {
          disposedMapping = sourceTargetMapping;
          iterator.remove();
          break;
        }
      }
    }

    if (disposedMapping == null) {
      return;
    }

    if (DASpiLog.getDebugMapping()) {
      DASpiLog.debugMapping("Disposing mapping target for target device item with class name '" +
          mappingTargetImpl.getDeviceClassObjectSpiInternal().getDeviceClass() + "' from HomeDeviceSpi '" +
          deviceSpiUID + "' from protocol adapter '" + adapterName + '\'');
    }
    DASpiMappingManager.dispose(disposedMapping);
  }

  /**
   * Dispose the {@link Mapping}s for the specified list of {@link DeviceClassObjectSpiInternal}s and respectively
   * dispose the targets.
   * @param dcoSpisInternal the {@link DeviceClassObjectSpiInternal}s. The argument list is cleared and released.
   * @param listPool the {@link ArrayListPool} instance
   */
  @Override
  public void dispose(ArrayList<DeviceClassObjectSpiInternal> dcoSpisInternal, ArrayListPool listPool) {
    ArrayList<Mapping> disposedSourceTargetMappings = null;

    synchronized (lock) {
      int size = sourceTargetMappings.size();
      if (size == 0) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("There are no device item mappings to be disposed");
        }
        return;
      }

      // The pooled list is sized to the full mapping count, because every mapping could be
      // removed.
      disposedSourceTargetMappings = listPool.getList(size, false);
      // Each passed item removes at most one mapping, the first whose source is that item.
      for (DeviceClassObjectSpiInternal dcoSpiInternal : dcoSpisInternal) {
        Iterator<Mapping> iterator = sourceTargetMappings.iterator();
        while (iterator.hasNext()) {
          Mapping sourceTargetMapping = iterator.next();
          MappingSourceImpl mappingSourceImpl = sourceTargetMapping.getMappingSourceImpl();
          MappingSourceControl sourceMappingControl = mappingSourceImpl.getMappingControl();
          DeviceClassObjectSpiInternal sourceDCOSpiInternal = sourceMappingControl.getDCOSpiImpl();
          if (sourceDCOSpiInternal == dcoSpiInternal) {
            iterator.remove();
            disposedSourceTargetMappings.add(sourceTargetMapping);
            break;
          }
        }
      }
    }

    disposeDeviceClassMappingsInternal(disposedSourceTargetMappings);

    // Both lists go back to the pool empty. The caller's list is consumed here and must not be
    // used afterwards.
    disposedSourceTargetMappings.clear();
    dcoSpisInternal.clear();
    listPool.release(disposedSourceTargetMappings);
    listPool.release(dcoSpisInternal);
  }

  /**
   * Dispose the created mapping targets.
   * @param operationAddSpi the OperationAddSpi to dispose
   */
  public void dispose(OperationAddSpi operationAddSpi) {
    MappingCreateDataInternal[] mappingCreateDataInternal = operationAddSpi.getMappingCreateDataInternal();
    if (mappingCreateDataInternal == null) {
      return;
    }

    HomeDeviceSpiInternal deviceSpiInternal = operationAddSpi.getHomeDeviceSpiInternal();
    // Without a registered device there are no cached mappings, so only the prepared sources and
    // targets are disposed.
    if (deviceSpiInternal == null) {
      dispose(mappingCreateDataInternal);
      return;
    }

    ArrayListPool listPool = da.getPoolManager().getArrayListPool();

    ArrayList<DeviceClassObjectSpiInternal> copyDCOSpisInternal = null;
    synchronized (lock) {
      ArrayList<DeviceClassObjectSpiInternal> dcoSpisInternal =
          (ArrayList<DeviceClassObjectSpiInternal>) deviceSpiInternal.getDCOSpiInternals();
      if (dcoSpisInternal == null || dcoSpisInternal.isEmpty()) {
        copyDCOSpisInternal = null;
      } else {
        copyDCOSpisInternal = listPool.getList(2, false);
        // Copies the device's items under the lock. The dispose call below releases the copy, not
        // the device's own list.
        copyDCOSpisInternal.addAll(dcoSpisInternal);
      }
    }

    // A device with no items falls back to disposing the create data directly.
    if (copyDCOSpisInternal == null) {
      dispose(mappingCreateDataInternal);
    } else {
      dispose(copyDCOSpisInternal, listPool);
    }
  }

  /**
   * Dispose the mapping sources and the mapping targets of the specified mapping create data
   * @param mappingCreateDataInternal the MappingCreateDataInternal instances to be disposed
   */
  @Override
  public void dispose(MappingCreateDataInternal[] mappingCreateDataInternal) {
    for (int i = 0; i < mappingCreateDataInternal.length; i++) {
      mappingCreateDataInternal[i].getMappingSourceInternal().getMappingControl().dispose();
      mappingCreateDataInternal[i].getMappingTargetInternal().dispose();
    }
  }

  /**
   * The specified HomeDeviceSpi instance managed by Device Access has been invalidated, its DeviceClassObjectSpis
   * are also invalidated. The method is used for removing mappings of DeviceClassObjectSpis added for this HomeDeviceSpi.
   * @param deviceSpiInternal the invalidated HomeDeviceSpi instance
   */
  @Override
  public void homeDeviceSpiInvalidated(HomeDeviceSpiInternal deviceSpiInternal) {
    ArrayListPool listPool = da.getPoolManager().getArrayListPool();

    ArrayList<Mapping> disposedSourceTargetMappings;
    synchronized (lock) {
      int size = sourceTargetMappings.size();
      if (size == 0) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog
              .debugMapping("There are no device item mappings. The target device items for invalidated HomeDeviceSpi '" +
                  deviceSpiInternal.getSpiUID() + "' from protocol adapter '" + deviceSpiInternal.getAdapterName() +
                  "' will not be disposed");
        }
        return;
      }

      {
        ArrayList<DeviceClassObjectSpiInternal> dcoSpiInternals =
            (ArrayList<DeviceClassObjectSpiInternal>) deviceSpiInternal.getDCOSpiInternals();
        // With no items there is nothing to match. Nothing has been taken from the pool yet at
        // this point.
        if (dcoSpiInternals == null || dcoSpiInternals.isEmpty()) {
          return;
        }

        disposedSourceTargetMappings = listPool.getList(sourceTargetMappings.size(), false);
        for (DeviceClassObjectSpiInternal dcoSpiInternal : dcoSpiInternals) {
          Iterator<Mapping> iterator = sourceTargetMappings.iterator();
          while (iterator.hasNext()) {
            Mapping sourceTargetMapping = iterator.next();
            MappingTargetImpl mappingTargetImpl = sourceTargetMapping.getMappingTargetImpl();
            DeviceClassObjectSpiInternal targetDCOSpiInternal = mappingTargetImpl.getDeviceClassObjectSpiInternal();
            if (targetDCOSpiInternal == dcoSpiInternal) {
              iterator.remove();
              disposedSourceTargetMappings.add(sourceTargetMapping);
              break;
            }
          }
        }
      }
    }

    disposeDeviceClassMappingsInternal(disposedSourceTargetMappings);

    disposedSourceTargetMappings.clear();
    listPool.release(disposedSourceTargetMappings);
  }

  /**
   * Remove the device item mappings for the specified protocol adapter.
   * @param adapterName the removed protocol adapter name
   */
  @Override
  public void protocolAdapterRemoved(String adapterName) {
    ArrayListPool listPool = da.getPoolManager().getArrayListPool();

    ArrayList<Mapping> disposedSourceTargetMappings;
    synchronized (lock) {
      int size = sourceTargetMappings.size();
      if (size == 0) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("There are no device item mappings. The target device items for protocol adapter '" +
              adapterName + "' will not be disposed");
        }
        return;
      }

      // 16 is only an initial capacity. The list grows if more mappings match.
      disposedSourceTargetMappings = listPool.getList(16, false);
      Iterator<Mapping> iterator = sourceTargetMappings.iterator();
      while (iterator.hasNext()) {
        Mapping sourceTargetMapping = iterator.next();
        MappingTargetImpl mappingTargetImpl = sourceTargetMapping.getMappingTargetImpl();
        DeviceClassObjectSpiInternal targetDCOSpiInternal = mappingTargetImpl.getDeviceClassObjectSpiInternal();
        // Removes every mapping whose target belongs to the adapter, not just the first. Targets
        // without an item are skipped.
        if (targetDCOSpiInternal != null && targetDCOSpiInternal.getDeviceSpiInternal().getAdapterName().equals(adapterName)) {
          iterator.remove();
          disposedSourceTargetMappings.add(sourceTargetMapping);
        }
      }
    }

    disposeDeviceClassMappingsInternal(disposedSourceTargetMappings);

    disposedSourceTargetMappings.clear();
    listPool.release(disposedSourceTargetMappings);
  }

  /**
   * Handle source property changed, notify the mapping target with the changed property
   * @param propertyName The changed property name
   * @param value The changed property value
   */
  @Override
  public void sourcePropertyChanged(DeviceClassObjectSpiInternal dcoSpiInternal, String propertyName, Object value) {
    HomeDeviceSpiInternal devc = dcoSpiInternal.getDeviceSpiInternal();
    String deviceSpiUID = devc.getSpiUID();
    String adapterName = devc.getAdapterName();

    MappingTargetImpl mappingTargetImpl = getTargetImplBySourceDCOSpiImpl(dcoSpiInternal, deviceSpiUID, adapterName);
    if (mappingTargetImpl == null) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("There is no mapping target for source device item with class name '" +
            dcoSpiInternal.getDeviceClass() + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" +
            adapterName + "'. It will not be notified for source property changed for property '" + propertyName +
            "' with value '" + value + '\'');
      }
      return;
    }

    SourcePropertyChangeTaskPool sourcePropertyChangeTaskPool = poolManager.getSourcePropertyChangeTaskPool();
    // The notification is queued to the mapping thread from a pooled task instead of calling the
    // target on the caller's thread.
    SourcePropertyChangeTask sourcePropertyChangeTask = sourcePropertyChangeTaskPool.get(mappingTargetImpl, propertyName,
        value);
    addMappingTask(sourcePropertyChangeTask);
  }

  /**
   * Handle source property exception occurred, notify the mapping target
   * @param propertyName the changed property for which the exception occurred
   * @param t the Throwable instance
   */
  @Override
  public void sourcePropertyExceptionOccurred(DeviceClassObjectSpiInternal dcoSpiInternal, String propertyName,
      Throwable t) {
    HomeDeviceSpiInternal devc = dcoSpiInternal.getDeviceSpiInternal();
    String deviceSpiUID = devc.getSpiUID();
    String adapterName = devc.getAdapterName();

    MappingTargetImpl mappingTargetImpl = getTargetImplBySourceDCOSpiImpl(dcoSpiInternal, deviceSpiUID, adapterName);
    if (mappingTargetImpl == null) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("There is no mapping target for source device item with class name '" +
            dcoSpiInternal.getDeviceClass() + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" +
            adapterName + "'. It will not be notified for source property exception occurred for property '" +
            propertyName + '\'');
      }
      return;
    }

    SourcePropertyExceptionOccurredTaskPool sourcePropertyExceptionOccurredTaskPool
        = poolManager.getSourcePropertyExceptionOccurredTaskPool();
    // Queued like a property change, so exceptions are delivered in order with the property
    // changes of the same thread.
    SourcePropertyExceptionOccurredTask sourcePropertyExceptionOccurredTask
        = sourcePropertyExceptionOccurredTaskPool.get(mappingTargetImpl, propertyName, t);
    addMappingTask(sourcePropertyExceptionOccurredTask);
  }

  /**
   * Set property value to mapping target.
   * @param propertyName The property name to set
   * @param value The property value to set
   * @throws Throwable if there is no mapping target or the property cannot be set
   */
  @Override
  public void setProperty(DeviceClassObjectSpiInternal dcoSpiInternal, String propertyName, Object value)
      throws Throwable {
    HomeDeviceSpiInternal devc = dcoSpiInternal.getDeviceSpiInternal();
    String deviceSpiUID = devc.getSpiUID();
    String adapterName = devc.getAdapterName();

    MappingTargetImpl mappingTargetImpl = getDCMappingTargetImpl(dcoSpiInternal, deviceSpiUID, adapterName);
    if (mappingTargetImpl == null) {
      String message = "There is no mapping target. Can not set property '" + propertyName + "' with value '" + value +
          "' of mapping target device item with class name '" + dcoSpiInternal.getDeviceClass() +
          "' from HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + '\'';
      // Always throws, so the call below is reached only when a target exists.
      debugLogThrowException(message);
    }
    mappingTargetImpl.setProperty(propertyName, value);
  }

  /**
   * Get property value of mapping target.
   * @param propertyName The property name to get
   * @return The property value
   * @throws Throwable if there is no mapping target or the property cannot be read
   */
  @Override
  public Object getProperty(DeviceClassObjectSpiInternal dcoSpiInternal, String propertyName) throws Throwable {
    HomeDeviceSpiInternal devc = dcoSpiInternal.getDeviceSpiInternal();
    String deviceSpiUID = devc.getSpiUID();
    String adapterName = devc.getAdapterName();

    MappingTargetImpl mappingTargetImpl = getDCMappingTargetImpl(dcoSpiInternal, deviceSpiUID, adapterName);
    if (mappingTargetImpl == null) {
      String message = "There is no mapping target. Can not get property '" + propertyName +
          "' of mapping target device item with class name '" + dcoSpiInternal.getDeviceClass() +
          "' from HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + '\'';
      debugLogThrowException(message);
    }
    return mappingTargetImpl.getProperty(propertyName);
  }

  /**
   * Invoke the specified operation of mapping target.
   * @param operationName The operation name
   * @param argument The operation argument
   * @return The operation result value.
   * @throws Throwable If the operation cannot be executed
   */
  @Override
  public Object invokeOperation(DeviceClassObjectSpiInternal dcoSpiInternal, String operationName,
                   Object argument, Object[] arguments)
      throws Throwable {
    HomeDeviceSpiInternal devc = dcoSpiInternal.getDeviceSpiInternal();
    String deviceSpiUID = devc.getSpiUID();
    String adapterName = devc.getAdapterName();

    MappingTargetImpl mappingTargetImpl = getDCMappingTargetImpl(dcoSpiInternal, deviceSpiUID, adapterName);
    if (mappingTargetImpl == null) {
      String message = "There is no mapping target. Can not invoke operation '" + operationName +
          "' on mapping target device item with class name '" + dcoSpiInternal.getDeviceClass() +
          "' from HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" + adapterName + '\'';
      debugLogThrowException(message);
    }
    return mappingTargetImpl.invokeOperation(operationName, argument, arguments);
  }

  private static void debugLogThrowException(String message) {
    if (DASpiLog.getDebugMapping()) {
      DASpiLog.debugMapping(message);
    }
    // Unchecked and always thrown. The debug log is written only when mapping debug is enabled.
    throw new RuntimeException(message);
  }

  /**
   * Get the mapping target by the given source device class object
   * @param dcoSpiInternal The DeviceClassObjectSpi instance to get the mapping target for
   * @return The mapping target
   */
  private MappingTargetImpl getTargetImplBySourceDCOSpiImpl(DeviceClassObjectSpiInternal dcoSpiInternal,
      String deviceSpiUID, String adapterName) {
    MappingTargetImpl mappingTargetImpl = null;
    synchronized (lock) {
      // If the Device Access is stopped, return null
      if (da.isClosed()) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping(
              "The Device Access is stopped. Mapping target for source device item with class name '" +
                  dcoSpiInternal.getDeviceClass() + "' of HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" +
                  adapterName + "' will not be returned");
        }
        return null;
      }

      int size = sourceTargetMappings.size();
      if (size == 0) return null;

      // Does not stop at the first match, so if several mappings share the source, the last one in
      // the list wins.
      for (Mapping sourceTargetMapping : sourceTargetMappings) {
        MappingSourceImpl mappingSourceImpl = sourceTargetMapping.getMappingSourceImpl();
        MappingSourceControl sourceControlImpl = mappingSourceImpl.getMappingControl();
        DeviceClassObjectSpiInternal sourceDCOSpiInternal = sourceControlImpl.getDCOSpiImpl();
        if (sourceDCOSpiInternal == dcoSpiInternal) {
          mappingTargetImpl = sourceTargetMapping.getMappingTargetImpl();
        }
      }
      return mappingTargetImpl;
    }
  }

  /**
   * The specified {@link DeviceClassObjectSpiInternal} has been removed.
   * The mapping of the mapping source and mapping target devices instances should be disposed
   * @param dcoSpiInternal the removed device class object SPI instance
   * @return the MappingSourceImpl and MappingTargetImpl instances of the removed device class object or null
   */
  @Override
  public Object[] deviceClassObjectSpiRemoved(DeviceClassObjectSpiInternal dcoSpiInternal) {
    // Reads and changes sourceTargetMappings without taking the lock. Callers are expected to hold
    // it.
    int size = sourceTargetMappings.size();
    if (size == 0) {
      return null;
    }

    Iterator<Mapping> iterator = sourceTargetMappings.iterator();
    while (iterator.hasNext()) {
      Mapping sourceTargetMapping = iterator.next();
      MappingSourceImpl mappingSourceImpl = sourceTargetMapping.getMappingSourceImpl();
      MappingSourceControl sourceControlImpl = mappingSourceImpl.getMappingControl();
      DeviceClassObjectSpiInternal sourceDCOSpiInternal = sourceControlImpl.getDCOSpiImpl();
      // Only the first mapping with this source is removed. The caller receives its source and
      // target to dispose.
      if (sourceDCOSpiInternal == dcoSpiInternal) {
        iterator.remove();
        return new Object[]{
          sourceTargetMapping.getMappingSourceImpl(),
          sourceTargetMapping.getMappingTargetImpl()
        };
      }
    }
    return null;
  }

  /**
   * Get the <code>MappingTargetImpl</code> instance of the specified <code>DeviceClassObjectSpiInternal</code>
   * target
   * @param dcoSpiInternal the <code>DeviceClassObjectSpiInternal</code> instance for which the
   * <code>MappingTargetImpl</code> instance should be returned
   * @return the <code>MappingTargetImpl</code> instance of the specified <code>DeviceClassObjectSpiInternal</code>
   * target
   */
  private MappingTargetImpl getDCMappingTargetImpl(DeviceClassObjectSpiInternal dcoSpiInternal, String deviceSpiUID,
      String adapterName) {
    synchronized (lock) {
      // If the Device Access is stopped, return null
      if (da.isClosed()) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping(
              "The Device Access is stopped. Mapping target for target device item with class name '" +
                  dcoSpiInternal.getDeviceClass() + "' from HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '"
                  + adapterName + "' will not be returned");
        }
        return null;
      }

      int size = sourceTargetMappings.size();
      if (size == 0) return null;

      Iterator iterator = sourceTargetMappings.iterator();
      while (iterator.hasNext()) {
        Mapping sourceTargetMapping = (Mapping) iterator.next();
        MappingTargetImpl mappingTargetImpl = sourceTargetMapping.getMappingTargetImpl();
        DeviceClassObjectSpiInternal targetDCOSpiInternal = mappingTargetImpl.getDeviceClassObjectSpiInternal();
        // Returns the first mapping whose target is this exact device item, compared by identity.
        if (targetDCOSpiInternal == dcoSpiInternal) {
          return mappingTargetImpl;
        }
      }
      return null;
    }
  }

  /**
   * Get the mapping provider for the specified mapping uid
   * @param mappingUID The mapping uid
   * @return The mapping provider for the mapping or null
   */
  public MappingProvider getMappingProvider(String mappingUID) {
    MappingProvider mappingProvider = null;
    synchronized (lock) {
      // If the Device Access is stopped, return null
      if (da.isClosed()) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("The Device Access is stopped. The mapping provider for mapping '" + mappingUID +
              "' will not be returned");
        }
        return null;
      }

      Iterator<Map.Entry<MappingProvider, List<String>>> iterator = providerMappings.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<MappingProvider, List<String>> entry = iterator.next();
        if (entry.getValue().contains(mappingUID)) {
          mappingProvider = entry.getKey();
          break;
        }
      }
      return mappingProvider;
    }
  }

  /**
   * Create the mapping target.
   * @param mappingProvider the mapping provider that should create the target
   * @param mappingSourceImpl the mapping source
   * @param targetClass the mapping target device class
   * @param deviceSpiUID the uid of the HomeDeviceSpi
   * @param adapterName the name of the protocol adapter which created the HomeDeviceSpi
   * @return the created mapping target
   */
  private MappingTargetImpl createMappingTarget(MappingProvider mappingProvider, MappingSourceImpl mappingSourceImpl,
      String targetClass, String deviceSpiUID, String adapterName) {

    MappingTarget mappingTarget;
    try {
      // Any throwable from the provider is logged and turned into a null result, so one faulty
      // provider does not stop the mappings of other items.
      mappingTarget = mappingProvider.create(mappingSourceImpl);
    } catch (Throwable t) {
      DASpiLog.errorMapping("Throwable ocurred when create mapping with for mapping '" +
          mappingSourceImpl.getMappingUID() + "' to be applied on HomeDeviceSpi '" +
          deviceSpiUID + "' from protocol adapter '" + adapterName + '\'', t);
      return null;
    }

    if (mappingTarget == null) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("There is no MappingTarget instance from the mapping provider for mapping '" +
              mappingSourceImpl.getMappingUID() + "' to be applied on HomeDeviceSpi '" +
              deviceSpiUID + "' from protocol adapter '" + adapterName + '\'');
      }
      return null;
    }

    DASpiLog.infoMapping("MappingTarget for mapping '" + mappingSourceImpl.getMappingUID() +
          "' has been created by the mapping provider and will be applied on HomeDeviceSpi '" +
          deviceSpiUID + "' from protocol adapter '" + adapterName + '\'');

    // Wraps the provider's target together with the device manager and the identity of the owning
    // device.
    return new MappingTargetImpl(mappingTarget, deviceManager, targetClass, deviceSpiUID, adapterName);
  }

  /**
   * Handles the mapping provider added method, init the mapping targets for the target device items for mappings
   * of the mapping provider.
   * @param newMappingProvider the added mapping provider
   * @param supportedMappingUIDs the supported by the mapping provider mapping uids
   */
  public void mappingProviderAdded(MappingProvider newMappingProvider, String[] supportedMappingUIDs) {
    List<String> addedMappingUIDs = trackProviderAndGetAddedMappings(newMappingProvider, supportedMappingUIDs);
    if (addedMappingUIDs == null) {
      return;
    }

    initTargetDeviceClassObjectsSpiImpl(addedMappingUIDs);
  }

  /**
   * Map the new mapping provider to the mappings it provides and inform the mapping manager for the new and the
   * updated mappings.
   * @param newMappingProvider the new mapping provider
   * @return the list of the mapping uids which should be used for initializing the target mapping device classes
   */
  private List<String> trackProviderAndGetAddedMappings(MappingProvider newMappingProvider, String[] supportedMappingUIDs){
    // The uids are gathered under the lock, then the provider is queried without the lock, then
    // the lock is taken again. Provider callbacks therefore never run while the lock is held.
    Set<String> tempMappingUIDs = new HashSet<String>(4, 1);
    synchronized (lock) {
      // If the Device Access is stopped, return null
      if (da.isClosed()) {
        return null;
      }

      if (supportedMappingUIDs != null) {
        for (int i = 0; i < supportedMappingUIDs.length; i++) {
          boolean hasMappingUID = false;
          Iterator<Map.Entry<MappingProvider, List<String>>> iterator = providerMappings.entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry<MappingProvider, List<String>> mappingProviderEntry = iterator.next();
            MappingProvider mappingProvider = mappingProviderEntry.getKey();
            List<String> providerMappingUIDs = mappingProviderEntry.getValue();
            if (providerMappingUIDs.contains(supportedMappingUIDs[i])) {
              // A result of 1 means the new provider ranks above the one that currently owns the
              // uid, so the uid is taken over. A uid owned only by higher-ranked providers is left
              // out of the set.
              if (providersTracker.compareProviderServiceReferences(newMappingProvider, mappingProvider) == 1) {
                hasMappingUID = true;
                tempMappingUIDs.add(supportedMappingUIDs[i]);
              }
            }
          }
          // A uid that no tracked provider owns yet is always taken by the new provider.
          if (!hasMappingUID) {
            tempMappingUIDs.add(supportedMappingUIDs[i]);
          }
        }
      }
      // else do not add new mapping UIDs
    }

    int index = 0;
    MappingInfo[] providerMappingInfos = new MappingInfo[tempMappingUIDs.size()];
    Iterator<String> iterator = tempMappingUIDs.iterator();
    while (iterator.hasNext()) {
      String mappingUID = iterator.next();
      MappingInfo mappingInfo = newMappingProvider.getMapping(mappingUID);
      // A single null MappingInfo rejects the whole provider, so none of its uids are registered
      // or taken over.
      if (mappingInfo == null) {
        DASpiLog.warningMapping("Mapping provider '" + newMappingProvider +
            "' returns null for mapping '" + mappingUID + "'. The mappings for the mapping provider will not be added");
        return null;
      }
      providerMappingInfos[index++] = mappingInfo;
      iterator.hasNext();
    }

    // The lock was released while the provider was queried, so the closed state and ownership are
    // checked again. Another provider may have claimed a uid in the meantime.
    synchronized (lock) {
      // If the Device Access is stopped, return null
      if (da.isClosed()) {
        return null;
      }

      if (tempMappingUIDs.isEmpty()) {
        // A provider with no winning uids is still recorded, with an empty list. This lets later
        // modify and remove events find it in providerMappings.
        providerMappings.put(newMappingProvider, CommonUtility.emptyList());
        return null;
      }

      Set<String> newMappingUIDs = new HashSet<String>(tempMappingUIDs.size(), 1);
      Set<String> updatedMappingUIDs = new HashSet<String>(tempMappingUIDs.size(), 1);
      Iterator<String> tempMappingUIDsIterator = tempMappingUIDs.iterator();
      while (tempMappingUIDsIterator.hasNext()) {
        String tempMappingUID = tempMappingUIDsIterator.next();
        boolean hasMappingUID = false;
        Iterator<Map.Entry<MappingProvider, List<String>>> iterator1 = providerMappings.entrySet().iterator();
        while (iterator1.hasNext()) {
          Map.Entry<MappingProvider, List<String>> mappingProviderEntry = iterator1.next();
          MappingProvider mappingProvider = mappingProviderEntry.getKey();
          List<String> providerMappingUIDs = mappingProviderEntry.getValue();
          if (providerMappingUIDs.contains(tempMappingUID)) {
            hasMappingUID = true;
            // The earlier provider loses only the uids that the new provider outranks. A uid stays
            // in updatedMappingUIDs so MappingManager receives it as an update, not as an
            // addition.
            if (providersTracker.compareProviderServiceReferences(newMappingProvider, mappingProvider) == 1) {
              providerMappingUIDs.remove(tempMappingUID);
              updatedMappingUIDs.add(tempMappingUID);
            }
          }
        }

        if (!hasMappingUID) {
          newMappingUIDs.add(tempMappingUID);
        }
      }

      List<String> mappingUIDs = new ArrayList<String>(newMappingUIDs.size() + updatedMappingUIDs.size());
      mappingUIDs.addAll(newMappingUIDs);
      mappingUIDs.addAll(updatedMappingUIDs);

      providerMappings.put(newMappingProvider, mappingUIDs);

      // Create the set of the added and the updated mapping infos
      Set<MappingInfoInternal> addedMappingInfoInternals = createMappingInfoInternalsSet(newMappingUIDs, providerMappingInfos);
      Set<MappingInfoInternal> updatedMappingInfoInternals = createMappingInfoInternalsSet(updatedMappingUIDs,
          providerMappingInfos);

      // Set the new and the updated mapping infos to MappingManager
      mappingManager.mappingsChanged(addedMappingInfoInternals, null, updatedMappingInfoInternals);

      return mappingUIDs;
    }
  }

  /**
   * Create and initialize the mapping target device class objects to existing HomeDeviceSpi instances
   * @param deviceSpiInternal the HomeDeviceSpi instance where the target should be added
   * @param targetDCOSpiInternal the target device class object for the mapping
   */
  private void initTargetDeviceClassObjectSpiImpl(HomeDeviceSpiInternal deviceSpiInternal,
                                 DeviceClassObjectSpiInternal targetDCOSpiInternal) {
    TargetDeviceClassSpiAddedElement targetAddedElement = null;

    MappingDCOSpiDataInternal mappingDCOSpiDataInternal = targetDCOSpiInternal.getMappingDCOSpiDataInternal();
    String sourceClass = mappingDCOSpiDataInternal.getSourceDeviceClassObjectSpiInternal().getDeviceClass();

    DeviceClassObjectSpiInternal sourceDCOSpiInternal;
    // Only the source lookup runs under the lock. Provider and device-manager calls below run
    // without it.
    synchronized (lock) {
      // If the Device Access is stopped, return
      if (da.isClosed()) {
        return;
      }

      ArrayList<DeviceClassObjectSpiInternal> deviceDCOSpiInternalList =
          (ArrayList<DeviceClassObjectSpiInternal>) deviceSpiInternal.getDCOSpiInternals();
      // A device with no item list cannot supply a source item, so no target is created.
      if (deviceDCOSpiInternalList == null) {
        return;
      }

      sourceDCOSpiInternal = spiMappingManagerInternal.getDeviceClassObjectSpiInternal(sourceClass,
          deviceDCOSpiInternalList);
    }

    String spiUID = deviceSpiInternal.getSpiUID();
    String adapterName = deviceSpiInternal.getAdapterName();
    String targetClass = targetDCOSpiInternal.getDeviceClass();
    if (sourceDCOSpiInternal == null) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("HomeDeviceSpi '" + spiUID + "' from protocol adapter '" + adapterName +
            "' has no device item with class name '" + sourceClass + "' Target device item with class name '" +
            targetClass + "' will not be initialized when mapping provider is added");
      }
      return;
    }

    String mappingUID = mappingDCOSpiDataInternal.getMappingUID();
    MappingInfoInternal mappingInfoInternal = mappingManager.getMappingInfo(mappingUID);
    if (mappingInfoInternal == null) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("Target device item with class name '" + targetClass + "' will not be created " +
            "for HomeDeviceSpi '" + spiUID + "' from protocol adapter '" + adapterName +
            "'. There is no mapping info for mapping uid '" + mappingUID + '\'');
      }
      return;
    }

    DeviceClassObjectSpiAddingData sourceDCOSpiData = spiMappingManagerInternal
        .createDeviceClassObjectSpiAddingData(adapterName, spiUID, sourceDCOSpiInternal);
    if (sourceDCOSpiData == null) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("There is no DeviceClassObjectSpi for source device item '" + sourceClass + "'. The device item mapping " +
            "for HomeDeviceSpi '" + spiUID + "' from protocol adapter '" + adapterName +
            "' will not be created");
      }
      return;
    }

    // The source item's metadata must match the mapping info's source requirements; otherwise no
    // target is created.
    if (!spiMappingManagerInternal.matchesSourceMappingInfo(deviceSpiInternal.getAdapterName(),
                               deviceSpiInternal.getSpiUID(), sourceDCOSpiData, mappingInfoInternal)) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("The ItemMetadata of the source device item with class name '" + sourceClass +
            "' does not match the required mapping source metadata. The device item mapping " +
            "for HomeDeviceSpi '" + spiUID + "' from protocol adapter '" + adapterName +
            "' will not be created");
      }
      return;
    }

    MappingProvider mappingProvider = getMappingProvider(mappingUID);
    if (mappingProvider == null) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("Target device item with class name '" + targetClass + "' will not be created " +
            "for HomeDeviceSpi '" + spiUID + "' from protocol adapter '" + adapterName +
            "'. There is no mapping provider for mapping uid '" + mappingUID + '\'');
      }
      return;
    }

    Map<String, String> mappingConfig = mappingDCOSpiDataInternal.getMappingConfig();
    // A fresh source control and source are built per target, each bound to this device's uid and
    // adapter.
    MappingSourceControl sourceMappingControl = new MappingSourceControl(secImpl, spiUID, adapterName);
    MappingSourceImpl mappingSourceImpl = new MappingSourceImpl(mappingUID, mappingConfig, sourceMappingControl,
        sourceClass, spiUID, adapterName);

    MappingTargetImpl mappingTargetImpl = createMappingTarget(mappingProvider, mappingSourceImpl, targetClass,
        spiUID, adapterName);
    if (mappingTargetImpl == null) {
      return;
    }

    targetAddedElement = new TargetDeviceClassSpiAddedElement(this, spiMappingManagerInternal, deviceManager,
        deviceSpiInternal, targetDCOSpiInternal, sourceDCOSpiInternal,
        mappingProvider, mappingTargetImpl, mappingSourceImpl);
    // Registers the new target item with the device manager, then initializes it. The element
    // later calls back into initAndCacheMapping to cache the pair.
    deviceManager.deviceClassObjectSpiAdded(null, targetAddedElement);
    DeviceManager.initializeAddedDeviceClassObject(targetAddedElement);
  }

  /**
   * For each mapping uid create the target mapping DeviceClassObjectSpi for the all matching HomeDeviceSpis
   * @param mappingUIDs the added mapping uids
   */
  private void initTargetDeviceClassObjectsSpiImpl(List<String> mappingUIDs) {
    Map<HomeDeviceSpiInternal, List<DeviceClassObjectSpiInternal>> invalidatedDCOSpiInternals =
        spiMappingManagerInternal.getInvalidatedTargetDCOSpiImpl(mappingUIDs);
    // A null map means there are no invalidated targets for these uids, so nothing needs to be
    // rebuilt.
    if (invalidatedDCOSpiInternals == null) {
      return;
    }

    Iterator<Map.Entry<HomeDeviceSpiInternal, List<DeviceClassObjectSpiInternal>>> iterator =
        invalidatedDCOSpiInternals.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<HomeDeviceSpiInternal, List<DeviceClassObjectSpiInternal>> entry = iterator.next();
      HomeDeviceSpiInternal deviceSpiInternal = entry.getKey();
      List<DeviceClassObjectSpiInternal> targetDCOSpiInternalList = entry.getValue();
      for (DeviceClassObjectSpiInternal targetDCOSpiInternal : targetDCOSpiInternalList) {
        initTargetDeviceClassObjectSpiImpl(deviceSpiInternal, targetDCOSpiInternal);
      }
    }
  }

  /**
   * Init the specified mapping and add it for caching into the local device mapping list
   * @param mappingProvider The MappingProvider instance
   * @param mappingSourceImpl the mapping source
   * @param mappingTargetImpl the mapping target
   * @param targetDCOSpiInternal The target DeviceClassObjectSpi instance
   * @param sourceDCOSpiInternal The source DeviceClassObjectSpi instance
   */
  public void initAndCacheMapping(MappingProvider mappingProvider, MappingSourceImpl mappingSourceImpl,
                 MappingTargetImpl mappingTargetImpl, DeviceClassObjectSpiInternal targetDCOSpiInternal,
                 DeviceClassObjectSpiInternal sourceDCOSpiInternal) {
    // Order matters: the source control binds to its device item and the target binds to its own
    // before the source is linked to the target. Only then is the pair made visible in
    // sourceTargetMappings.
    mappingSourceImpl.getMappingControl().init(sourceDCOSpiInternal);
    mappingTargetImpl.init(targetDCOSpiInternal);
    mappingSourceImpl.init(mappingTargetImpl);

    Mapping sourceTargetMapping = new Mapping(mappingTargetImpl, mappingSourceImpl, mappingProvider);
    // Adds the mapping without taking the lock. Callers are expected to hold it or to serialize
    // these calls.
    sourceTargetMappings.add(sourceTargetMapping);
  }

  /**
   * Handles the mapping provider modified method, update supported mapping uids and update the target
   * device class objects SpiImpls.
   * @param updatedMappingProvider the modified mapping provider
   * @param supportedMappingUIDs the supported mapping uids
   */
  public void mappingsProviderChanged(MappingProvider updatedMappingProvider, String[] supportedMappingUIDs) {
    ArrayListPool listPool = da.getPoolManager().getArrayListPool();

    ArrayList<String> addedMappingUIDs = null;
    ArrayList<Mapping> removedSourceTargetMappings = null;
    synchronized (lock) {
      // If the Device Access is stopped, return
      if (da.isClosed()) {
        return;
      }

      List<String> existingMappingUIDs = providerMappings.get(updatedMappingProvider);
      // A missing entry and an empty list both count as 0 existing uids, so the branches below
      // treat them the same way.
      final int existingMappingsSize = (existingMappingUIDs == null) ? 0 :
          ((existingMappingUIDs.isEmpty()) ? 0 : existingMappingUIDs.size());
      final int supportedMappingsSize = (supportedMappingUIDs == null) ? 0 : supportedMappingUIDs.length;

      // Only the size is compared. An equal count returns at once, even when the uids themselves
      // differ.
      if (existingMappingsSize == supportedMappingsSize) {
        return;
      } else if (supportedMappingsSize > existingMappingsSize) {
        addedMappingUIDs = new ArrayList<String>(supportedMappingsSize);
        if (existingMappingsSize ==  0) {
          for (int i = 0; i < supportedMappingsSize; i++) {
            addedMappingUIDs.add(supportedMappingUIDs[i]);
          }
        } else {
          for (int i = 0; i < supportedMappingsSize; i++) {
            if (!existingMappingUIDs.contains(supportedMappingUIDs[i])) {
              addedMappingUIDs.add(supportedMappingUIDs[i]);
            }
          }
        }

        int addedMappingsSize = addedMappingUIDs.size();
        MappingInfo[] providerMappingInfos = new MappingInfo[addedMappingsSize];
        for (int i = 0; i < addedMappingsSize; i++) {
          providerMappingInfos[i] = updatedMappingProvider.getMapping(addedMappingUIDs.get(i));
        }

        if (existingMappingsSize ==  0) {
          providerMappings.put(updatedMappingProvider, addedMappingUIDs);
        } else {
          existingMappingUIDs.addAll(addedMappingUIDs);
          providerMappings.put(updatedMappingProvider, existingMappingUIDs);
        }

        HashSet<String> addMappingUIDsSet = new HashSet<String>(addedMappingUIDs);
        Set<MappingInfoInternal> addedMappingInfoInternals = createMappingInfoInternalsSet(addMappingUIDsSet,
            providerMappingInfos);
        mappingManager.mappingsChanged(addedMappingInfoInternals, null, null);
      } else {
        ArrayList<String> removedMappingUIDs;
        // A provider that now supports no uids loses its entry entirely. The existing list is
        // copied first, because the entry is removed on the next line.
        if (supportedMappingsSize == 0) {
          removedMappingUIDs = listPool.getList(2, false);
          removedMappingUIDs.addAll(existingMappingUIDs);
          providerMappings.remove(updatedMappingProvider);
        } else {
          // Collects the existing uids that are absent from the new supported array. For example,
          // existing [a, b, c] with supported [a] removes b and c.
          removedMappingUIDs = listPool.getList(supportedMappingsSize, true);
          for (int i = 0; i < existingMappingsSize; i++) {
            String existingMappingUID = existingMappingUIDs.get(i);
            boolean hasMappingUID = false;
            for (int j = 0; j < supportedMappingsSize; j++) {
              if (existingMappingUID.equals(supportedMappingUIDs[j])) {
                hasMappingUID = true;
                break;
              }
            }

            if (!hasMappingUID) {
              removedMappingUIDs.add(existingMappingUID);
            }
          }

          existingMappingUIDs.removeAll(removedMappingUIDs);

          providerMappings.put(updatedMappingProvider, existingMappingUIDs);
        }
        ArrayList<DeviceClassObjectSpiInternal> removedDCOSpisInternal = listPool.getList(sourceTargetMappings.size(), true);
        Iterator<Mapping> iterator = sourceTargetMappings.iterator();
        while (iterator.hasNext()) {
          Mapping sourceTargetMapping = iterator.next();
          // Only mappings created by this provider and carrying a removed uid are detached. Their
          // targets are disposed after the lock is released.
          if (sourceTargetMapping.getMappingProvider() == updatedMappingProvider) {
            MappingTargetImpl mappingTargetImpl = sourceTargetMapping.getMappingTargetImpl();
            String mappingUID = sourceTargetMapping.getMappingSourceImpl().getMappingUID();
            if (removedMappingUIDs.contains(mappingUID)) {
              DeviceClassObjectSpiInternal dcoSpiInternal = mappingTargetImpl.getDeviceClassObjectSpiInternal();
              removedDCOSpisInternal.add(dcoSpiInternal);
              if (removedSourceTargetMappings == null) {
                removedSourceTargetMappings = listPool.getList(sourceTargetMappings.size(), false);
              }
              removedSourceTargetMappings.add(sourceTargetMapping);
              iterator.remove();
            }
          }
        }

        // The removed target device items are unregistered while still under the lock, so lookups
        // never see a target whose mapping is gone.
        spiMappingManagerInternal.removeDCOSpisInternal(removedDCOSpisInternal);
        removedDCOSpisInternal.clear();
        listPool.release(removedDCOSpisInternal);

        HashSet<String> removeMappingsUIDsSet = new HashSet<String>(removedMappingUIDs);
        mappingManager.mappingsChanged(null, removeMappingsUIDsSet, null);
        removedMappingUIDs.clear();
        listPool.release(removedMappingUIDs);
      }
    }

    // Target creation and disposal run outside the lock, because they call into providers and the
    // device manager.
    if (addedMappingUIDs != null) {
      initTargetDeviceClassObjectsSpiImpl(addedMappingUIDs);
    } else if (removedSourceTargetMappings != null) {
      for (Mapping mapping : removedSourceTargetMappings) {
        DASpiMappingManager.dispose(mapping);
      }

      removedSourceTargetMappings.clear();
      listPool.release(removedSourceTargetMappings);
    }
  }

  /**
   * Create a set of <code>MappingInfoInternal</code> instances for given set and array of uids
   * @param mappingUIDs the set of uids for which the <code>MappingInfoInternal</code> instances should be created
   * @param providerMappingInfos the array of <code>MappingInfo</code> instances where the uids from the set should be
   * searched
   * @return the set of <code>MappingInfoInternal</code> instances or null if the set of uids is empty
   */
  private static HashSet<MappingInfoInternal> createMappingInfoInternalsSet(
      Set<String> mappingUIDs, MappingInfo[] providerMappingInfos) {
    // Returns null for an empty set. mappingsChanged accepts null for any of its three sets.
    if (mappingUIDs.isEmpty()) {
      return null;
    }

    HashSet<MappingInfoInternal> mappingInfoInternals = new HashSet<MappingInfoInternal>();

    Iterator<String> uidsIterator = mappingUIDs.iterator();
    while (uidsIterator.hasNext()) {
      String mappingInfoInternalUID = uidsIterator.next();
      // Uids with no matching info in the array are silently skipped.
      for (int i = 0; i < providerMappingInfos.length; i++) {
        if (providerMappingInfos[i] != null && mappingInfoInternalUID.equals(providerMappingInfos[i].getUID())) {
          MappingSourceInfoInternal mappingSourceInfoInternal =
              createMappingSourceInfoInternal(providerMappingInfos[i].getMappingSourceInfo());
          MappingTargetInfoInternal mappingTargetInfoInternal =
              createMappingTargetInfoInternal(providerMappingInfos[i].getMappingTargetInfo());
          mappingInfoInternals.add(new MappingInfoInternal(providerMappingInfos[i].getUID(),
              mappingSourceInfoInternal, mappingTargetInfoInternal));
          break;
        }
      }
    }

    return mappingInfoInternals;
  }

  /**
   * Create a <code>MappingSourceInfoInternal</code> instance for the given <code>MappingSourceInfo</code>
   * @param mappingSourceInfo the <code>MappingSourceInfo</code> instance for which the <code>MappingSourceInfoInternal
   * </code> instance should be created
   * @return the created <code>MappingSourceInfoInternal</code> instance
   */
  private static MappingSourceInfoInternal createMappingSourceInfoInternal(MappingSourceInfo mappingSourceInfo) {
    return new MappingSourceInfoInternal(mappingSourceInfo.getClassName(),
        mappingSourceInfo.getName(),
        mappingSourceInfo.getTags(),
        mappingSourceInfo.getAttributes());
  }

  /**
   * Create a <code>MappingTargetInfoInternal</code> instance for the given <code>MappingTargetInfo</code>
   * @param mappingTargetInfo the <code>MappingTargetInfo</code> instance for which the <code>MappingTargetInfoInternal
   * </code> instance should be created
   * @return the created <code>MappingTargetInfoInternal</code> instance
   */
  private static MappingTargetInfoInternal createMappingTargetInfoInternal(MappingTargetInfo mappingTargetInfo) {
    return new MappingTargetInfoInternal(mappingTargetInfo.getClassName(),
        mappingTargetInfo.getTags());
  }

  /**
   * Handles the mapping provider removed method.
   * @param mappingProvider the removed mapping provider
   */
  public void mappingProviderRemoved(MappingProvider mappingProvider) {
    if (DASpiLog.getDebugMapping()) {
      DASpiLog.debugMapping("Remove mappings for mapping providers '" + mappingProvider + '\'');
    }

    final ArrayListPool listPool = da.getPoolManager().getArrayListPool();
    ArrayList<Mapping> removedSourceTargetMappings = listPool.getList(16, false);
    ArrayList<DeviceClassObjectSpiInternal> removedDCOSpisInternal = listPool.getList(16, false);

    synchronized (lock) {
      // The provider's entry is removed first. Every mapping created by it is then detached,
      // whatever its uid.
      List<String> providerMappingsUIDs = providerMappings.remove(mappingProvider);
      HashSet<String> removedProviderMappingUIDs = (providerMappingsUIDs == null) ? new HashSet<String>() :
          new HashSet<String>(providerMappingsUIDs);

      Iterator<Mapping> iterator = sourceTargetMappings.iterator();
      while (iterator.hasNext()) {
        Mapping sourceTargetMapping = iterator.next();
        if (sourceTargetMapping.getMappingProvider() == mappingProvider) {
          MappingTargetImpl mappingTargetImpl = sourceTargetMapping.getMappingTargetImpl();
          removedDCOSpisInternal.add(mappingTargetImpl.getDeviceClassObjectSpiInternal());
          removedSourceTargetMappings.add(sourceTargetMapping);
          iterator.remove();
        }
      }

      // MappingManager is told about the removed uids and the targets are dropped while still
      // under the lock. The disposal calls run afterwards without it.
      mappingManager.mappingsChanged(null, removedProviderMappingUIDs, null);
      spiMappingManagerInternal.removeDCOSpisInternal(removedDCOSpisInternal);
    }

    // Disposal happens outside the lock. The pooled lists are cleared before release so that no
    // references stay in the pool.
    disposeDeviceClassMappingsInternal(removedSourceTargetMappings);

    removedSourceTargetMappings.clear();
    removedDCOSpisInternal.clear();
    listPool.release(removedSourceTargetMappings);
    listPool.release(removedDCOSpisInternal);
  }

  /**
   * Dispose the specified device class mappings instances data.
   * @param deviceClassMappings the device class mappings to be disposed
   */
  private static void disposeDeviceClassMappingsInternal(List<Mapping> deviceClassMappings) {
    Iterator<Mapping> deviceClassMappingsIterator = deviceClassMappings.iterator();
    while (deviceClassMappingsIterator.hasNext()) {
      Mapping deviceClassMapping = deviceClassMappingsIterator.next();
      DASpiMappingManager.dispose(deviceClassMapping);
    }
  }

  /**
   * Dispose the invalid mapping create data of the OperationAddSpi.
   * @param operationAddSpi the OperationAddSpi whose invalid mapping create data should be disposed
   */
  @Override
  public void disposeInvalidMappingCreateSpi(OperationAddSpi operationAddSpi) {
    MappingCreateDataInternal[] invalidMappingCreateDataInternal = operationAddSpi.getInvalidMappingCreateDataInternal();
    if (invalidMappingCreateDataInternal == null) {
      return;
    }

    dispose(invalidMappingCreateDataInternal);
  }

  /**
   * The specified HomeDeviceSpi instance managed by Device Access has been removed, its DeviceClassObjectSpis
   * are also removed. The method is used for removing mappings of DeviceClassObjectSpis added for this HomeDeviceSpi.
   * @param deviceSpiInternal the HomeDeviceSpi instance removed from Device Access
   */
  @Override
  public void homeDeviceRemoved(HomeDeviceSpiInternal deviceSpiInternal) {
    // Removal is handled exactly like invalidation.
    homeDeviceSpiInvalidated(deviceSpiInternal);
  }

  /**
   * The DeviceClassObjectSpiImpls are available. For all specified source target mapping mappings init the
   * target DeviceClassObjectSpi
   * @param deviceMappingDCOsList the target device class objects mapped to their HomeDeviceSpi instances
   */
  @Override
  public void deviceClassObjectSpiImplsAvailable(
      Map<HomeDeviceSpiInternal, ArrayList<DeviceClassObjectSpiInternal>> deviceMappingDCOsList) {
    Iterator<Map.Entry<HomeDeviceSpiInternal, ArrayList<DeviceClassObjectSpiInternal>>> iterator =
        deviceMappingDCOsList.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<HomeDeviceSpiInternal, ArrayList<DeviceClassObjectSpiInternal>> entry = iterator.next();
      HomeDeviceSpiInternal deviceSpiInternal = entry.getKey();
      ArrayList<DeviceClassObjectSpiInternal> mappingDCOsList = entry.getValue();
      // Each target item is rebuilt with the same path used when a provider is added.
      for(DeviceClassObjectSpiInternal targetDCOSpiInternal : mappingDCOsList) {
        initTargetDeviceClassObjectSpiImpl(deviceSpiInternal, targetDCOSpiInternal);
      }
    }
  }

  /**
   * Get the MappingManager instance
   * @return the MappingManager instance
   */
  public MappingManager getMappingManager() {
    return mappingManager;
  }

  /**
   * A new MappingConfigurator service has been added
   * @param adapterName the name of the protocol adapter for which the MappingConfigurator has been added
   * @param mappingConfigurator the MappingConfigurator instance
   */
  public void mappingConfiguratorAdded(String adapterName, MappingConfigurator mappingConfigurator) {
    synchronized (lock) {
      // If the Device Access is stopped, return
      if (da.isClosed()) {
        return;
      }

      // Only the first configurator per adapter is kept. A second one is logged and ignored, even
      // after the first is removed only if that removal happens later.
      if (mappingConfigurators.containsKey(adapterName)) {
        DASpiLog.errorMapping("There is already a MappingConfigurator service for protocol adapter '" +
            adapterName + '\'', null);
        return;
      }

      List<MappingConfig> mappingConfigsList = mappingConfigurator.getConfigurations();
      // A configurator with no configurations is not recorded, so a later configurator for the
      // same adapter can still register.
      if (mappingConfigsList == null || mappingConfigsList.isEmpty()) {
        return;
      }

      mappingConfigurators.put(adapterName, mappingConfigurator);
      mappingConfigs.put(adapterName, mappingConfigsList);
    }
  }

  /**
   * A MappingConfigurator service has been removed
   * @param adapterName the name of the protocol adapter for which the MappingConfigurator has been removed
   */
  public void mappingConfiguratorRemoved(String adapterName) {
    synchronized (lock) {
      // Removes by adapter name, whatever configurator instance was registered.
      mappingConfigurators.remove(adapterName);
      mappingConfigs.remove(adapterName);
    }
  }

  /**
   * Returns the mapping configurations matching the specified HomeDeviceSpi. If there are no mapping configurations
   * for the protocol adapter which has created the HomeDeviceSpi or the Device Access is stopped, null is returned
   * @param adapterName the name of the protocol adapter which has created the HomeDeviceSpi
   * @param spiUID the UID of the HomeDeviceSpi
   * @return the matching mapping configurations for the specified HomeDeviceSpi instance or null
   */
  private List<MappingConfig> getMappingConfigs(String adapterName, String spiUID,
                             OperationAddSpi operationAddSpi) {
    if (DASpiLog.getDebugMapping()) {
      DASpiLog.debugMapping("Get mapping configuration for HomeDeviceSpi '" + spiUID +
          "' of protocol adapter '" + adapterName + '\'');
    }

    synchronized (lock) {
      // If the Device Access is stopped, return null
      if (da.isClosed()) {
        return null;
      }

      // Matching happens under the lock, so the configuration list cannot be replaced by a
      // configurator change during the match.
      List<MappingConfig> mappingConfigs = getMappingConfigs(adapterName);
      return (mappingConfigs == null) ? null :
          MappingConfigMatcher.getMatchedConfiguration(mappingConfigs, operationAddSpi);
    }
  }

  /**
   * Returns the mapping configurations for the specified protocol adapter. If there are no mapping configurations
   * for the protocol adapter, null is returned
   * @param adapterName the name of the protocol adapter
   * @return the mapping configurations for the specified protocol adapter or null
   */
  private List<MappingConfig> getMappingConfigs(String adapterName) {
    // Has no lock of its own. The overload above calls it under the lock, while
    // getItemDescriptorCreateData calls it without one.
    List<MappingConfig> mappingConfigs = this.mappingConfigs.get(adapterName);
    if (mappingConfigs == null || mappingConfigs.isEmpty()) {
      if (DASpiLog.getDebugMapping()) {
        DASpiLog.debugMapping("There are no mapping configurations for protocol adapter '" +
            adapterName + '\'');
        }
      return null;
    }
    return mappingConfigs;
  }

  /**
   * Prepare the mapping create data for the HomeDeviceSpi which is registering from a protocol adapter.
   * @param adapterName the name of the protocol adapter from which the HomeDeviceSpi is registering
   * @param spiUID the uid of the registering HomeDeviceSpi
   * @param operationAddSpi add operation
   * @return the list of the MappingCreateSpi prepared for the specified HomeDeviceSpi or null if no mapping
   * could be created
   */
  @Override
  public ArrayList<MappingCreateDataInternal> prepareMappingCreateData(String adapterName,
             String spiUID, OperationAddSpi operationAddSpi, List<String> existingMappingUIDs,
             Map<String, DeviceItemDescriptorCreateData> itemDescriptorData) {
    if (DASpiLog.getDebugMapping()) {
      DASpiLog.debugMapping("Prepare MappingCreateSpi objects for mappings creation for HomeDeviceSpi '" +
          spiUID + "' from protocol adapter '" + adapterName + '\'');
    }

    // The mapping uids of the mapping configurations matching the HomeDeviceSpi which should be registered
    ArrayList<String> allMappingUIDs = new ArrayList<String>(8);

    // The configuration properties of the mapping configurations matching the HomeDeviceSpi which should be registered
    ArrayList<Map<String, String>> allMappingConfigProperties = new ArrayList<Map<String, String>>(8);

    {
      List<MappingConfig> mappingConfigs = getMappingConfigs(adapterName, spiUID, operationAddSpi);
      if (mappingConfigs == null || mappingConfigs.isEmpty()) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("There are no device item mapping configurations for HomeDeviceSpi '" + spiUID +
              "' and for protocol adapter '" + adapterName + '\'');
        }
      } else {
        int mappingConfigsSize = mappingConfigs.size();
        List<MappingConfigData> mappingsData = new ArrayList<MappingConfigData>(mappingConfigs.size() * 4);
        for (int i = 0; i < mappingConfigsSize; i++) {
          Set<MappingConfigData> mappingConfigDataSet = mappingConfigs.get(i).getData();
          mappingsData.addAll(mappingConfigDataSet);
        }

        int mappingsDataSize = mappingsData.size();
        allMappingUIDs.ensureCapacity(mappingsDataSize);
        allMappingConfigProperties.ensureCapacity(mappingsDataSize);

        if (existingMappingUIDs == null) {
          for (MappingConfigData mappingConfigData : mappingsData) {
            String mappingUID = mappingConfigData.getMappingUID();
            Map<String, String> configProperties = mappingConfigData.getMappingConfiguration();
            allMappingUIDs.add(mappingUID);
            allMappingConfigProperties.add(configProperties);
          }
        } else {
          for (MappingConfigData mappingConfigData : mappingsData) {
            String mappingUID = mappingConfigData.getMappingUID();
            Map<String, String> configProperties = mappingConfigData.getMappingConfiguration();
            if (existingMappingUIDs.contains(mappingUID)) {
              // Configurations for uids the device already had go to the front, so they are tried
              // first. The config properties list is shifted in the same way to stay parallel.
              allMappingUIDs.add(0, mappingUID);
              allMappingConfigProperties.add(0, configProperties);
            } else {
              allMappingUIDs.add(mappingUID);
              allMappingConfigProperties.add(configProperties);
            }
          }
        }
      }
    }

    int size = allMappingUIDs.size();
    int capacity = size + ((itemDescriptorData == null) ? 0 : itemDescriptorData.size());

    ArrayList<MappingCreateDataInternal> mappingCreateSpiList = new ArrayList<MappingCreateDataInternal>(capacity);
    ArrayList<String> mappingUIDs = new ArrayList<String>(capacity);
    ArrayList<Map<String, String>> configsProperties = new ArrayList<Map<String, String>>(capacity);
    ArrayList<MappingInfoInternal> mappingInfosInternal = new ArrayList<MappingInfoInternal>(capacity);
    ArrayList<String> targetClassNames = new ArrayList<String>(capacity);

    DeviceClassObjectSpiAddingData[] dcoSpiData = operationAddSpi.getDCOSpiData();

    for (int d = 0; d < dcoSpiData.length; d++) {
      String sourceClassName = dcoSpiData[d].getDeviceClass();
      if (itemDescriptorData != null) {
        DeviceItemDescriptorCreateData itemDescriptorCreateData = itemDescriptorData.get(sourceClassName);
        if (itemDescriptorCreateData instanceof DeviceItemDescriptorCreateDataMapping) {
          DeviceItemDescriptorCreateDataMapping itemDescriptorMapping =
              (DeviceItemDescriptorCreateDataMapping)itemDescriptorCreateData;
          int index = indexOfMatchingMappingInfoInternal(itemDescriptorMapping, dcoSpiData[d], adapterName, spiUID);
          // When the item descriptor holds a matching mapping info, it decides the mapping for
          // this source item, and the configuration search below is skipped even if a conflict
          // drops it.
          if (index != -1) {
            MappingInfoInternal mappingInfoInternal = itemDescriptorMapping.getMappingInfoInternals().get(index);
            String mappingUID = mappingInfoInternal.getUID();
            boolean hasNoConflict = true;
            // A uid or target class is used at most once per device. The first source item that
            // claims it keeps it.
            if (mappingUIDs.contains(mappingUID)) {
              if (DASpiLog.getDebugMapping()) {
                DASpiLog.debugMapping("There is already mapping info with uid '" +
                    mappingUID + "' for applying device item mapping on HomeDeviceSpi '" + spiUID +
                    "' for protocol adapter '" + adapterName + '\'');
              }
              hasNoConflict = false;
            }

            String targetClassName = mappingInfoInternal.getMappingTargetInfoInternal().getClassName();
            if (hasNoConflict && targetClassNames.contains(targetClassName)) {
              if (DASpiLog.getDebugMapping()) {
                DASpiLog.debugMapping("There is already device item mapping for target class '" +
                    targetClassName + "' for applying device item mapping on " +
                    "HomeDeviceSpi '" + spiUID + "' for protocol adapter '" + adapterName + '\'');
              }
              hasNoConflict = false;
            }

            if(hasNoConflict) {
              targetClassNames.add(targetClassName);
              mappingUIDs.add(mappingUID);
              Map<String, String> configProperties =
                  itemDescriptorMapping.getMappingConfigData().get(index).getMappingConfiguration();
              configsProperties.add(configProperties);
              mappingInfosInternal.add(mappingInfoInternal);
            }

            // do not continue searching of matching mapping info
            continue;
          }
          // else continue with existing algorithm
        }
      }
      // Candidates are tried in configuration order. The first uid whose source class matches,
      // whose target class is free and whose metadata matches is taken, and the loop stops for
      // this source item.
      for (int i = 0; i < size; i++) {
        String mappingUID = allMappingUIDs.get(i);
        // Skips a uid already chosen by an earlier source item, so one mapping uid never yields
        // two targets on the same device.
        if (!mappingUIDs.contains(mappingUID)) {
          MappingInfoInternal mappingInfoInternal = mappingManager.getMappingInfo(mappingUID);
          if (mappingInfoInternal == null) {
            if (DASpiLog.getDebugMapping()) {
              DASpiLog.debugMapping("There is no mapping info with uid '" +
                  mappingUID + "' for applying device item mapping on HomeDeviceSpi '" + spiUID +
                  "' for protocol adapter '" + adapterName + '\'');
            }
            continue;
          }

          if (!sourceClassName.equals(mappingInfoInternal.getMappingSourceInfoInternal().getClassName())) {
            continue;
          }

          String targetClassName = mappingInfoInternal.getMappingTargetInfoInternal().getClassName();
          if (targetClassNames.contains(targetClassName)) {
            if (DASpiLog.getDebugMapping()) {
              DASpiLog.debugMapping("There is already device item mapping for target class '" +
                  targetClassName + "' for applying device item mapping on " +
                  "HomeDeviceSpi '" + spiUID + "' for protocol adapter '" + adapterName + '\'');
            }
            continue;
          }

          if (spiMappingManagerInternal.matchesSourceMappingInfo(adapterName, spiUID, dcoSpiData[d],
                                         mappingInfoInternal)) {
            targetClassNames.add(targetClassName);
            mappingUIDs.add(mappingUID);
            Map<String, String> configProperties = allMappingConfigProperties.get(i);
            configsProperties.add(configProperties);
            mappingInfosInternal.add(mappingInfoInternal);
            // do not continue searching of matching mapping info
            break;
          } else if (DASpiLog.getDebugMapping()) {
            DASpiLog.debugMapping("The ItemMetadata of the source device item with class name '" +
                sourceClassName + "' does not match the required mapping source metadata. " +
                "The device item mapping for HomeDeviceSpi '" + spiUID + "' for protocol adapter '" + adapterName +
                "' will not be created");
          }
        }
      }
    }

    // The four lists targetClassNames, mappingUIDs, configsProperties and mappingInfosInternal are
    // parallel; index i refers to the same mapping in each.
    size = mappingUIDs.size();
    for (int i = 0; i < size; i++) {
      String mappingUID = mappingUIDs.get(i);

      MappingProvider mappingProvider = getMappingProvider(mappingUID);
      if (mappingProvider == null) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("There is no mapping provider for mapping info uid '" + mappingUID +
              "'. The device item mapping for HomeDeviceSpi '" + spiUID + "' for protocol adapter '" + adapterName +
              "' will not be created");
        }
        continue;
      }


      MappingInfoInternal mappingInfoInternal = mappingInfosInternal.get(i);
      MappingTargetInfoInternal mappingTargetInfoInternal = mappingInfoInternal.getMappingTargetInfoInternal();
      String sourceClassName = mappingInfoInternal.getMappingSourceInfoInternal().getClassName();
      String targetClassName = mappingTargetInfoInternal.getClassName();

      Map<String, String> configProperties = configsProperties.get(i);
      MappingSourceControl mappingSourceControl = new MappingSourceControl(secImpl, spiUID, adapterName);
      MappingSourceImpl mappingSourceImpl = new MappingSourceImpl(mappingUID, configProperties, mappingSourceControl,
          sourceClassName, spiUID, adapterName);
      MappingTargetImpl mappingTargetImpl = createMappingTarget(mappingProvider, mappingSourceImpl,
          targetClassName, spiUID, adapterName);
      // A null target means the provider failed or returned nothing, so that mapping is silently
      // left out of the result.
      if (mappingTargetImpl != null) {
        Set<String> tags = mappingTargetInfoInternal.getTags();

        MappingCreateSpi mappingCreateSpi = new MappingCreateSpi(mappingSourceImpl, mappingTargetImpl,
            new MappingProviderImpl(mappingProvider), sourceClassName, targetClassName, tags);
        mappingCreateSpiList.add(mappingCreateSpi);
      }
    }

    // Returns null rather than an empty list when no mapping could be created.
    if (mappingCreateSpiList.isEmpty()) {
      return null;
    }

    return mappingCreateSpiList;
  }

  /**
   * Get device item mappings with matchable device properties for the specified device class
   * @param adapterName the name of the HomeDeviceSpi adapter
   * @param targetClassName the name of the device class for which the source-target mappings should be searched
   * @param targetClass the class for which the source-target mappings should be searched
   * @param targetTags the properties for which the class should be searched
   * @return the matchable source-target mappings list for the specified case or null if there are no such mappings
   * @throws ClassNotFoundException if the source class cannot be loaded
   */
  @Override
  public DeviceItemDescriptorCreateData getItemDescriptorCreateData(DeviceClassLoader loader, String adapterName,
      String targetClassName, Class<?> targetClass, Set<String> targetTags) throws ClassNotFoundException {
    List<MappingConfig> mappingConfigs = getMappingConfigs(adapterName);
    if (mappingConfigs == null) {
      return null;
    }

    int size = mappingConfigs.size();

    ArrayList<MappingConfigData> mappingConfigDataList = new ArrayList<MappingConfigData>(4);
    ArrayList<MappingInfoInternal> mappingInfoInternals = new ArrayList<MappingInfoInternal>(4);

    for (int i = 0; i < size; i++) {
      Set<MappingConfigData> mappingConfigDataSet = mappingConfigs.get(i).getData();
      for (MappingConfigData mappingConfigData : mappingConfigDataSet) {
        MappingInfoInternal mappingInfoInternal =
            mappingManager.getMappingInfoInternal(mappingConfigData.getMappingUID());
        if (mappingInfoInternal == null) {
          continue;
        }

        MappingTargetInfoInternal mappingTargetInfoInternal = mappingInfoInternal.getMappingTargetInfoInternal();
        if (!mappingTargetInfoInternal.getClassName().equals(targetClassName)) {
          continue;
        }

        int infoTagSize = matchTargetTags(mappingTargetInfoInternal, targetTags);
        if (infoTagSize == -1) {
          // The mapping info tags contain a tag which is not among the target tags.
          continue;
        }

        // Inserts keep both parallel lists ordered by descending tag count. For example, tag
        // counts 3, 1, 0 plus a new entry with 2 tags gives index 1, so the result is 3, 2, 1, 0.
        int index = getSortIndex(mappingInfoInternals, infoTagSize);
        // Both lists get the same index so that position i in each always describes the same
        // mapping. Later lookups by index depend on this pairing.
        mappingConfigDataList.add(index, mappingConfigData);
        mappingInfoInternals.add(index, mappingInfoInternal);
      }
    }

    size = mappingInfoInternals.size();
    if (size == 0) {
      return null;
    }

    // The first entry has the most target tags after the sorted inserts, so its source class wins.
    // Entries with any other source class are dropped below, because one descriptor carries a
    // single source class.
    MappingSourceInfoInternal mappingSourceInfoInternal = mappingInfoInternals.get(0).getMappingSourceInfoInternal();
    String sourceClassName = mappingSourceInfoInternal.getClassName();
    Class<?> sourceClass = loader.loadClass(sourceClassName);

    // Walks backwards from the end down to index 1 so that removing an element never shifts an
    // index still to be visited. Index 0 is kept because it defines the chosen source class.
    for (int i = size; i-- > 1;) {
      if (!sourceClassName.equals(mappingInfoInternals.get(i).getMappingSourceInfoInternal().getClassName())) {
        mappingInfoInternals.remove(i);
        mappingConfigDataList.remove(i);
      }
    }

    ClassArrayPool classArrayPool = da.getPoolManager().getClassArrayPool();
    DeviceItemDescriptorCreateData deviceItemDescriptorCreateDataMapping =
        new DeviceItemDescriptorCreateDataMapping(classArrayPool, sourceClassName, sourceClass, targetClass,
            mappingConfigDataList, mappingInfoInternals);
    return deviceItemDescriptorCreateDataMapping;
  }

  /**
   * Find out whether the tags of the target item descriptor match the tags of the specified MappingTargetInfoInternal.
   * @param mappingTargetInfoInternal
   * @param targetTags
   * @return the number of the mapping info tags or -1 if the tags does not match
   */
  private static int matchTargetTags(MappingTargetInfoInternal mappingTargetInfoInternal, Set<String> targetTags) {
    Set<String> infoTags = mappingTargetInfoInternal.getTags();
    // a mapping info without tags matches any target
    int size = infoTags.size();
    // An empty tag set returns 0 rather than -1, so a mapping info without tags still matches and
    // sorts after every tagged match.
    if (size == 0) {
      return 0;
    }

    for (String tag : infoTags) {
      if (!targetTags.contains(tag)) {
        return -1;
      }
    }

    // Returns the tag count, used as the sort key. For example, info tags {a, b} against target
    // tags {a, b, c} gives 2; info tags {a, d} gives -1.
    return size;
  }

  /**
   * Get the index for the specified tag info list index. The index points to element in ensuring descending order
   * of the tag set size
   * @param infos the MappingInfoInternal instances
   * @param addingInfoTagSize the number of the info tags
   * @return the index in specific for the index order based on descending order of the tag set size
   */
  private static int getSortIndex(ArrayList<MappingInfoInternal> infos, int addingInfoTagSize) {
    int size = infos.size();
    for (int i = 0; i < size; i++) {
      Set<String> infoTags = infos.get(i).getMappingTargetInfoInternal().getTags();
      // The comparison is strict, so an entry with the same tag count goes after the existing
      // ones. Among equal counts, entries keep the order in which the configurations were read.
      if (addingInfoTagSize > infoTags.size()) {
        return i;
      }
    }

    return size;
  }

  /**
   * Find whether the specified DeviceClassObjectSpiInternal matches the information in
   * DeviceItemDescriptorCreateDataMapping
   * @param itemDescriptorMapping the DeviceItemDescriptorCreateData with DeviceClassMapping information
   * @param sourceDCOSpiData the existing DeviceClassObjectSpiData instance
   * @param adapterName the name of the adapter
   * @param deviceSpiUID the uid of the deviceSpi
   * @return the index of the first matching mapping info in itemDescriptorMapping or -1 if none matches
   */
  private int indexOfMatchingMappingInfoInternal(DeviceItemDescriptorCreateDataMapping itemDescriptorMapping,
      DeviceClassObjectSpiAddingData sourceDCOSpiData, String adapterName, String deviceSpiUID) {
    ArrayList<MappingInfoInternal> mappingInfoInternals = itemDescriptorMapping.getMappingInfoInternals();

    int size = mappingInfoInternals.size();
    for (int i = 0; i < size; i++) {
      if (spiMappingManagerInternal.matchesSourceMappingInfo(adapterName, deviceSpiUID, sourceDCOSpiData,
          mappingInfoInternals.get(i))) {
        return i;
      }
    }

    // Logged only when no mapping info matched at all.
    if (DASpiLog.getDebugMapping()) {
      DASpiLog.debugMapping("The ItemMetadata for the source device item with class name '" +
          itemDescriptorMapping.getAdapterObjectClassName() + "' does not match the required mapping source metadata. " +
          "The device item mapping for HomeDeviceSpi '" + deviceSpiUID + "' for protocol adapter '" + adapterName +
          "' will not be created");
    }

    return -1;
  }

  /**
   * Initialize the mapping targets of the specified source-target mappings.
   * @param deviceSpiInternal the HomeDeviceSpiInternal instance for which the target device item should be initialized
   * @param operationAddSpi the OperationAddSpi
   */
  @Override
  public void initMappings(HomeDeviceSpiInternal deviceSpiInternal, OperationAddSpi operationAddSpi) {
    MappingCreateDataInternal[] mappingCreateDataInternal = operationAddSpi.getMappingCreateDataInternal();
    initMappings(deviceSpiInternal, mappingCreateDataInternal);
    // Marks the operation only after every mapping has been cached.
    operationAddSpi.setMappingsInitialized();
  }

  /**
   * Initialize the mapping targets of the specified source-target mappings.
   * @param deviceSpiInternal the HomeDeviceSpiInternal instance for which the target device item should be initialized
   * @param mappingCreateDataInternal the device mappings to be initialized
   */
  @Override
  public void initMappings(HomeDeviceSpiInternal deviceSpiInternal, MappingCreateDataInternal[] mappingCreateDataInternal) {
    if (DASpiLog.getDebugMapping()) {
      DASpiLog.debugMapping("Init device item mappings for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() +
          "' from protocol adapter '" + deviceSpiInternal.getAdapterName() + '\'');
    }

    if (mappingCreateDataInternal == null) {
      return;
    }

    // add the mapping target device objects to the deviceSpi
    spiMappingManagerInternal.initMappingTargetDeviceClassObjects(deviceSpiInternal, mappingCreateDataInternal);

    ArrayList<DeviceClassObjectSpiInternal> dcosSpiInternal =
        (ArrayList<DeviceClassObjectSpiInternal>) deviceSpiInternal.getDCOSpiInternals();
    // init the mappings between the source and the target device class objects and
    // add them for caching as mappings
    for (int i = 0; i < mappingCreateDataInternal.length; i++) {
      MappingProvider mappingProvider = (MappingProvider) mappingCreateDataInternal[i].
          getMappingProviderInternal().getMappingProvider();
      MappingSourceImpl mappingSourceImpl =
          (MappingSourceImpl)mappingCreateDataInternal[i].getMappingSourceInternal();
      MappingTargetImpl mappingTargetImpl =
          (MappingTargetImpl)mappingCreateDataInternal[i].getMappingTargetInternal();
      String sourceDeviceClass = mappingCreateDataInternal[i].getSourceClassName();
      String targetDeviceClass = mappingCreateDataInternal[i].getTargetClassName();

      DeviceClassObjectSpiInternal sourceDCOSpiInternal =
          spiMappingManagerInternal.getDeviceClassObjectSpiInternal(sourceDeviceClass, dcosSpiInternal);
      DeviceClassObjectSpiInternal targetDCOSpiInternal =
          spiMappingManagerInternal.getDeviceClassObjectSpiInternal(targetDeviceClass, dcosSpiInternal);

      // Source and target are looked up by class name in the device's current items. At most one
      // item per class is expected.
      initAndCacheMapping(mappingProvider, mappingSourceImpl, mappingTargetImpl,
          targetDCOSpiInternal, sourceDCOSpiInternal);
    }
  }

  /**
   * Checks the mapping create data of the specified OperationAddSpi. A mapping create data is invalid if its
   * mapping provider differs from the mapping provider for its mapping uid, if there is no mapping info for its
   * mapping uid, or if its source or target device class does not match the device class of the mapping info
   * with the same mapping uid.
   * @param operationAddSpi the OperationAddSpi of the adding HomeDeviceSpi
   * @return list of the invalid mapping create data instances or null if there are none or there is no mapping
   * create data
   */
  @Override
  public List<MappingCreateDataInternal> mappingsInitialChecks(OperationAddSpi operationAddSpi) {
    String deviceSpiUID = operationAddSpi.getSpiUID();
    String adapterName = operationAddSpi.getAdapterName();

    if (DASpiLog.getDebugMapping()) {
      DASpiLog.debugMapping("Perform initial checks for mappings creation for HomeDeviceSpi '" +
          operationAddSpi.getSpiUID() + "' from protocol adapter '" + adapterName + '\'');
    }

    MappingCreateDataInternal[] mappingsCreateDataInternal = operationAddSpi.getMappingCreateDataInternal();
    if (mappingsCreateDataInternal == null) {
      return null;
    }

    ArrayList<MappingCreateDataInternal> invalidMappingCreateSpiList = null;
    // Each create data is checked in order: provider, mapping info, source class, target class.
    // The first failing check marks it invalid and skips the rest.
    for (int i = 0; i < mappingsCreateDataInternal.length; i++) {
      // check whether the MappingProvider is valid
      String mappingUID = mappingsCreateDataInternal[i].getMappingSourceInternal().getMappingUID();
      MappingProvider mappingProvider = getMappingProvider(mappingUID);
      // Compares by identity. A create data is invalid when the provider currently ranked for its
      // uid is a different instance from the one that created the target.
      if (mappingProvider !=
          mappingsCreateDataInternal[i].getMappingProviderInternal().getMappingProvider()) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("The MappingProvider is different. Device item mapping for mapping UID '" +
              mappingUID + "' for HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" +
              adapterName + "' will not be initialized");
        }

        if (invalidMappingCreateSpiList == null) {
          invalidMappingCreateSpiList = new ArrayList<MappingCreateDataInternal>(mappingsCreateDataInternal.length);
        }
        invalidMappingCreateSpiList.add(mappingsCreateDataInternal[i]);
        continue;
      }

      // check whether the mapping info for the mapping uid of the device item mapping source exists
      MappingInfoInternal mappingInfoInternal = mappingManager.getMappingInfo(mappingUID);
      if (mappingInfoInternal == null) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("There is no MappingInfo for mapping UID '" + mappingUID + "'. Device item mapping for mapping UID '" +
              mappingUID + "' for HomeDeviceSpi '" + deviceSpiUID +
              "' from protocol adapter '" + adapterName + "' will not be initialized");
        }

        if (invalidMappingCreateSpiList == null) {
          invalidMappingCreateSpiList = new ArrayList<MappingCreateDataInternal>(mappingsCreateDataInternal.length);
        }
        invalidMappingCreateSpiList.add(mappingsCreateDataInternal[i]);
        continue;
      }

      // check whether the source class of the mapping source is the same as the one in the MappingInfo
      String sourceClassName = mappingsCreateDataInternal[i].getSourceClassName();
      if (!sourceClassName.equals(mappingInfoInternal.getMappingSourceInfoInternal().getClassName())) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("The source device class is different. Device item mapping for mapping UID '" +
              mappingUID + "' for HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" +
              adapterName + "' will not be initialized");
        }

        if (invalidMappingCreateSpiList == null) {
          invalidMappingCreateSpiList = new ArrayList<MappingCreateDataInternal>(mappingsCreateDataInternal.length);
        }
        invalidMappingCreateSpiList.add(mappingsCreateDataInternal[i]);
        continue;
      }

      // check whether the target class of the mapping target is the same as the one in the MappingInfo
      String targetClassName = mappingsCreateDataInternal[i].getTargetClassName();
      if (!targetClassName.equals(mappingInfoInternal.getMappingTargetInfoInternal().getClassName())) {
        if (DASpiLog.getDebugMapping()) {
          DASpiLog.debugMapping("The target device class is different. Device item mapping for mapping UID '" +
              mappingUID + "' for HomeDeviceSpi '" + deviceSpiUID + "' from protocol adapter '" +
              adapterName + "' will not be initialized");
        }

        if (invalidMappingCreateSpiList == null) {
          invalidMappingCreateSpiList = new ArrayList<MappingCreateDataInternal>(mappingsCreateDataInternal.length);
        }
        invalidMappingCreateSpiList.add(mappingsCreateDataInternal[i]);
        continue;
      }
    }

    // Returns null when every create data passed, not an empty list.
    return invalidMappingCreateSpiList;
  }
}

/*
 * Keeps a table of mapping descriptors keyed by UID and hands all other mapping work to one
 * SpiMappingManager. That manager is the first non-null one returned by the given SpiManagers, in
 * list order. open starts the mapping provider tracker unless Device Access is already closed, and
 * close clears the table and then stops the tracker. mappingsChanged is the only method that
 * writes to the table. getMappingInfo reads the table under the shared lock and returns null once
 * Device Access is closed, while getMappingInfoInternal reads it without either step. Every other
 * method passes its arguments straight on, first swapping a DeviceClassObjectInternal for its SPI
 * counterpart where needed.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.SpiManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Keeps the known mappings and delegates the mapping handling to the SPI
 * mapping manager.
 * 
 */
public class MappingManager {
  /**
   * Used only for its isClosed state.
   */
  private DACore da;
  /**
   * Remains null when no SpiManager supplies one. Every delegating method dereferences it, so at
   * least one SpiManager has to return a manager.
   */
  private SpiMappingManager spiMappingManager;
  /**
   * Lock supplied by the caller. Here it guards the closed check and read in getMappingInfo and
   * the clear in close.
   */
  private Object lock;
  private HashMap<String, MappingInfoInternal> mappingInfoInternals;

  public MappingManager(DACore da, ArrayList<SpiManager> spiManagers, Object lock) {
    this.da = da;
    this.lock = lock;
    // A load factor of 1 lets the table hold 16 entries before resizing, instead of the default
    // 12.
    mappingInfoInternals = new HashMap<String, MappingInfoInternal>(16, 1);
    int spiLength = spiManagers.size();
    // Stops at the first non-null result. With managers returning null, X and Y in that order, X
    // is chosen and the third manager is never asked.
    for (int i = 0; i < spiLength; i++) {
      spiMappingManager = spiManagers.get(i).getSpiMappingManager();
      if (spiMappingManager != null)
        break;
    }
  }

  public void open(BundleContext da_bc) {
    // Only the closed check runs under the lock. The tracker is opened after the lock is released.
    synchronized (lock) {
      if (da.isClosed()) {
        if (LogInternal.getDebugMapping())
          LogInternal.debugMapping("The Device Access is stopped. Mapping API & SPI managers will not be initialized");
        return;
      }
    }

    openMappingProviderTracker(da_bc);
  }

  private void openMappingProviderTracker(BundleContext da_bc) {
    spiMappingManager.openMappingProviderTracker(da_bc);
  }

  private void closeMappingProviderTracker() {
    spiMappingManager.closeMappingProviderTracker();
  }

  public void mappingsChanged(Set<MappingInfoInternal> addingMappingInfo, Set<String> removingMappingsUIDs, Set<MappingInfoInternal> updatingMappingInfo) {
    // Applied in this order: updates, then removals, then additions. A UID that is both removed
    // and added ends up present, and a UID that is both updated and removed ends up absent.
    if (updatingMappingInfo != null) {
      for (MappingInfoInternal updatingMappingInfoInternal : updatingMappingInfo) {
        String updatedMappingUID = updatingMappingInfoInternal.getUID();
        mappingInfoInternals.put(updatedMappingUID, updatingMappingInfoInternal);
      }
    }

    if (removingMappingsUIDs != null) {
      Iterator<String> iterator = removingMappingsUIDs.iterator();
      while (iterator.hasNext()) {
        mappingInfoInternals.remove(iterator.next());
      }
    }

    if (addingMappingInfo != null) {
      for (MappingInfoInternal addingMappingInfoInternal : addingMappingInfo) {
        mappingInfoInternals.put(addingMappingInfoInternal.getUID(), addingMappingInfoInternal);
      }
    }
  }

  /**
   * Returns null both when Device Access is closed and when mappingId is unknown, so callers
   * cannot tell the two cases apart.
   */
  public MappingInfoInternal getMappingInfo(String mappingId) {
    synchronized (lock) {
      if (da.isClosed()) {
        if (LogInternal.getDebugMapping())
          LogInternal.debugMapping("The Device Access is stopped. Device class mapping for mappingUID '" + mappingId + "' is not returned");
        return null;
      }

      return mappingInfoInternals.get(mappingId);
    }
  }

  /**
   * Reads the table with no lock and no closed check, so it still returns entries after close
   * until the table is cleared.
   */
  public MappingInfoInternal getMappingInfoInternal(String mappingId) {
    return mappingInfoInternals.get(mappingId);
  }

  /**
   * Any Throwable thrown by the SPI manager reaches the caller unchanged. The same holds for
   * getProperty and invokeOperation.
   */
  public void setProperty(DeviceClassObjectInternal deviceClassObjectInternal, String propertyName, Object value) throws Throwable {
    DeviceClassObjectSpiInternal deviceSpiInternal = deviceClassObjectInternal.getDeviceClassObjectSpiInternal();
    spiMappingManager.setProperty(deviceSpiInternal, propertyName, value);
  }

  public Object getProperty(DeviceClassObjectInternal deviceClassObjectInternal, String propertyName) throws Throwable {
    DeviceClassObjectSpiInternal deviceSpiInternal = deviceClassObjectInternal.getDeviceClassObjectSpiInternal();
    return spiMappingManager.getProperty(deviceSpiInternal, propertyName);
  }

  public Object invokeOperation(DeviceClassObjectInternal deviceClassObjectInternal, String operationName, Object operationInfo, Object[] args) throws Throwable {
    DeviceClassObjectSpiInternal deviceSpiInternal = deviceClassObjectInternal.getDeviceClassObjectSpiInternal();
    return spiMappingManager.invokeOperation(deviceSpiInternal, operationName, operationInfo, args);
  }

  /**
   * ClassNotFoundException from the SPI manager is passed on to the caller.
   */
  public DeviceItemDescriptorCreateData getItemDescriptorCreateData(DeviceClassLoader deviceClassLoader, String adapterName, String targeted, Class<?> targetedClass, Set<String> targetedDescs) throws java.lang.ClassNotFoundException {
    return spiMappingManager.getItemDescriptorCreateData(deviceClassLoader, adapterName, targeted, targetedClass, targetedDescs);
  }

  public void invalidateHomeDeviceSpiInternal(HomeDeviceSpiInternal deviceSpiInternal) {
    spiMappingManager.homeDeviceSpiInvalidated(deviceSpiInternal);
  }

  public void initMappings(HomeDeviceSpiInternal deviceSp, OperationAddSpi operationAddSpi) {
    spiMappingManager.initMappings(deviceSp, operationAddSpi);
  }

  public void initMappings(HomeDeviceSpiInternal deviceSpiInternal, MappingCreateDataInternal[] mappingCreateDataInternal) {
    spiMappingManager.initMappings(deviceSpiInternal, mappingCreateDataInternal);
  }

  /**
   * The ArrayList of UIDs is handed on where the SPI manager accepts any List.
   */
  public ArrayList<MappingCreateDataInternal> prepareMappingCreateData(String adapterName, String deviceUID, OperationAddSpi operationAddSpi, ArrayList<String> mappingUIDs, Map<String, DeviceItemDescriptorCreateData> initMapCreateDataInternal) {
    return spiMappingManager.prepareMappingCreateData(adapterName, deviceUID, operationAddSpi, mappingUIDs, initMapCreateDataInternal);
  }

  public List<MappingCreateDataInternal> mappingsInitialChecks(OperationAddSpi operationAddSpi) {
    return spiMappingManager.mappingsInitialChecks(operationAddSpi);
  }

  public void homeDeviceRemoved(HomeDeviceSpiInternal deviceSpiInternal) {
    spiMappingManager.homeDeviceRemoved(deviceSpiInternal);
  }

  public void sourcePropertyChanged(DeviceClassObjectSpiInternal dcoSpiInternal, String sourceProperty, Object sourcePropertyValue) {
    spiMappingManager.sourcePropertyChanged(dcoSpiInternal, sourceProperty, sourcePropertyValue);
  }

  public void sourcePropertyExceptionOccurred(DeviceClassObjectSpiInternal dcoSpiInternal, String sourceProperty, Throwable t) {
    spiMappingManager.sourcePropertyExceptionOccurred(dcoSpiInternal, sourceProperty, t);
  }

  public void deviceClassObjectSpiImplsAvailable(HashMap<HomeDeviceSpiInternal, ArrayList<DeviceClassObjectSpiInternal>> dcoSpiInternals) {
    spiMappingManager.deviceClassObjectSpiImplsAvailable(dcoSpiInternals);
  }

  /**
   * Of the two dispose overloads, this one releases unavailable SPI device class objects together
   * with a list pool, and the other releases an array of mapping create data.
   */
  public void dispose(ArrayList<DeviceClassObjectSpiInternal> allUnavailableDCOSpiInternals, ArrayListPool listPool) {
    spiMappingManager.dispose(allUnavailableDCOSpiInternals, listPool);
  }

  public void protocolAdapterRemoved(String spiName) {
    spiMappingManager.protocolAdapterRemoved(spiName);
  }

  public void dispose(MappingCreateDataInternal[] mappingCreateDataInternals) {
    spiMappingManager.dispose(mappingCreateDataInternals);
  }

  public void disposeInvalidMappingCreateSpi(OperationAddSpi operationAddSpi) {
    spiMappingManager.disposeInvalidMappingCreateSpi(operationAddSpi);
  }

  /**
   * The table is cleared under the lock and the tracker is closed after the lock is released. The
   * closed state is not checked here, so the tracker is closed even if open returned early.
   */
  public void close() {
    synchronized (lock) {
      mappingInfoInternals.clear();
    }

    closeMappingProviderTracker();
  }

}

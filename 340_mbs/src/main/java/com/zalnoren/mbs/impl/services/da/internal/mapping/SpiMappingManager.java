/*
 * Contract behind MappingManager's forwarding calls. It covers four groups: starting and stopping
 * the mapping provider tracker, running property and operation calls against an SPI device class
 * object, device adding and removal, and disposal of mapping data. The invocation methods declare
 * Throwable, so callers have to handle any failure.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

public interface SpiMappingManager {

  /**
   * MappingManager calls this from open and calls closeMappingProviderTracker from close.
   */
  public void openMappingProviderTracker(BundleContext osgiContext);

  public void closeMappingProviderTracker();

  /************************************ Mappings invocations ************************************/
  public void setProperty(DeviceClassObjectSpiInternal dcoSpiInternal, String propertyName, Object propertyValue) throws Throwable;

  public Object getProperty(DeviceClassObjectSpiInternal dcoSpiInternal, String propertyName) throws Throwable;

  /**
   * operationInfo and arguments are passed through as opaque objects.
   */
  public Object invokeOperation(DeviceClassObjectSpiInternal dcoSpiInternal, String operationName, Object operationInfo, Object[] arguments) throws Throwable;

  /************************************ Device handling ************************************/
  public void homeDeviceSpiInvalidated(HomeDeviceSpiInternal deviceSpiInternal);

  /**
   * May throw ClassNotFoundException, which MappingManager passes on to its callers.
   */
  public DeviceItemDescriptorCreateData getItemDescriptorCreateData(DeviceClassLoader deviceClassLoader, String adapterName, String targeted, Class<?> targetedClass, Set<String> targetedDescs) throws ClassNotFoundException;

  /**
   * Accepts any List of UIDs. MappingManager passes an ArrayList.
   */
  public ArrayList<MappingCreateDataInternal> prepareMappingCreateData(String adapterName, String deviceSpiUID, OperationAddSpi operationAddSpi, List<String> mappingUIDs, Map<String, DeviceItemDescriptorCreateData> itemDescriptorData);

  public List<MappingCreateDataInternal> mappingsInitialChecks(OperationAddSpi operationAddSpi);

  /**
   * The two initMappings overloads take their input either from an add operation or from an array
   * of prepared create data.
   */
  public void initMappings(HomeDeviceSpiInternal deviceSpiInternal, OperationAddSpi operationAddSpi);

  public void initMappings(HomeDeviceSpiInternal deviceSpiInternal, MappingCreateDataInternal[] mappingCreateDataInternal);

  public void homeDeviceRemoved(HomeDeviceSpiInternal deviceSpiInternal);


  public void sourcePropertyChanged(DeviceClassObjectSpiInternal dcoSpiInternal, String sourceProperty, Object sourcePropertyValue);

  public void sourcePropertyExceptionOccurred(DeviceClassObjectSpiInternal dcoSpiInternal, String sourceProperty, Throwable t);

  /**
   * One of three dispose overloads, chosen by argument type: SPI device class objects with a list
   * pool, a target and source pair, or an array of create data.
   */
  public void dispose(ArrayList<DeviceClassObjectSpiInternal> dcoSpiInternals, ArrayListPool listPool);


  /************************************ Mappings dispose ************************************/
  public void dispose(MappingTargetInternal mappingTarget, MappingSourceInternal mappingSource);

  /**
   * Takes a general Map. MappingManager passes a HashMap.
   */
  public void deviceClassObjectSpiImplsAvailable(Map<HomeDeviceSpiInternal, ArrayList<DeviceClassObjectSpiInternal>> dcoSpiInternals);

  public void dispose(MappingCreateDataInternal[] mappingCreateDataInternals);

  public void disposeTarget(DeviceClassObjectSpiInternal target);

  public void disposeInvalidMappingCreateSpi(OperationAddSpi operationAddSpi);

  public Object[] deviceClassObjectSpiRemoved(DeviceClassObjectSpiInternal dcoSpiInternal);

  public void protocolAdapterRemoved(String adapterName);

}

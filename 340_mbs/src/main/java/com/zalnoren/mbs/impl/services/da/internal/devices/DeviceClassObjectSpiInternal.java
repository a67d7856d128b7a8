package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingDCOSpiDataInternal;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.util.Map;
import java.util.Set;

/**
 * Adapter-side half of a device class object; the concrete class supplies metadata, access checks,
 * polling and caching, while this base holds the link to its DCO and a removal flag.
 */
public abstract class DeviceClassObjectSpiInternal {

  /**
   * Null until setDeviceClassObjectInternal is called.
   */
  protected DeviceClassObjectInternal dcoInternal;

  /**
   * indicates a removal of the dco type
   */
  protected boolean isRemoved;

  /**
   * Sets a DeviceClassObjectInternal to this object
   * 
   * @param dcoInternal
   */
  public void setDeviceClassObjectInternal(final DeviceClassObjectInternal dcoInternal) {
    this.dcoInternal = dcoInternal;
  }

  public DeviceClassObjectInternal getDeviceClassObjectInternal() {
    return dcoInternal;
  }

  /**
   * Getter of device class object interface
   * 
   * @return device class object interface
   */
  public abstract Class<?> getDCInterface();

  /**
   * Getter of device class object SPI's Device SPI
   * 
   * @return device SPI
   */
  public abstract HomeDeviceSpiInternal getDeviceSpiInternal();

  /**
   * Getter of device class object's Device SPI's Device Class
   * 
   * @return device class
   */
  public abstract String getDeviceClass();

  /**
   * Getter of Device Class Object SPI Mapping Data
   * 
   * @return Device Class Object SPI Mapping Data
   */
  public abstract MappingDCOSpiDataInternal getMappingDCOSpiDataInternal();

  /**
   * Getter of Device Class Object SPI Property Names
   * 
   * @return Device Class Object SPI Property Names
   */
  public abstract String[] getPropertyNames();

  /**
   * Getter of Device Class Object SPI Operation Names
   * 
   * @return Device Class Object SPI Operation Names
   */
  public abstract String[] getOperationNames();

  /**
   * Getter of Device Class Object Type
   * 
   * @return Device Class Object Type
   */
  public abstract String getType();

  /**
   * Getter of Device Class Object UID
   * 
   * @return Device Class Object UID
   */
  public abstract String getUID();

  /**
   * Getter of Device Class Object Name
   * 
   * @return Device Class Object Name
   */
  public abstract String getName();

  /**
   * Getter of Device Class Object Tags
   * 
   * @return Device Class Object Tags
   */
  public abstract Set<String> getTags();

  /**
   * Getter of Device Class Object Attributes
   * 
   * @return Device Class Object Attributes
   */
  public abstract DAPropertyArray<Object> getAttributes();

  /**
   * Getter of Property Meta Data
   * 
   * @param propertyName
   * @param forMainController
   * @return property meta data
   */
  public abstract Map<String, Object> getPropertyMetaDataInternal(final String propertyName, final boolean forMainController);

  /**
   * Getter of Operation Meta Data
   * 
   * @param operationName
   * @param forMainController
   * @return operation meta data
   */
  public abstract Map<String, String> getOperationMetaDataInternal(final String operationName, final boolean forMainController);

  /**
   * Getter of device class object SPI
   * 
   * @return device class object SPI
   */
  public abstract Object getDeviceClassObjectSpi() throws HomeDeviceInternalException;
  
  /**
   * Is Device Class Object has Real DCO SPI - DCO SPI is real (adapter dco class)
   * 
   * @return DCO SPI is real
   */
  public abstract boolean hasRealDCOSpi();

  /**
   * Dco SPI will be refreshed
   * 
   * @param propertyName
   */
  public abstract void refresh(final String propertyName);

   /**
   * Property changed in adapter dco class
   * 
   * @param propertyName
   * @param newValue
   * @param isRefresh
   * @param isInit
   * @return if property value was formatted
   */
  public abstract boolean propertyChanged(final String propertyName, final Object newValue, final boolean isRefresh, boolean isInit);

  /**
   * Property exception occurred in adapter dco class
   * 
   * @param propertyName
   * @param exception
   */
  public abstract void propertyExceptionOccurred(final String propertyName, final Throwable exception);

  /**
   * Invalidate Device Class Object SPI
   */
  public abstract void invalidate();

  /**
   * Getter of Property Internal
   * 
   * @param propertyName
   * @return property internal
   */
  public abstract Object getPropertyInternal(final String propertyName) throws HomeDeviceInternalException;

  /**
   * Getter of Property from FilterProperties
   * 
   * @param propertyName
   * @return filter property
   */
  public abstract Object getFilterProperty(final String propertyName) throws HomeDeviceInternalException;

  /**
   * Property has No Write/Set Access
   * 
   * @param propertyName
   * @return has no write access
   */
  public abstract boolean hasPropertyNoWriteAccess(final String propertyName) throws HomeDeviceInternalException;

  /**
   * Check Access for Property
   * 
   * @param propertyName
   */
  public abstract void checkAccessSet(final String propertyName) throws HomeDeviceInternalException;

  /**
   * Property has Access for Get/Set/Call
   * 
   * @param propertyName
   * @param readAccess
   *          if Get access is requested
   * @param setAccess
   *          if Set access is requested
   * @param callAccess
   *          if Call access is requested
   * @param deviceClass
   * @param itemMetaData
   * @return if has access
   */
  public abstract boolean hasAccess(final String propertyName, final boolean readAccess, final boolean setAccess,
                                                boolean callAccess, DeviceClassInternal<DeviceClassDataManagerCore> deviceClass,
                                                                  ItemMetadata itemMetaData);

  /**
   * Operation has Access for Call
   * 
   * @param operationName
   */
  public abstract void checkAccessOperation(final String operationName) throws HomeDeviceInternalException;

  /**
   * Set Polling Interval - default if propertyName is null
   * 
   * @param pollingInterval
   * @param propertyName
   */
  public abstract void setPollingInterval(final long pollingInterval, final String propertyName);

  /**
   * Get Polling Interval - default if propertyName is null
   * 
   * @param propertyName
   * @return polling interval
   */
  public abstract long getPollingInterval(final String propertyName);

  /**
   * Remove user specific polling intervals
   */
  public abstract void removeUserPollingIntervals();
  
  /**
   * Puts Device Class Object into Device Class Data Manager
   * 
   * @param dataManager
   * @param filterProperties
   */
  public abstract void putDCOProperties(final DeviceClassDataManagerCore dataManager,
      final Map<String, Object> filterProperties);

  /**
   * Check if is initialized - not for getPropertyInternal(propertyName)
   * 
   * @return is initialized
   */
  public abstract boolean isInitialized();
  
  /**
   * Has To Process Cache Initially
   * 
   * @return if Has To Process Cache Initially
   */
  public abstract boolean hasToProcessCacheInitially();
  
  /**
   * Is Cache Status Online
   * 
   * @return if Cache Status Online
   */
  public abstract boolean isCacheStatusOnline();
  
  /**
   * Returns true if a dco implements fi (can be formatted as fi)
   * 
   * @return if a dco implement fi
   */
  public abstract boolean isImplementFI();
  
  /**
   * Set Removed
   */
  public final void setRemoved() {
    // Final so subclasses cannot override how removal is recorded.
    isRemoved = true;
  }
  
  /**
   * Is Removed
   * 
   * @return removed
   */
  public final boolean isRemoved() {
    return isRemoved;
  }

}

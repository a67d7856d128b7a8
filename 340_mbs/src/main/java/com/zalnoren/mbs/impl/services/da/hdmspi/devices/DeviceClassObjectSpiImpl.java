package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingDCOSpiDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.hdm.spi.DefaultDeviceClassObject;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.PersistableDeviceClassObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is the default implementation of {@link com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal}
 *   that is used by the Home Device Manager to access {@link com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi}.
 * @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal
 */
public class DeviceClassObjectSpiImpl
   extends DeviceClassObjectSpiInternal {

  /** The names of reserved properties of the device class object. */
  private static final String[] PRESERVED_PROPERTY_NAMES = new String[] {
    "deviceClass",
    "propertyNames",
    "operationNames",
    "type",
    "class"
  };
  
  /** The name of reserved persistent properties of the device class object. */
  private static final String PRESERVED_PERSISTENT_PROPERTIES_NAME =  "persistentPropertyNames";

  /** The names of reserved operations of the device class object. */
  private static final String[] PRESERVED_OPERATION_NAMES = new String[] {
    "getPropertyMetaData",
    "getOperationMetaData",
    "getPollingInterval",
    "setPollingInterval",
    "isDefault",
    "refresh",
    "getSpiValue",
    "setPropertySecure",
    "invokeOperationSecure",
    "hashCode", "toString", "clone", "notify", "notifyAll", "finalize", "equals" // From java.lang.Object.
  };

  /** No access value. */
  public final static int NO_ACCESS = 0;

  /** Read access value. */
  public final static int ACCESS_R = 1;

  /** Write access value. */
  public final static int ACCESS_W = 2;

  /** Eventable access value. */
  public final static int ACCESS_E = 4;

  /** The Home Device SPI implementation of the home device where is registered the device class object. */
  private HomeDeviceSpiImpl deviceSpiImpl;

  /** The delegate <code>DeviceClassObjectSpi</code>. */
  private DeviceClassObjectSpi dcoSpi;

  /** The device class interface used when invoke callback. */
  private Class<?> dcInterface;

  /**
   * The mapping data that is created by the mapping after the creation of the mapping device class object Spi
   * that depends on the current device class object Spi and is ready to be initialized.
   */
  private MappingDCOSpiDataInternal mappingDCOSpiDataInternal;

  /** The cache or null when the device class object doesn't support polling mechanism. */
  private DeviceClassObjectSpiCache cache;

  /**
   * The minimal polling interval in milliseconds.
   *  The polling interval of every property is not lower than this value.
   */
  private long minimalInterval;

  /** The access of device class object properties from metadata of Device Access. */
  private HashMap<String, Integer> accessMD;

  // Internal fields

  /** The UID of this device class object. */
  private String uid;

  /** The name of this device class object. */
  private String name;

  /** The tags of this device class object. */
  private Set<String> tags;

  /** The attributes of this device class object. */
  private DAPropertyArray<Object> attributes;

  /** The flag if the device class object is implemented from device class interface that has {@link ItemMetadata} annotation. */
  private boolean isImplementFI;

  /**
   * The initialization of the {@link DeviceClassObjectSpiImpl} instance.
   * 
   * @param da the Core Implementation of the Device Access.
   * @param deviceSpiImpl the Home Device SPI implementation of the home device where is registered the device class object.
   * @param dcoSpiData the data of the adding device class object.
   * @param storedDCO the previous stored {@link ExternalizableDCOSpi} instance that has to be reused.
   *  In this case the polling works as it was before the service restart.
   * @param dcInterface the device class interface used when invoke callback.
   */
  public void init(
    DACore da,
    HomeDeviceSpiImpl deviceSpiImpl,
    final DeviceClassObjectSpiAddingDataImpl dcoSpiData,
    final ExternalizableDCOSpi storedDCO,
    final Class<?> dcInterface)
  {
    this.deviceSpiImpl = deviceSpiImpl;
    this.dcoSpi = dcoSpiData.getDCOSpi();
    this.dcInterface = dcInterface;

    this.accessMD = dcoSpiData.getAccess();
    // isRemoved is cleared on every init, so a reused instance starts out available.
    this.isRemoved = false;

    // A minimal interval of 0 turns polling off: every property gets interval 0 and the polling
    // setters return early.
    this.minimalInterval = deviceSpiImpl.getProtocolAdapterInternal().getMinimalPollingInterval();

    this.uid = dcoSpiData.getUID();
    this.name = dcoSpiData.getName();
    this.tags = dcoSpiData.getTags();
    this.attributes = dcoSpiData.getAttributes();

    this.isImplementFI = dcoSpiData.isImplementFI();

    // Check FIM annotations.
    final boolean hasItemMetadata;
    // Implementing a functional interface counts as having item metadata, which skips the
    // annotation lookup.
    if (isImplementFI) {
      hasItemMetadata = true;
    } else {
      final Object object = da.getFIHelper().getFIHelper().getItemMetadata(dcInterface);
      hasItemMetadata = object != null;
    }

    // Properties.
    final String dcName = dcoSpiData.getDeviceClass();
    final DeviceClassDataManagerCore dcDataManager = da.getDeviceClassDataManager();
    final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal = dcDataManager.createDeviceClassInternal(dcInterface, dcName);
    // Persistent names are read before the checks so they can be matched against the property
    // names. An empty array is treated as null.
    final String[] persistentProperties = getPersistentPropertyNames();
    // Check if there are preserved names of properties or operations and correct names of property getters and operations invokers.
    checkPropertiesAndOperations(dcInternal, persistentProperties, !hasItemMetadata);
    if (DACore.hasHDMAdapterAdditionalMetadata) {
      checkAdditionalPropertiesMetadata();
      checkAdditionalOperationsMetadata();
    }

    final ClassArray classArray = dcoSpiData.getClassArray();
    final Class[] dcInterfaces = classArray.get();
    final int dcSize = classArray.size();

    // The type is processed as not persistent property.
    processType(dcDataManager, dcInterfaces, dcSize, dcName);

    // Properties.
    processProperties(dcDataManager, dcInternal, hasItemMetadata, storedDCO, dcInterfaces, dcSize, dcName, persistentProperties);
  }

  /**
   * The initialization of the {@link DeviceClassObjectSpiImpl} instance in case the device class object is removed.
   * 
   * @param deviceSpiImpl the Home Device SPI implementation of the home device where is registered the device class object.
   * @param dcoSpi the {@link ExternalizableDCOSpi} instance that is delegated by this device class object.
   * @param dcInterface the device class interface used when invoke callback.
   */
  public void init(
    final HomeDeviceSpiImpl deviceSpiImpl,
    final ExternalizableDCOSpi dcoSpi,
    final Class dcInterface)
  {
    this.deviceSpiImpl = deviceSpiImpl;

    this.dcoSpi = dcoSpi;
    this.dcInterface = dcInterface;

    this.isRemoved = false;

    // A removed object has no live cache or access map, and a minimal interval of 0 keeps polling
    // off.
    this.cache = null;
    this.accessMD = null;
    this.minimalInterval = 0;

    this.uid = dcoSpi.getUID();
    this.name = dcoSpi.getName();
    this.tags = dcoSpi.getTags();
    this.attributes = dcoSpi.getAttributes();

    this.isImplementFI = dcoSpi.isImplementFI();
  }

  /**
   * The copy initialization.
   * 
   * @param addingDCOSpiImpl the <code>DeviceClassObjectSpiImpl</code> containing a delegated <code>DeviceClassObjectSpi</code>
   *  to be reused by this <code>DeviceClassObjectSpiImpl</code>.
   */
  public void init(final DeviceClassObjectSpiImpl addingDCOSpiImpl) {
    // deviceSpiImpl is not copied. The object keeps its own home device, and the call below moves
    // the shared cache over to it.
    this.dcoSpi = addingDCOSpiImpl.dcoSpi;
    this.cache = addingDCOSpiImpl.cache;
    this.accessMD = addingDCOSpiImpl.accessMD;
    this.minimalInterval = addingDCOSpiImpl.minimalInterval;
    this.uid = addingDCOSpiImpl.uid;
    this.name = addingDCOSpiImpl.name;
    this.tags = addingDCOSpiImpl.tags;
    this.attributes = addingDCOSpiImpl.attributes;
    this.isImplementFI = addingDCOSpiImpl.isImplementFI;

    // Rebinds the copied cache to the current Home Device SPI implementation.
    setHomeDeviceSpiImpl(deviceSpiImpl);
  }

  /**
   * Initialize the mapping data.
   * This will be invoked in case of mapping device class object Spi that depends on the current device class object Spi.
   * 
   * @param mappingDCOSpiDataInternal the mapping data.
   */
  public void initMappingData(final MappingDCOSpiDataInternal mappingDCOSpiDataInternal) {
    this.mappingDCOSpiDataInternal = mappingDCOSpiDataInternal;
  }

  /**
   * Sets the Home Device SPI implementation.
   * @param deviceSpiImpl the Home Device SPI implementation.
   */
  public void setHomeDeviceSpiImpl(final HomeDeviceSpiImpl deviceSpiImpl) {
    this.deviceSpiImpl = deviceSpiImpl;
    // Without a cache there is no polling state that needs rebinding.
    if (cache != null) {
      this.cache.setHomeDeviceSpiImpl(deviceSpiImpl, this);
    }
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#getDCInterface() */
  @Override
  public Class getDCInterface() {
    return dcInterface;
  }

  /** @see DeviceClassObjectSpiInternal#getMappingDCOSpiDataInternal() */
  @Override
  public MappingDCOSpiDataInternal getMappingDCOSpiDataInternal() {
    return mappingDCOSpiDataInternal;
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#getDeviceSpiInternal() */
  @Override
  public HomeDeviceSpiImpl getDeviceSpiInternal() {
    return deviceSpiImpl;
  }

  /** @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getDeviceClass() */
  @Override
  public String getDeviceClass() {
    return dcoSpi.getDeviceClass();
  }

  /** @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getPropertyNames() */
  @Override
  public String[] getPropertyNames() {
    return dcoSpi.getPropertyNames();
  }

  /** @see com.zalnoren.mbs.services.hdm.spi.PersistableDeviceClassObject#getPersistentPropertyNames() */
  public String[] getPersistentPropertyNames() {
    // Only persistable delegates declare persistent properties. Null and an empty array both come
    // out as null, so callers need to test only for null.
    if (dcoSpi instanceof PersistableDeviceClassObject) {
      final String[] result = ((PersistableDeviceClassObject) dcoSpi).getPersistentPropertyNames();
      return result != null && result.length != 0 ? result : null;
    }
    return null;
  }

  /** @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getOperationNames() */
  @Override
  public String[] getOperationNames() {
    return dcoSpi.getOperationNames();
  }

  /** @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getType() */
  @Override
  public String getType() {
    return dcoSpi.getType();
  }

  /** @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObject#getUID() */
  @Override
  public String getUID() {
    return uid;
  }

  /** @see com.zalnoren.mbs.api.ObjectWithName#getName() */
  @Override
  public String getName() {
    return name;
  }

  /** @see com.zalnoren.mbs.api.ObjectWithTags#getTags() */
  @Override
  public Set<String> getTags() {
    return tags;
  }

  @Override
  public DAPropertyArray<Object> getAttributes() {
    return attributes;
  }

  /**
   * @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getPropertyMetaData(String)
   */
  @Override
  public Map<String, Object> getPropertyMetaDataInternal(String property, boolean isApiRequest) {
    // Extra flags are added only for API requests, so internal callers get the delegate metadata
    // unchanged.
    final Map<String, Object> propMetaData = dcoSpi.getPropertyMetaData(property);
    // Add is.default and is.pending metadata.
    boolean isDefaultPropValue = false;
    boolean isPendingPropValue = false;
    // A stored object has no pending state, so only is.default can be set for it.
    if (dcoSpi instanceof ExternalizableDCOSpi) {
      final ExternalizableDCOPropertySpi cacheProperty = ((ExternalizableDCOSpi) dcoSpi).getCacheProperty(property);
      if (isApiRequest && cacheProperty != null) {
        isDefaultPropValue = cacheProperty.isDefaultValue();
      }
    } else {
      final com.zalnoren.mbs.impl.services.da.hdmspi.devices.CacheProperty property2 = cache == null ? null : cache.getCacheProperty(property);
      if (isApiRequest && property2 != null) {
        isDefaultPropValue = property2.isDefault();
        isPendingPropValue = property2.isPending();
      }
    }

    return addAdditionalProperties(propMetaData, isDefaultPropValue, isPendingPropValue);
  }

  private static Map<String, Object> addAdditionalProperties(
      final Map<String, Object> propMetaData,
      final boolean isDefaultPropValue,
      final boolean isPendingPropValue) {
    // size counts the flags to add, and it also sizes the new map so all entries fit under load
    // factor 1.
    int size = 0;
    if (isDefaultPropValue) {
      size++;
    }
    if (isPendingPropValue) {
      size++;
    }
    // With no flags set, the delegate map is returned as is, even when it is null.
    if (size == 0) {
      return propMetaData;
    }

    final int propsSize = propMetaData == null ? 0 : propMetaData.size();
    // A new map is built so the delegate's own metadata map is never changed. One extra entry is
    // added per flag.
    final Map<String, Object> newMap = new HashMap<String, Object>(propsSize + size, 1);
    if (propsSize > 0) {
      newMap.putAll(propMetaData);
    }
    
    if (isDefaultPropValue) {
      newMap.put("is.default", "true");
    }
    
    if (isPendingPropValue) {
      newMap.put("is.pending", "true");
    }

    return newMap;
  }

  @Override
  public Map<String, String> getOperationMetaDataInternal(String operation, boolean isApiRequest) {
    return dcoSpi.getOperationMetaData(operation);
  }

  /**
   * @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#setPollingInterval(long, java.lang.String)
   */
  @Override
  public void setPollingInterval(final long intervalParam, final String propertyName) {
    // A removed device is checked before a removed object, so the device reason is the one that
    // gets logged.
    if (deviceSpiImpl.isRemoved()) {
      if (HDMSpiLog.getDebugDCOCache()) {
        HDMSpiLog.debugDCOCache("The HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' is removed of adapter '" + deviceSpiImpl.getAdapterName() +
          "' and set polling interval of device class object '" + getDeviceClass() + "' is skipped");
      }
      return;
    } else if (isRemoved) {
      if (HDMSpiLog.getDebugDCOCache()) {
        HDMSpiLog.debugDCOCache("The device class object '" + getDeviceClass() + "' is removed for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
          "' of adapter '" + deviceSpiImpl.getAdapterName() + "' and set polling interval is skipped");
      }
      return;
    }

    DeviceClassObjectSpi currentDcoSpi;
    HashMap<String, Integer> currentAccessMD;
    // The delegate and access map are swapped by removeRealDCOSpi, so both are read together under
    // the manager lock to get a consistent pair.
    synchronized (deviceSpiImpl.getSpiDeviceManager().getLock()) {
      currentDcoSpi = dcoSpi;
      currentAccessMD = accessMD;
    }

    long interval = intervalParam;
    // A stored object has no adapter minimum left to enforce, so only negative values are clamped,
    // to 0.
    if (currentDcoSpi instanceof ExternalizableDCOSpi) {
      // Skip.
      if (interval < 0) {
        if (HDMSpiLog.getDebugDCOCache()) {
          if (propertyName == null) {
            HDMSpiLog.debugDCOCache("The specified polling interval " + interval + " is lower than 0" +
              " of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
              "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
          } else {
            HDMSpiLog.debugDCOCache("The specified polling interval " + interval + " is lower than 0" +
              " for property '" + propertyName + "' of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" +
              deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
          }
        }
        interval = 0;
      }
    } else {
      if (currentAccessMD == null) {
        if (HDMSpiLog.getDebugDCOCache()) {
          HDMSpiLog.debugDCOCache("The device class object '" + getDeviceClass() + "' doesn't support properties" +
            " for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
            "' and set polling interval is skipped");
        }
        return;
      }

      if (propertyName != null) {
        // The property must be known and readable to be polled.
        final Integer mask = currentAccessMD.get(propertyName);

        // Skip.
        if (mask == null) {
          if (HDMSpiLog.getDebugDCOCache()) {
            HDMSpiLog.debugDCOCache("The device class object '" + getDeviceClass() + "' doesn't support property '" + propertyName +
              "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
              "' and set polling interval is skipped");
          }
          return;
        }

        // Skip.
        if ((mask.intValue() & ACCESS_R) == 0) {
          if (HDMSpiLog.getDebugDCOCache()) {
            HDMSpiLog.debugDCOCache("The HomeDeviceAdmin doesn't support polling for property '" + propertyName + "' of device class object '" +
              getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
              "' and set polling interval is skipped");
          }
          return;
        }
      }

      // This check comes after the property checks, so an unknown or unreadable property is
      // reported as such even when the adapter does not poll.
      if (minimalInterval == 0) {
        if (HDMSpiLog.getDebugDCOCache()) {
          final String adapterName = deviceSpiImpl.getAdapterName();
          HDMSpiLog.debugDCOCache("The minimal polling interval of protocol adapter '" + adapterName +
            "' is 0. The polling mechanism is not used for all devices of this protocol adapter. The specified polling interval " + interval +
            " is skipped of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + '\'');
        }
        return;
      }

      // Bound.
      if (interval != 0 && interval < minimalInterval) {
        if (HDMSpiLog.getDebugDCOCache()) {
          if (propertyName == null) {
            HDMSpiLog.debugDCOCache("The specified polling interval " + interval + " is lower than minimal " + minimalInterval +
            " of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
            "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
          } else {
            HDMSpiLog.debugDCOCache("The specified polling interval " + interval + " is lower than minimal " + minimalInterval +
            " for property '" + propertyName + "' of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" +
            deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
          }
        }
        interval = minimalInterval;
      }
    }

    final HDMSpiDeviceManager spiDeviceManager = deviceSpiImpl.getSpiDeviceManager();
    // The removal check is repeated under the lock because the device may have been removed since
    // the unlocked check at the top of the method.
    synchronized (spiDeviceManager.getLock()) {
      if (spiDeviceManager.isClosed() || deviceSpiImpl.isRemoved()) {
        return;
      }
      // The device manager is told only on a real change, so repeating the same interval does not
      // reschedule polling.
      if (setPollingIntervalInternal(interval, propertyName)) {
        spiDeviceManager.pollingIntervalChanged(deviceSpiImpl);
      }
    }
  }

  /** 
   * @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#getPollingInterval(java.lang.String)
   */
  @Override
  public long getPollingInterval(final String propertyName) {
    // A null name is rejected here. Whole-object intervals are read through other paths.
    if (propertyName == null) {
      Utility.throwIllegalArgumentException("The propertyName must not be null when get polling interval", HDMSpiLog.DCO_CACHE);
    }

    DeviceClassObjectSpiCache currentCache;
    DeviceClassObjectSpi currentDcoSpi;
    synchronized (deviceSpiImpl.getSpiDeviceManager().getLock()) {
      currentCache = cache;
      currentDcoSpi = dcoSpi;
    }

    // The cache already holds values raised to the minimal interval, so nothing is clamped again
    // here.
    if (currentCache != null) {
      // The polling interval in the cache cannot be lower than minimalInterval.
      return currentCache.getPollingInterval(propertyName);
    }
    if (currentDcoSpi instanceof ExternalizableDCOSpi) {
      final ExternalizableDCOPropertySpi cacheProperty = ((ExternalizableDCOSpi) currentDcoSpi).getCacheProperty(propertyName);
      if (cacheProperty != null) {
        return cacheProperty.getPollingInterval();
      }
    }

    // The device class object or required property don't support polling.
    return 0;
  }

  /** 
   * @return the default polling interval of the property defined by the delegated device class object.
   */
  public long getSpiPollingInterval(final String propertyName) {
    return dcoSpi.getDefaultPollingInterval(propertyName);
  }

  /** @see DeviceClassObjectSpiInternal#refresh(java.lang.String) */
  @Override
  public void refresh(String propertyName) {
    refresh(propertyName, false);
  }

  /** @see DeviceClassObjectSpiInternal#propertyChanged(java.lang.String, java.lang.Object, boolean, boolean) */
  @Override
  public boolean propertyChanged(
    String property,
    final Object value,
    boolean hasToForceEvent,
    boolean isPending)
  {
    return updateCache(property, value, isPending, hasToForceEvent);
  }

  /** @see DeviceClassObjectSpiInternal#propertyExceptionOccurred(String, Throwable) */
  @Override
  public void propertyExceptionOccurred(String property, Throwable t) {
    updateCacheThrowable(property, t);
  }

  /**
   * @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#refresh(String)
   */
  public void refresh(String property, boolean isInitialRefresh) {
    if (deviceSpiImpl.isRemoved()) {
      if (HDMSpiLog.getDebugDCOCache()) {
        HDMSpiLog.debugDCOCache("The HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' is removed of adapter '" + deviceSpiImpl.getAdapterName() +
          "' and the refresh of device class object '" + getDeviceClass() + "' is skipped");
      }
      return;
    } else if (isRemoved) {
      if (HDMSpiLog.getDebugDCOCache()) {
        HDMSpiLog.debugDCOCache("The device class object '" + getDeviceClass() + "' is removed for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
          "' of adapter '" + deviceSpiImpl.getAdapterName() + "' and the refresh is skipped");
      }
      return;
    }

    final DeviceClassObjectSpiCache currentCache = cache;
    // Without a cache there is nothing to poll, but the home device is still told the object is
    // initialized so start-up is not blocked waiting for it.
    if (currentCache == null) {
      // The device class object doesn't support polling mechanism.
      if (HDMSpiLog.getDebugDCOCache()) {
        HDMSpiLog.debugDCOCache("The HomeDeviceAdmin doesn't support polling mechanism of device class object '" + getDeviceClass() +
          "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' and the refresh is skipped");
      }
      deviceSpiImpl.dcoInitialized((DeviceClassObjectSpiImpl) dcoInternal.getDeviceClassObjectSpiInternal(), false);
      return;
    }
    currentCache.refresh(property, isInitialRefresh);
  }

  /**
   * Delegates the invalidation of this device class object to the DeviceManager.
   */
  public void removeSpiInternal() {
    deviceSpiImpl.getDeviceManager().invalidateDCO(this);
  }

  /**
   * It is invoked when the device class object is about to be invalidated in order
   *  to perform some pre-invalidation activities. 
   */
  @Override
  public void invalidate() {
    // Polling is stopped before the delegate is replaced, so the old cache no longer polls a
    // delegate that has been dropped.
    stopPollingMechanism();

    removeRealDCOSpi();
  }
    
  /**
   * The real {@link DeviceClassObjectSpi} instance is replaced by its stored {@link ExternalizableDCOSpi} instance.
   */
  public void removeRealDCOSpi() {
    final ExternalizableDCOSpi storedDCO = getStoredDCOSpi(deviceSpiImpl.getInitialUID(),
        deviceSpiImpl.getSpiUID(), deviceSpiImpl.getAdapterName(), deviceSpiImpl.getSpiDeviceManager().getStorage());
    // When the delegate is already the stored object, getStoredDCOSpi returned it unchanged and
    // there is nothing to replace.
    if (storedDCO != dcoSpi) {
      // The old cache is taken before init, which sets the field to null, so its last values can
      // still be read below.
      final DeviceClassObjectSpiCache oldCache = cache;
      // The replacement init resets cache, access map and minimal interval, which leaves the
      // object in its removed, stored-only state.
      init(deviceSpiImpl, storedDCO, dcInterface);
      
      if (dcoInternal != null) {
        final DeviceManager deviceManager = deviceSpiImpl.getDeviceManager();
        deviceManager.removeDCOModifyHooks(dcoInternal);
        
        // Property change events are sent only for accepted devices. The modify hooks are removed
        // in either case.
        if (!deviceSpiImpl.isAccepted()) {
          return;
        }

        // The cache can be null if the removed DCO doesn't support properties. 
        final ArrayList<CacheProperty> cacheProperties = oldCache == null ? null : oldCache.getCacheProperties();
        final int cacheSize = cacheProperties == null ? 0 : cacheProperties.size();
        for (int i = 0; i < cacheSize; i++) {
          final CacheProperty cacheProperty = cacheProperties.get(i);
          // Only properties whose last cached entry was an exception are re-announced, so
          // listeners see the persistent value instead of the error.
          if (cacheProperty.getThrowable() != null) {
            final String propertyName = cacheProperty.getName();
            // The persistent value replaces the exception that was the last cached value of the property.
            final ExternalizableDCOPropertySpi extDCOProperty = storedDCO.getCacheProperty(propertyName);
            // This assumes the stored object holds an entry for every cached property, because the
            // entry is used without a null check.
            if (extDCOProperty.hasPersistentValue()) {
              deviceManager.dcoPropertyChanged(dcoInternal, propertyName, extDCOProperty.getValue(), null, extDCOProperty.isDefaultValue(), false);
            }
          }
        }
      }
    }
  }

  /**
   * Check the availability of the Home Device SPI implementation and the device class object.
   * 
   * @param hasToCheckInitializing if the status has to be checked only when it is 'initializing', otherwise check the status.
   * @param noPersistentPropertyCheck if there is no persistent property of the device class Spi
   *  when the check important.
   * @throws HomeDeviceInternalException if there is an unavailability of the Home Device SPI implementation and the device class object.
   */
  private void checkHomeDeviceStatus(final boolean hasToCheckInitializing, final boolean noPersistentPropertyCheck) throws HomeDeviceInternalException {
    // All three values are taken under one lock so the checks below act on a consistent snapshot.
    final boolean isDeviceSpiRemoved;
    final StatusInternal spiStatus;
    final boolean isNextSpiStatusOnline;
    synchronized (deviceSpiImpl.getSpiDeviceManager().getLock()) {
      final HomeDeviceCache deviceCache = deviceSpiImpl.getCache();
      isDeviceSpiRemoved = deviceSpiImpl.isRemoved();
      spiStatus = deviceCache.getSpiStatus();
      isNextSpiStatusOnline = deviceCache.isNextSpiStatusOnline();
    }
    // Check the status of the devices.
    if (isDeviceSpiRemoved) {
      final String message = "The HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" +
        deviceSpiImpl.getAdapterName() + "' is removed and the device class object '" + getDeviceClass() + "' is not accessible";
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices(message);
      }
      // The numbers passed to the exception are status codes that callers read. Each case keeps
      // its own number, and initializing and missing adapter both use 7.
      throw new HomeDeviceInternalException(message, 4, null);
    } else if (isRemoved) {
      final String message = "The device class object '" + getDeviceClass() + "' is removed for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
        "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'';
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices(message);
      }
      throw new HomeDeviceInternalException(message, 10, null);
    }
    // A stored object has no adapter behind it, so a caller that needs one, such as a set or an
    // operation, fails here.
    if (dcoSpi instanceof ExternalizableDCOSpi && noPersistentPropertyCheck) {
      throwExceptionNoAdapterInfo();
    }
    // Initializing blocks access only when the next status is not already known to be online.
    if (hasToCheckInitializing && spiStatus.getCode() == StatusCodeInternal.INITIALIZING && !isNextSpiStatusOnline) {
      final String message = "The HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" +
        deviceSpiImpl.getAdapterName() + "' is initializing and the device class object '" + getDeviceClass() + "' is not accessible";
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices(message);
      }
      throw new HomeDeviceInternalException(message, 7, null);
    }
  }

  /** Stops the polling mechanism of the cache, if there is one. */
  public void stopPollingMechanism() {
    if (cache != null) {
      cache.stopPollingMechanism();
    }
  }

  /**
   * The polling interval has to be changed in the cache and in the Device Access.
   * The pollingInterval has to be not lower than minimalInterval.
   * 
   * @param pollingInterval the new polling interval. It must be higher or equal to minimalInterval.
   * @param propertyName the name of the property or null in case of whole device class object.
   * @return <code>true</code> if any change of polling interval and <code>false</code> - otherwise.
   */
  private boolean setPollingIntervalInternal(final long pollingInterval, final String propertyName) {
    // The cache takes priority. A stored object, which never has a cache, handles the interval
    // through its own entries instead.
    if (cache != null) {
      if (HDMSpiLog.getDebugDCOCache()) {
        HDMSpiLog.debugDCOCache("Setting new polling interval " + pollingInterval + " for property '" + propertyName + "'. The property is of '" +
          getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
      }
      return cache.setPollingInterval(pollingInterval, propertyName);
    } else if (dcoSpi instanceof ExternalizableDCOSpi) {
      // A null property name sets the object-wide user interval that applies to every property
      // without an interval of its own.
      if (propertyName == null) {
        // The same for all properties that has not their polling interval.
        if (HDMSpiLog.getDebugDCOCache()) {
          HDMSpiLog.debugDCOCache("Setting new polling interval " + pollingInterval + " for all properties of device class object '" + getDeviceClass() +
            "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
        }
        return ((ExternalizableDCOSpi) dcoSpi).setUserPollingInterval(pollingInterval);
      } else {
        // The polling mechanism is used only for a property.
        final ExternalizableDCOPropertySpi cacheProperty = ((ExternalizableDCOSpi) dcoSpi).getCacheProperty(propertyName);
        if (cacheProperty == null) {
          // The polling mechanism is not used for the required property.
          if (HDMSpiLog.getDebugDCOCache()) {
            HDMSpiLog.debugDCOCache("The HomeDeviceAdmin doesn't support polling for property '" + propertyName + "' of device class object '" +
              getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
              "' and set polling interval is skipped");
          }
          return false;
        } else {
          if (HDMSpiLog.getDebugDCOCache()) {
            HDMSpiLog.debugDCOCache("Setting new polling interval " + pollingInterval + " for property '" + propertyName + "'. The property is of '" +
              getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
          }
          return cacheProperty.setUserPollingInterval(pollingInterval);
        }
      }
    } else {
      if (HDMSpiLog.getDebugDCOCache()) {
        HDMSpiLog.debugDCOCache("There is no properties and the new polling interval " + pollingInterval + " for property '" + propertyName +
          "' will be skipped. The property is of '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
          "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
      }
      return false;
    }
  }

  /**
   * @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#removeUserPollingIntervals()
   */
  @Override
  public void removeUserPollingIntervals() {
    // With a minimal interval of 0 the adapter never polls, so there are no user intervals to
    // reset, except those kept by a stored object.
    if (minimalInterval == 0 && !(dcoSpi instanceof ExternalizableDCOSpi)) {
      // There is no polling.
      return;
    }

    // Without a cache only a stored object can hold user intervals, and the device manager is
    // still told so it can recompute polling for the device.
    if (cache == null) {
      if (dcoSpi instanceof ExternalizableDCOSpi) {
        ((ExternalizableDCOSpi) dcoSpi).removeUserPollingIntervals();
      }
      deviceSpiImpl.getSpiDeviceManager().pollingIntervalChanged(deviceSpiImpl);
      return;
    }

    String[] properties = dcoSpi.getPropertyNames();
    if (properties == null) {
      return;
    }
    int size = properties.length;

    // The value of this variable is used as overall polling interval if all polling intervals of readable properties are equal.
    // The value -1 means that not all polling intervals of properties are equal.
    long dcoPolling = -1;
    for (int i = 0; i < size; i++) {
      // accessMD is non-null here because a cache exists only when processProperties found
      // properties and kept the access map.
      final Integer access = accessMD.get(properties[i]);
      if (access != null && (access.intValue() & ACCESS_R) != 0) {
        final long defaultPolling = definePropertyPollingInterval(properties[i], null);
        // The -1 check relies on definePropertyPollingInterval never returning -1, which holds
        // here because minimalInterval is nonzero and the delegate default replaces the sentinel.
        if (dcoPolling == -1) {
          dcoPolling = defaultPolling;
        } else if (dcoPolling != defaultPolling) {
          dcoPolling = -1;
          break;
        }
      }
    }

    // Set the default polling interval of each readable property, or the common one for the whole device class object.
    if (dcoPolling == -1) {
      for (int i = 0; i < size; i++) {
        final Integer access = accessMD.get(properties[i]);
        if (access != null && (access.intValue() & ACCESS_R) != 0) {
          final long defaultPolling = definePropertyPollingInterval(properties[i], null);
          cache.setPollingInterval(defaultPolling, properties[i]);
        }
      }
    } else {
      cache.setPollingInterval(dcoPolling, null);
    }
    deviceSpiImpl.getSpiDeviceManager().pollingIntervalChanged(deviceSpiImpl);
  }

  public DeviceClassObjectSpiCache getCache() {
    return cache;
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#isInitialized() */
  @Override
  public boolean isInitialized() {
    // An object without a cache has nothing to load, so it counts as initialized and online.
    return cache == null || cache.isInitialized();
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#hasToProcessCacheInitially() */
  @Override
  public boolean hasToProcessCacheInitially() {
    // Mapping objects get their initial values from their source object, so they skip the first
    // cache processing.
    return mappingDCOSpiDataInternal == null;
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#isCacheStatusOnline() */
  @Override
  public boolean isCacheStatusOnline() {
    return cache == null || cache.isStatusOnline();
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#isImplementFI() */
  @Override
  public boolean isImplementFI() {
    return isImplementFI;
  }

  public void setCacheStatusNotOnline() {
    if (cache != null) {
      cache.setStatusNotOnline();
    }
  }

  /**
   * Returns the delegate when it is already a stored object. Otherwise it takes a pooled instance,
   * fills it from this object and, if present, from the mapping data.
   */
  public ExternalizableDCOSpi getStoredDCOSpi(final String initialUID, final String spiUID, final String adapterName, HDMSpiStorage db) {
    if (dcoSpi instanceof ExternalizableDCOSpi) {
      return (ExternalizableDCOSpi) dcoSpi;
    }

    final CorePoolManager poolManager = deviceSpiImpl.getSpiDeviceManager().getDA().getPoolManager();
    final ExternalizableDCOSpi storedDCO = poolManager.getExternalizableDCOSpiPool().get();
    try {
      storedDCO.setDCO(initialUID, this, db, spiUID, adapterName, poolManager.getExternalizableDCOPropertySpiPool());
      if (mappingDCOSpiDataInternal != null) {
        final String mappingUID = mappingDCOSpiDataInternal.getMappingUID();
        final Map<String, String> mappingConfig = mappingDCOSpiDataInternal.getMappingConfig();
        final String sourceDeviceClass = mappingDCOSpiDataInternal.getSourceDeviceClassObjectSpiInternal().getDeviceClass();
        storedDCO.setMappingInfo(mappingUID, mappingConfig, sourceDeviceClass);
      }
    } catch (final Throwable t) {
      HDMSpiLog.errorDevices(t.getMessage(), t);
    }
    return storedDCO;
  }

  public void removePropertiesPendingState() {
    if (cache != null) {
      cache.removePropertiesPendingState();
    }
  }

  /**
   * Process the <code>type</code> as not persistent property.
   * @param dcDataManager the device class data manager.
   * @param dcInterfaces the implemented device class Spi in the same order as in the deviceClass property.
   * @param dcSize the size of the dcInterfaces.
   * @param deviceClass the device class name.
   */
  private void processType(final DeviceClassDataManagerCore dcDataManager, final Class[] dcInterfaces, final int dcSize, final String deviceClass) {
    // Without a type nothing is registered, so the type stays off the device class property list.
    if (getType() == null) {
      return;
    }
    setPropertyDC(dcDataManager, null, "type", deviceClass + ".type", dcInterfaces, dcSize, deviceClass, false);
  }

  /**
   * Create <code>CacheProperty</code>s. The polling intervals of the properties may differ but properties are from the same device class object.
   * 
   * @param dcInterfaces the device class Spis in the same order as in the deviceClass property of the device class object.
   * @param dcSize the size of the dcInterfaces.
   * @param deviceClass the device class name.
   */
  private void processProperties(
    final DeviceClassDataManagerCore dcDataManager,
    final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
    final boolean hasItemMetadata,
    final ExternalizableDCOSpi storedDCO,
    final Class[] dcInterfaces,
    final int dcSize,
    final String deviceClass,
    final String[] persistentProperties)
  {
    final String[] properties = getPropertyNames();
    final int size = properties == null ? 0 : properties.length;
    // An object without properties gets neither an access map nor a cache. Access lookups that use
    // accessMD must not run for it.
    if (size == 0) {
      accessMD = null;
      cache = null;
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices("The device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
          "' of adapter '" + deviceSpiImpl.getAdapterName() + "' doesn't have properties");
      }
      return;
    }

    final ArrayList<CacheProperty> cacheProperties = new ArrayList<CacheProperty>(size);
    final String initialUID = deviceSpiImpl.getInitialUID();
    final String spiUID = deviceSpiImpl.getSpiUID();
    final String adapterName = deviceSpiImpl.getAdapterName();
    final HDMSpiStorage db = deviceSpiImpl.getSpiDeviceManager().getStorage();
    for (int i = 0; i < size; i++) {
      processProperty(initialUID, spiUID, adapterName, properties[i], db, cacheProperties, dcDataManager, dcInternal, storedDCO, dcInterfaces, dcSize, deviceClass, persistentProperties);
    }

    // If no property is readable, no cache is made, which also means the object is not polled.
    if (cacheProperties.size() == 0) {
      cache = null;
    } else {
      cache = new DeviceClassObjectSpiCache(deviceSpiImpl, this, cacheProperties, minimalInterval, hasItemMetadata);
    }
  }

  /**
   * Process the property and create a <code>CacheProperty</code> if this property is readable.
   * 
   * @param initialUID the initial UID of the adding home device Spi implementation.
   * @param spiUID the UID of the home device.
   * @param adapterName the name of the protocol adapter.
   * @param propertyName the name of the processed property.
   * @param db the HDM storage restoring the property value if it is necessary.
   * @param cacheProperties the created <code>CacheProperty</code>s.
   * @param dcInterfaces the device class Spis in the same order as in the deviceClass property of the device class object.
   * @param dcSize the size of the dcInterfaces.
   * @param deviceClass the device class name.
   */
  private void processProperty(
    final String initialUID,
    final String spiUID,
    final String adapterName,
    final String propertyName,
    final HDMSpiStorage db,
    final ArrayList<CacheProperty> cacheProperties,
    final DeviceClassDataManagerCore dcDataManager,
    final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
    final ExternalizableDCOSpi storedDCO,
    final Class[] dcInterfaces,
    final int dcSize,
    final String deviceClass,
    final String[] persistentProperties)
  {
    final Integer access = accessMD.get(propertyName);
    final boolean isPersistentProperty = CommonUtility.containsString(persistentProperties, propertyName);
    // Only readable properties are cached and polled. A persistent property that is not readable
    // only triggers a warning and is not stored.
    if (access != null && (access.intValue() & ACCESS_R) != 0) {
      // The polling intervals of the properties may differ but properties are from the same device class object.
      final long pollingInterval = definePropertyPollingInterval(propertyName, storedDCO);

      final String property = deviceClass + '.' + propertyName;
      setPropertyDC(dcDataManager, dcInternal, propertyName, property, dcInterfaces, dcSize, deviceClass, true);
      cacheProperties.add(createCacheProperty(initialUID, deviceClass, propertyName, storedDCO, pollingInterval, isPersistentProperty, db, spiUID, adapterName));
    } else if (isPersistentProperty) {
      HDMSpiLog.warningDevices("Persistent properties without read access are not supported. Check property '" + propertyName +
        "' and method DeviceClassObjectSpi.getPersistentNames() of device class object '" + getDeviceClass() +
        "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'');
    }
  }

  /**
   * Define implemented Device Classes Spi for the property.
   * @param dcInterfaces the device class Spis in the same order as in the deviceClass property of the device class object.
   * @param dcSize the size of the dcInterfaces.
   * @param hasToCheckMethods <code>false</code> when the name of the property can not be a method name. This is property name or operation name without get or set prefix.
   */
  private static void setPropertyDC(
    final DeviceClassDataManagerCore dcDataManager,
    final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
    final String property,
    final String fullProperty,
    final Class[] dcInterfaces,
    final int dcSize,
    final String deviceClass,
    final boolean hasToCheckMethods)
  {
    // Device class data is registered once per full property name, so later objects of the same
    // class reuse the first result.
    String[] dc = dcDataManager.getPropertyDCArray(fullProperty);
    if (dc == null) {
      // When methods are checked, only interfaces that declare a no-argument getter of the same
      // name are listed. The type is instead listed for every interface.
      if (hasToCheckMethods) {
        final ArrayList<String> dcList = getPropertyDCList(dcDataManager, dcInternal, property, dcInterfaces, dcSize);
        dc = new String[dcList.size()];
        dcList.toArray(dc);
      } else {
        dc = getPropertyDCArray(property, dcInterfaces, dcSize);
      }
      dcDataManager.setDeviceClassProperty(fullProperty, dc, deviceClass);
    }
  }

  /**
   * Return an ArrayList of the known implemented Spis for a property.
   * 
   * @return an ArrayList of the known implemented Spis for a property.
   */
  private static ArrayList<String> getPropertyDCList(
    final DeviceClassDataManagerCore dcDataManager,
    final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
    final String property,
    final Class[] dcInterfaces,
    final int dcSize)
  {
    final Method method = dcInternal.getPropertyGetter(property);
    final ArrayList<String> dcList = new ArrayList<String>(dcSize);
    for (int i = 0; i < dcSize; i++) {
      final String dcName = dcInterfaces[i].getName();
      final Method[] dcMethods = dcDataManager.getDeviceClassMethods(dcInterfaces[i], dcName);
      if (indexOfGetter(method, dcMethods) != -1) {
        dcList.add(dcName + '.' + property);
      }
    }
    return dcList;
  }

  /**
   * Return an array of the known implemented Spis for a property.
   * 
   * @return an array of the known implemented Spis for a property.
   */
  private static String[] getPropertyDCArray(
    final String property,
    final Class[] dcInterfaces,
    final int dcSize)
  {
    final String[] dcList = new String[dcSize];
    for (int i = 0; i < dcSize; i++) {
      dcList[i] = dcInterfaces[i].getName() + '.' + property;
    }
    return dcList;
  }

  /**
   * Creates <code>CacheProperty</code> for the specified property.
   * 
   * @param initialUID the inital UID.
   * @param dc the device class.
   * @param name the property name.
   * @param storedDCO the stored DCO SPI earlier.
   * @param pollingInterval the polling interval.
   * @param isPersistent if the property is persistent.
   * @param db the device access storage.
   * @param spiUID the UID of the home device.
   * @param adapterName the name of the protocol adapter.
   * @return the created <code>CacheProperty</code>.
   */
  private static CacheProperty createCacheProperty(
    final String initialUID,
    final String dc,
    final String name,
    final ExternalizableDCOSpi storedDCO,
    final long pollingInterval,
    final boolean isPersistent,
    final HDMSpiStorage db,
    final String spiUID,
    final String adapterName)
  {
    Object value = null;
    boolean isDefault = false;
    boolean hasInitialValue = false;

    // Only persistent properties get initial values. A stored object from before the restart takes
    // priority over the storage.
    if (isPersistent) {
      if (storedDCO != null) {
        final ExternalizableDCOPropertySpi cacheProperty = storedDCO.getCacheProperty(name);
        // Initialize the CacheProperty from stored values in stored DeviceClassObjectSpi. 
        if (cacheProperty != null && cacheProperty.hasPersistentValue()) {
          value = cacheProperty.getValue();
          isDefault = cacheProperty.isDefaultValue();
          hasInitialValue = true;
        }
      } else if (db.isPresentDevicePersistentDCOProp(initialUID, dc, name, spiUID, adapterName)) {
        final ExternalizableDCOPropertyValueSpi extValue = db.loadDevicePersistentDCOProp(initialUID, dc, name, spiUID, adapterName);
        // An entry may be present with no loaded value. It still counts as initial, with value
        // null and not default.
        value = extValue == null ? null : extValue.getValue();
        isDefault = extValue != null && extValue.isDefault();
        hasInitialValue = true;
      }
    }

    return new CacheProperty(name, value, isDefault, pollingInterval, isPersistent, hasInitialValue);
  }

  /**
   * @return the defined polling interval. It may differ for different properties.
   *  0 if the device class object or property doesn't have polling
   *  or the polling interval not lower than minimal polling interval otherwise.
   */
  private long definePropertyPollingInterval(final String propertyName, final ExternalizableDCOSpi storedDCO) {
    // The polling interval must be not lower than minimalInterval.
    if (minimalInterval == 0) {
      return 0;
    }

    boolean hasNoUserPollingInterval = true;
    // The -1 sentinel is always overwritten, either by the stored user interval or by the delegate
    // default below.
    long pollingInterval = -1;
    if (storedDCO != null) {
      final ExternalizableDCOPropertySpi cacheProperty = storedDCO.getCacheProperty(propertyName);
      if (cacheProperty != null) {
        // A user interval kept in the stored object outlives a restart and wins over the delegate
        // default, so polling continues as it was configured before.
        if (cacheProperty.hasUserPollingInterval()) {
          // The user polling takes precedence.
          pollingInterval = cacheProperty.getUserPollingInterval();
          hasNoUserPollingInterval = false;
        }
      }
    }
    if (hasNoUserPollingInterval) {
      pollingInterval = dcoSpi.getDefaultPollingInterval(propertyName);
    }

    // Do not use lower polling intervals than adapter minimal polling interval.
    return pollingInterval != 0 && pollingInterval < minimalInterval ? minimalInterval : pollingInterval;
  }

 /**
  * Returns the defined access of the specified property.
  * 
  * @param property the property name.
  * @param dcInternal the internal information of the device class object.
  * @param itemMetadata the metadata of the device class.
  * @return the defined access of the specified property.
  */
  private int getAccess(
    final String property,
    final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
    final ItemMetadata itemMetadata)
  {
    // Access is a bit mask: R=1, W=2, E=4. For example, metadata "rwe" gives 7. The flags are
    // checked without regard to case.
    int access = 0;

    // Check property metadata.
    final String dc = getDeviceClass();
    final Map propertyInstanceMetadata = dcoSpi.getPropertyMetaData(property);
    if (propertyInstanceMetadata != null) {
      final Object accessProperty = propertyInstanceMetadata.get("access");
      if (accessProperty != null) {
        final String uppercase = accessProperty.toString().toUpperCase();
        if (uppercase.indexOf('R') != -1) {
          access += ACCESS_R;
          // Declaring R without a getter, or W without a setter, fails at once instead of at the
          // first read or write.
          if (dcInternal.getPropertyGetter(property) == null) {
            Utility.throwRuntimeException("There is no get method for property '" + property + "' with access R of device class '" + dc +
              "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'', HDMSpiLog.DEVICES);
          }
        }
        if (uppercase.indexOf('E') != -1) {
          access += ACCESS_E;
        }
        if (uppercase.indexOf('W') != -1) {
          access += ACCESS_W;
          if (!dcInternal.hasPropertySetter(property)) {
            Utility.throwRuntimeException("There is no set method for property '" + property + "' with access W of device class '" + dc +
              "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'', HDMSpiLog.DEVICES);
          }
        }
        // If instance metadata gives no known flag, the device class annotation is checked next.
        if (access != 0) {
          return access;
        }
      }
    }

    // Check device class metadata.
    if (itemMetadata != null) {
      final PropertyMetadata pm = itemMetadata.getProperties().get(property);
      if (pm != null) {
        if (pm.getEventable()) {
          access += ACCESS_E;
        }
        if (pm.getGetter() != null) {
          access += ACCESS_R;
        }
        if (pm.getSetter() != null) {
          access += ACCESS_W;
        }
        if (access == 0) {
          HDMSpiLog.warningDevices("The device class '" + dc +
              "' has annotated property '" + property + "' with no 'access' in its metadata");
        }
        // An annotated property returns even with access 0, so the method-based guess below never
        // replaces the annotation.
        return access;
      }
    }

    String accessStr = "";
    // Additional check in the Device management access. The home protocol adapter developer must declare information for the DA properties.
    if (dcInternal.getPropertyGetter(property) != null) {
      access = ACCESS_R;
      accessStr = "R";
    }
    if (dcInternal.hasPropertySetter(property)) {
      access += ACCESS_W;
      accessStr += "W";
    }
    access += ACCESS_E;
    accessStr += "E";
    HDMSpiLog.warningDevices("The device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" +
        deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' supports property '" + property +
        "' with incorrect 'access' in its metadata. The Device Access will use 'access' " + accessStr);
    return access;
  }

  /**
   * @return the last index of getter method of <code>method</code> in <code>dcMethods</code> or -1 if there is no getter method.
   */
  private static int indexOfGetter(final Method method, final Method[] dcMethods) {
    // The search runs backwards, so the last match is returned. Only the name and zero parameters
    // are compared, not the return type.
    for (int i = dcMethods.length; i-- > 0;) {
      if (method.getName().equals(dcMethods[i].getName()) && dcMethods[i].getParameterTypes().length == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Check if the properties and operations of the device class object are defined correctly.
   * 
   * @param dcInternal the internal information of the device class object.
   * @param persistentProperties the persistent properties of the device class object.
   * @param hasNoFIMAnnotations if the device class has no FIM annotations.
   */
  private void checkPropertiesAndOperations(
    final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
    final String[] persistentProperties,
    final boolean hasNoFIMAnnotations)
  {
    final String[] operations = getOperationNames();
    if (operations != null) {
      for (int i = operations.length; i-- > 0;) {
        checkOperation(dcInternal, operations[i], hasNoFIMAnnotations);
      }
    }
    final boolean isPersistableDCOSpi = dcoSpi instanceof PersistableDeviceClassObject;
    final String[] properties = getPropertyNames();
    if (properties != null) {
      for (int i = properties.length; i-- > 0;) {
        checkProperty(dcInternal, properties[i], hasNoFIMAnnotations, isPersistableDCOSpi);
      }
    }

    // Persistent names must be a subset of the property names. Having them with no properties
    // fails at once.
    if (persistentProperties != null) {
      if (properties == null) {
        Utility.throwRuntimeException("Not allowed to have persistent properties for device class object without properties."
          + " Check the methods PersistableDeviceClassObject.getPersistentPropertyNames() and DeviceClassObjectSpi.getPropertyNames()"
          + " of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '"
          + deviceSpiImpl.getAdapterName() + '\'', HDMSpiLog.DEVICES);        
      }

      for (int i = persistentProperties.length; i-- > 0;) {
        checkPersistentProperty(persistentProperties[i], properties);
      }
    }
  }
  
  private void checkOperation(
      final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
      final String operation,
      final boolean hasNoFIMAnnotations) {
    if (operation == null || operation.length() == 0) {
      Utility.throwRuntimeException("The operation must not be null or empty string. Check method DeviceClassObjectSpi.getOperationNames()" +
          " of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" +
          deviceSpiImpl.getAdapterName() + '\'', HDMSpiLog.DEVICES);
      return;
    }

    // Check for reserved methods and dynamic and static properties in FIM annotation mode.
    for (int r = PRESERVED_OPERATION_NAMES.length; r-- > 0;) {
      if (PRESERVED_OPERATION_NAMES[r].equals(operation)) {
        Utility.throwRuntimeException("The operation name '" + operation + "' of device class object '" + getDeviceClass() +
          "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
          "' is preserved and could not be used.", HDMSpiLog.DEVICES);
      }
    }

    if (hasNoFIMAnnotations) {
      // Without FIM annotations, a "get"/"set" operation that matches a property accessor has to
      // be declared as a property. For example, "getLevel" fails when a getter for "Level" exists.
      if (operation.startsWith("get")) {
        if (dcInternal.getPropertyGetter(operation.substring(3)) != null) {
          Utility.throwRuntimeException("The operation '" + operation + "' of device class object '" + getDeviceClass() +
            "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
            "' must be property - it has get method with output and without input arguments. Check device class properties and operations.",
            HDMSpiLog.DEVICES);
        }
      } else if (operation.startsWith("set")) {
        if (dcInternal.hasPropertySetter(operation.substring(3))) {
          Utility.throwRuntimeException("The operation '" + operation + "' of device class object '" + getDeviceClass() +
            "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
            "' must be property - it has set method without output and with one input argument. Check device class properties and operations.",
            HDMSpiLog.DEVICES);
        }
      }
    }

    final Method method = dcInternal.getOperation(operation);
    final HashSet<Method> methods = dcInternal.getOtherOperation(operation);
    
    // An operation needs either one matching method or a set of overloads. When neither exists,
    // the name is invalid.
    if (method == null && methods == null) {
      Utility.throwRuntimeException("The method name for operation '" + operation +
        "' doesn't exist. Check method DeviceClassObjectSpi.getOperationNames() of device class object '" + getDeviceClass() +
        "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'',
        HDMSpiLog.DEVICES);
      return;
    }

    // Check if the metadata is correct.
    final Map metadata = dcoSpi.getOperationMetaData(operation);
    if (metadata != null) {
      // For overloads, the metadata has to fit at least one method: OUT present exactly when it
      // returns a value, and the count of IN1..INn equal to its parameter count.
      if (method == null) {
        final boolean hasOUT = metadata.get("OUT") != null;
        int arguments = 0;
        // IN keys are counted from IN1 until the first gap, so IN1, IN2, IN4 counts as 2
        // arguments.
        for (int p = 1; ; p++) {
          final String in = "IN" + p;
          if (metadata.get(in) == null) {
            break;
          }
          arguments++;          
        }
        
        for (Method m : methods) {
          if (!isMethodDifferent(m, hasOUT, arguments)) {
            // The operation has metadata correspond to a method signature.
            return;
          }
        }        
        Utility.throwRuntimeException("The operation '" + operation + "' of device class object '" + getDeviceClass() +
            "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" +
            deviceSpiImpl.getAdapterName() + "' has metadata different from method signature." +
            " Check operation metadata key '" + "OUT" + (arguments == 0 ? "" : "' and all keys started with prefix 'IN") + '\'',
            HDMSpiLog.DEVICES);      
        return;
      }    
      
      if (method.getReturnType() == void.class) {
        if (metadata.get("OUT") != null) {
          Utility.throwRuntimeException("The operation '" + operation + "' of device class object '" + getDeviceClass() +
            "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
            "' must not have metadata '" + "OUT" + '\'', HDMSpiLog.DEVICES);
        }
      } else if (metadata.get("OUT") == null) {
        Utility.throwRuntimeException("The operation '" + operation + "' of device class object '" + getDeviceClass() +
          "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
          "' must have metadata '" + "OUT" + '\'', HDMSpiLog.DEVICES);
      }

      // With one method, IN1..INsize must all be present and IN(size+1) must be absent. Gaps
      // further up are not checked.
      final int size = method.getParameterTypes().length;
      for (int p = 1; p <= size; p++) {
        final String in = "IN" + p;
        if (metadata.get(in) == null) {
          Utility.throwRuntimeException("The operation '" + operation + "' of device class object '" + getDeviceClass() +
            "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
            "' must have metadata '" + in + '\'', HDMSpiLog.DEVICES);
        }
      }
      final String in = "IN" + (size + 1);
      if (metadata.get(in) != null) {
        Utility.throwRuntimeException("The operation '" + operation + "' of device class object '" + getDeviceClass() +
          "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
          "' must not have metadata '" + in + '\'', HDMSpiLog.DEVICES);
      }
    }
  }

  private static boolean isMethodDifferent(final Method method, final boolean hasOUT, final int arguments) {
    final boolean hasReturnType = method.getReturnType() != void.class;    
    if (hasOUT != hasReturnType) {
      return true;
    }
    final int size = method.getParameterTypes().length;    
    return size != arguments;    
  }
  
  private void checkProperty(
      final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
      final String property,
      final boolean hasNoFIMAnnotations,
      final boolean isPersistableDCOSpi)
  {
    // Names must be non-empty because the FIM rule below reads the first character.
    if (property == null || property.length() == 0) {
      Utility.throwRuntimeException("The property must not be null or empty string. Check method DeviceClassObjectSpi.getPropertyNames()" +
          " of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" +
          deviceSpiImpl.getAdapterName() + '\'', HDMSpiLog.DEVICES);
      return;
    }

    // Check for reserved properties and methods in FIM annotation mode.
    for (int r = PRESERVED_PROPERTY_NAMES.length; r-- > 0;) {
      if (PRESERVED_PROPERTY_NAMES[r].equals(property)) {
        Utility.throwRuntimeException("The property name '" + property + "' of device class object '" + getDeviceClass() +
          "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
          "' is preserved and could not be used.", HDMSpiLog.DEVICES);
      }
    }
    // This name is reserved only for persistable objects, which report it on their own.
    if (isPersistableDCOSpi && PRESERVED_PERSISTENT_PROPERTIES_NAME.equals(property)) {
      Utility.throwRuntimeException("The property name '" + property + "' of device class object '" + getDeviceClass() +
        "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
        "' is preserved and could not be used in a persistent device class objects.", HDMSpiLog.DEVICES);
    }

    if (hasNoFIMAnnotations) {
      // Check property with the rule of FIM.
      char ch = property.charAt(0);
      // Without annotations, a property has to start with a lowercase ASCII letter.
      if (ch < 'a' || ch > 'z') {
        Utility.throwRuntimeException("The first character of property '" + property + "' must be in range [a-z]." +
          " Check method DeviceClassObjectSpi.getPropertyNames() of device class object '" + getDeviceClass() +
          "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'',
          HDMSpiLog.DEVICES);
      }
      if (dcInternal.hasOperation(property)) {
        Utility.throwRuntimeException("There is method name '" + property + "' and this name is used as property." +
          " Maybe it has to be operation. Check method DeviceClassObjectSpi.getPropertyNames() of device class object '" +
          getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'',
          HDMSpiLog.DEVICES);
      }
    }
  }
  
  private void checkPersistentProperty(final String persistentProperty, final String[] properties) {
    if (persistentProperty == null || persistentProperty.length() == 0) {
      Utility.throwRuntimeException("A persistent property must not be null or empty string." +
        " Check method PersistableDeviceClassObject.getPersistentPropertyNames() of device class object '" + getDeviceClass() +
        "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'',
        HDMSpiLog.DEVICES);
      return;
    }
    
    boolean notFound = true;
    for (int p = properties.length; p-- > 0;) {
      if (persistentProperty.equals(properties[p])) {
        notFound = false;
        break;
      }
    }
    
    if (notFound) {
      Utility.throwRuntimeException("The persistent property name '" + persistentProperty + "' of device class object '" + getDeviceClass() +
        "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is not found as a property name." +
        " Check the methods PersistableDeviceClassObject.getPersistentPropertyNames() and DeviceClassObjectSpi.getPropertyNames() of the device class object.",
        HDMSpiLog.DEVICES);
    }
  }
  
  private void checkAdditionalPropertiesMetadata() {
    final String[] properties = getPropertyNames();
    final int size = properties == null ? 0 : properties.length;
    if (size == 0) {
      return;
    }
    
    for (int i = 0; i < size; i++) {
      Map<?, ?> propertyInstanceMetadata = dcoSpi.getPropertyMetaData(properties[i]);
      if (propertyInstanceMetadata != null) {
        for (Map.Entry entry : propertyInstanceMetadata.entrySet()) {
          final Object keyObject = entry.getKey();
          if (keyObject == null) {
            HDMSpiLog.warningDCOCache("Property '" + properties[i] + "' metadata has 'null' key of device class object '" + getDeviceClass() +
                "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            continue;
          }
          if (!(keyObject instanceof String)) {
            HDMSpiLog.warningDCOCache("Property '" + properties[i] + "' metadata has key '" + keyObject + "' instance of '" + keyObject.getClass ().getName() +
                "' instead of 'String' - device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" +
                deviceSpiImpl.getAdapterName() + '\'');
            continue;
          }

          final String key = (String) keyObject;
          if (key.length() == 0) {
            HDMSpiLog.warningDCOCache("Property '" + properties[i] + "' metadata has empty key of device class object '" + getDeviceClass() +
                "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            continue;
          }
          // Known keys are dispatched on the first character. Anything else falls through to the
          // additional-key warning.
          switch (key.charAt(0)) {
            case 'u' :
              if (key.equals("unit")) {
                continue;
              }
              break;
            case 's' :
              if (key.equals("step")) {
                continue;
              }
              break;
            case 'm' :
              if (key.equals("min") || key.equals("max")) {
                continue;
              }
              break;
            case 'e' :
              if (key.equals("enum")) {
                continue;
              }
              break;
            case 'd' :
              if (key.equals("default.value") ||
                  key.equals("description")) {
                continue;
              }
              break;
            case 'a' :
              if (key.equals("access")) {
                continue;
              }
              break;
            default :
              break;
          }

          HDMSpiLog.warningDCOCache("Property '" + properties[i] + "' metadata has additional key '" + key + "' of device class object '" + getDeviceClass() +
              "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
        }
      }
    }
  }

  private void checkAdditionalOperationsMetadata() {
    final String[] operations = getOperationNames();
    final int size = operations == null ? 0 : operations.length;
    if (size == 0) {
      return;
    }
    
    for (int i = 0; i < size; i++) {
      Map<?, ?> operationInstanceMetadata = dcoSpi.getOperationMetaData(operations[i]);
      if (operationInstanceMetadata != null) {
        for (Map.Entry entry : operationInstanceMetadata.entrySet()) {
          final Object keyObject = entry.getKey();
          if (keyObject == null) {
            HDMSpiLog.warningDCOCache("Operation '" + operations[i] + "' metadata has 'null' key of device class object '" + getDeviceClass() +
                "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            continue;
          }
          if (!(keyObject instanceof String)) {
            HDMSpiLog.warningDCOCache("Operation '" + operations[i] + "' metadata has key '" + keyObject + "' instance of '" + keyObject.getClass ().getName() +
                "' instead of 'String' - device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" +
                deviceSpiImpl.getAdapterName() + '\'');
            continue;
          }

          final String key = (String) keyObject;
          if (key.length() == 0) {
            HDMSpiLog.warningDCOCache("Operation '" + operations[i] + "' metadata has empty key of device class object '" + getDeviceClass() +
                "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
            continue;
          }
          switch (key.charAt(0)) {
            case 'I' :
              if (key.startsWith("IN")) {
                try {
                  // IN1, IN5 etc.
                  final int argument = Integer.parseInt(key.substring("IN".length()).trim());
                  // Any non-negative number after "IN" is accepted, so "IN0" and "IN 3" pass.
                  // Surrounding spaces are trimmed before parsing.
                  if (argument >= 0) {
                    continue;
                  }
                } catch (NumberFormatException ex) {
                  // It is not digit.
                }
              }
              break;
            case 'd' :
              if (key.equals("description")) {
                continue;
              }
              break;
            case 'O' :
              if (key.equals("OUT")) {
                continue;
              }
              break;
            default :
              break;
          }

          HDMSpiLog.warningDCOCache("Operation '" + operations[i] + "' metadata has additional key '" + key + "' of device class object '" + getDeviceClass() +
              "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'');
        }
      }
    }
  }

  /**
   * Updates the value of the specified cached property. 
   * 
   * @param propertyName the name of the cached property.
   * @param newValue the new value of the cached property.
   * @param isPending <code>true</code> the pending property value and <code>false</code> - otherwise.
   * @param hasToForceEvent if an event has to be generated when old and new value are equal.
   * @return true if there is success cache updating.
   */
  public boolean updateCache(
    final String propertyName,
    final Object newValue,
    final boolean isPending,
    final boolean hasToForceEvent) {
    final DeviceClassObjectSpiCache currentCache = cache;
    // Without a cache an update counts as a success, so objects without polling never report a
    // failed update.
    return currentCache == null || currentCache.update(propertyName, newValue, isPending, hasToForceEvent);
  }

  /**
   * Updates the throwable of the specified cached property. 
   *
   * @param propertyName the name of the cached property.
   * @param t the new throwable.
   */
  public void updateCacheThrowable(
    final String propertyName,
    final Throwable t)
  {
    final DeviceClassObjectSpiCache currentCache = cache;
    if (currentCache == null) {
      return;
    }

    currentCache.update(propertyName, t);
  }

  private void throwExceptionNoAdapterInfo() throws HomeDeviceInternalException {
    final String message = "There is no protocol adapter '" + deviceSpiImpl.getAdapterName() + "' or the adapter doesn't provide info for HomeDeviceSpi '" +
    		deviceSpiImpl.getSpiUID() + '\'';
    if (HDMSpiLog.getDebugDevices()) {
      HDMSpiLog.debugDevices(message);
    }
    throw new HomeDeviceInternalException(message, 7, null);
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#getPropertyInternal(String) */
  @Override
  public Object getPropertyInternal(final String property) throws HomeDeviceInternalException {
    checkAccessGet(property);

    return getProperty(property);
  }

  /**
   * Return the value of the specified property.
   * 
   * @param property the property name.
   * @return the value of the specified property.
   * @throws HomeDeviceInternalException if an unknown exception occurs.
   */
  private Object getProperty(final String property) throws HomeDeviceInternalException {
    DeviceClassObjectSpiCache currentCache;
    DeviceClassObjectSpi currentDcoSpi;
    synchronized (deviceSpiImpl.getSpiDeviceManager().getLock()) {
      currentCache = cache;
      currentDcoSpi = dcoSpi;
    }

    return getProperty(currentCache, currentDcoSpi, property, false);
  }

  /** @see DeviceClassObjectSpiInternal#getFilterProperty(String) */
  @Override
  public Object getFilterProperty(final String property) throws HomeDeviceInternalException {
    DeviceClassObjectSpi currentDCOSpi;
    DeviceClassObjectSpiCache currentCache;
    synchronized (deviceSpiImpl.getSpiDeviceManager().getLock()) {
      // Filter reads on a removed object or device give null instead of throwing.
      if (isRemoved || deviceSpiImpl.isRemoved()) {
        return null;
      }
      currentDCOSpi = dcoSpi;
      if (dcoSpi instanceof ExternalizableDCOSpi) {
        currentCache = null;
      } else {
        // Check for read access.
        final Boolean access = hasPropertyAccess(property, ACCESS_R);
        if (access == null || !access.booleanValue()) {
          return null;
        }
        currentCache = cache;
      }
    }

    return getProperty(currentCache, currentDCOSpi, property, true);
  }

  private Object getProperty(
    final DeviceClassObjectSpiCache aCache,
    final DeviceClassObjectSpi aDCOSpi,
    final String property,
    final boolean skipException) throws HomeDeviceInternalException {
    // A stored object can answer only from persistent values. Without one it fails, or gives null
    // for filter reads.
    if (aDCOSpi instanceof ExternalizableDCOSpi) {
      final ExternalizableDCOPropertySpi cachedProperty = ((ExternalizableDCOSpi) aDCOSpi).getCacheProperty(property);
      if (cachedProperty != null && cachedProperty.hasPersistentValue()) {
        return cachedProperty.getValue();
      }
      if (skipException) {
        return null;
      }
      throwExceptionNoAdapterInfo();
    }
    try {
      // aCache is non-null here only when the checks above let the read reach it, that is, the
      // property is readable.
      return aCache.get(property);
    } catch (final HomeDeviceInternalException ex) {
      if (skipException) {
        return null;
      }
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices("Get property '" + property + "' is invoked of device class object '" + getDeviceClass() +
          "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() +
          "' and exception occurred", ex);
      }
      throw ex;
    }
  }

  /**
   * @see DeviceClassObjectSpiInternal#putDCOProperties(DeviceClassDataManagerCore, java.util.Map)
   */
  @Override
  public void putDCOProperties(
    final DeviceClassDataManagerCore dcDataManager,
    final Map<String, Object> properties) {
    final String type = getType();
    if (type != null) {
      Utility.putDCOProperty(dcDataManager, properties, getDeviceClass(), "type", type);
    }
    if (cache != null) {
      cache.putCacheProperties(dcDataManager, properties);
    } else if (dcoSpi instanceof ExternalizableDCOSpi) {
      ((ExternalizableDCOSpi) dcoSpi).putProperties(dcDataManager, properties);
    }
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#getDeviceClassObjectSpi() */
  @Override
  public Object getDeviceClassObjectSpi() throws HomeDeviceInternalException {
    final DeviceClassObjectSpi currentDcoSpi = dcoSpi;
    if (currentDcoSpi instanceof ExternalizableDCOSpi) {
      // The device class object has stayed from storage and adapter must implement it.
      throwExceptionNoAdapterInfo();
    }

    return currentDcoSpi;
  }

  /** @return the delegated device class object. */
  public DeviceClassObjectSpi getDCOSpi() {
    return dcoSpi;
  }

  /** @see DeviceClassObjectSpiInternal#hasRealDCOSpi() */
  @Override
  public boolean hasRealDCOSpi() {
    return !(dcoSpi instanceof ExternalizableDCOSpi);
  }

  /**
   * Check Core properties first, then properties of the device class object and after that is the access of property.
   * 
   * @param property the property name.
   * @throws HomeDeviceInternalException if the property is not found amount properties of the device class object
   *  or its <b>get</b> method doesn't exist, according to the cache, or the property is not accessible for reading.
   */
  private void checkAccessGet(final String property)  throws HomeDeviceInternalException {
    checkHomeDeviceStatus(false, false);

    // Check if the property is supported.
    final String[] properties = getPropertyNames();
    if (CommonUtility.notContainsString(properties, property)) {
      final String message = "The device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" +
        deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' doesn't support property '" + property + '\'';
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices(message);
      }
      throw new HomeDeviceInternalException(message, 1, null);
    }

    // A stored object counts as readable only for properties it has an entry for.
    final Boolean access = hasPropertyReadAccess(property);
    if (access == null) {
      throwExceptionNoPropertyInfo(property);
      return;
    }
    if (access) {
      // Success.
      return;
    }

    final String message = "The device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" +
        deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' supports property '" + property + "' without access R";
    if (HDMSpiLog.getDebugDevices()) {
      HDMSpiLog.debugDevices(message);
    }
    throw new HomeDeviceInternalException(message, 1, null);
  }

  /**
   * @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#checkAccessSet(java.lang.String)
   */
  @Override
  public void checkAccessSet(final String property) throws HomeDeviceInternalException {
    checkHomeDeviceStatus(true, true);

    // Check if the property is supported.
    final String[] properties = getPropertyNames();
    if (CommonUtility.notContainsString(properties, property)) {
      final String message = "The device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" +
        deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' doesn't support property '" + property + '\'';
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices(message);
      }
      throw new HomeDeviceInternalException(message, 1, null);
    }

    if (hasPropertyWriteAccess(property)) {
      // Success.
      return;
    }

    final String message = "The device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" +
        deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' supports property '" + property + "' without access W";
    if (HDMSpiLog.getDebugDevices()) {
      HDMSpiLog.debugDevices(message);
    }
    throw new HomeDeviceInternalException(message, 1, null);
  }

  /**
   * @see
   * com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#hasAccess(java.lang.String,
   * boolean, boolean, boolean,
   * com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal, com.zalnoren.mbs.services.fim.metadata.ItemMetadata)
   */
  @Override
  public boolean hasAccess(
    final String property,
    final boolean isReadable,
    final boolean isWritable,
    final boolean isEventable,
    final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal,
    final ItemMetadata itemMetadata)
  {
    int code = 0;
    if (isReadable) {
      code |= ACCESS_R;
    }
    if (isWritable) {
      code |= ACCESS_W;
    }
    if (isEventable) {
      code |= ACCESS_E;
    }

    // A stored object has no access map, so access is worked out again from metadata, and it must
    // equal the requested flags exactly.
    if (dcoSpi instanceof ExternalizableDCOSpi) {
      final int access = getAccess(property, dcInternal, itemMetadata);
      return access == code;
    }
    final Boolean access = isPropertyAccessEquals(property, code);
    return access != null && access.booleanValue();
  }

  /** @see com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal#checkAccessOperation(java.lang.String) */
  @Override
  public void checkAccessOperation(final String operation) throws HomeDeviceInternalException {
    checkHomeDeviceStatus(true, true);

    // Check if the operation is supported.
    final String[] operations = getOperationNames();
    if (CommonUtility.notContainsString(operations, operation)) {
      final String message = "The device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" +
        deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' doesn't support operation '" + operation + '\'';
      if (HDMSpiLog.getDebugDevices()) {
        HDMSpiLog.debugDevices(message);
      }
      throw new HomeDeviceInternalException(message, 1, null);
    }
  }

  /** @return a {@link Boolean} value according to whether the property has access according to <code>code</code> or null if there is no info. */
  private Boolean hasPropertyAccess(final String property, final int code) {
    final Integer access = accessMD == null ? null : accessMD.get(property);
    if (access == null) {
      return null;
    }
    // Every requested bit must be set. For example, access 5 (R+E) with code 1 gives TRUE, and
    // with code 2 gives FALSE.
    return (access.intValue() & code) == code ? Boolean.TRUE : Boolean.FALSE;
  }

  /** @return a {@link Boolean} value according to whether the property access equals <code>code</code> or null if there is no info. */
  private Boolean isPropertyAccessEquals(final String property, final int code) {
    final Integer access = accessMD.get(property);
    if (access == null) {
      return null;
    }
    // This is an exact match, not a subset check: access 7 against code 5 gives FALSE.
    return access.intValue() == code ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * @return a {@link Boolean} value according to whether the required property has a read access information,
   *  according to the cache, and this property has an access.
   */
  private Boolean hasPropertyReadAccess(final String propertyName) {
    synchronized (deviceSpiImpl.getSpiDeviceManager().getLock()) {
      if (dcoSpi instanceof ExternalizableDCOSpi) {
        return ((ExternalizableDCOSpi) dcoSpi).getCacheProperty(propertyName) == null ? Boolean.FALSE : Boolean.TRUE;
      }

      return hasPropertyAccess(propertyName, ACCESS_R);
    }
  }

  /** @see DeviceClassObjectSpiInternal#hasPropertyNoWriteAccess(java.lang.String) */
  @Override
  public boolean hasPropertyNoWriteAccess(final String propertyName) throws HomeDeviceInternalException {
    synchronized (deviceSpiImpl.getSpiDeviceManager().getLock()) {
      if (dcoSpi instanceof ExternalizableDCOSpi) {
        // A stored object never reports "no write access" here. Writes to it fail instead in
        // hasPropertyWriteAccess.
        return false;
      }

      final Boolean access = hasPropertyAccess(propertyName, ACCESS_W);
      // A null access means the property is not in the access map, which is reported as an adapter
      // error.
      if (access == null) {
        throwExceptionNoPropertyInfo(propertyName);
        return false;
      }

      return !access;
    }
  }

  /**
   * @return a {@link Boolean} value according to whether the required property has a write access information,
   *  according to the cache, and this property has an access.
   * @throws HomeDeviceInternalException if there is no access information.
   */
  private boolean hasPropertyWriteAccess(final String propertyName) throws HomeDeviceInternalException {
    synchronized (deviceSpiImpl.getSpiDeviceManager().getLock()) {
      if (dcoSpi instanceof ExternalizableDCOSpi) {
        // The property isn't supported by the current adapter and its value is persistent.
        throwExceptionNoAdapterInfo();
      }

      final Boolean access = hasPropertyAccess(propertyName, ACCESS_W);
      if (access == null) {
        throwExceptionNoPropertyInfo(propertyName);
        return false;
      }

      return access;
    }
  }

  /** @return whether the delegated device class object reports a default value for the property. */
  public boolean isDefaultValue(final String property) {
    // Only delegates that implement DefaultDeviceClassObject can report default values. For all
    // others the answer is false.
    return (dcoSpi instanceof DefaultDeviceClassObject) && ((DefaultDeviceClassObject) dcoSpi).isDefault(property);
  }

  private void throwExceptionNoPropertyInfo(final String property) throws HomeDeviceInternalException {
    final String message = "Bug in the home protocol adapter '" + deviceSpiImpl.getAdapterName() + "'." +
      " Dynamic properties are not supported." +
      " Check the properties of device class object '" + getDeviceClass() + "' for HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() +
      "' . Unable to get the access of property '" + property + '\'';
    final HomeDeviceInternalException ex = new HomeDeviceInternalException(message, 1, null);
    HDMSpiLog.errorDevices(message, ex);
    throw ex;
  }
}

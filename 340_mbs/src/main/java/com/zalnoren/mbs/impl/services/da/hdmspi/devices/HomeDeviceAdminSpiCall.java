package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.Map;

/**
 * The HomeDeviceAdminSpiCall class represents a container for HomeDeviceAdminSpi method call
 * with all its parameters.
 */
public class HomeDeviceAdminSpiCall {

  /**
   * This constant represents a homeDeviceAdded call.
   */
  public static final int ADMIN_SPI_CALL_DEVICE_ADDED = 1;

  /**
   * This constant represents a homeDeviceRemoved call.
   */
  public static final int ADMIN_SPI_CALL_DEVICE_REMOVED = 2;

  /**
   * This constant represents a deviceClassObjectAdded call.
   */
  public static final int ADMIN_SPI_CALL_DCO_ADDED = 3;

  /**
   * This constant represents a deviceClassObjectRemoved call.
   */
  public static final int ADMIN_SPI_CALL_DCO_REMOVED = 4;

  /**
   * This constant represents a deviceClassObjectPropertyChanged call.
   */
  public static final int ADMIN_SPI_CALL_DCO_PROPERTY_CHANGED = 5;

  /**
   * This constant represents a homeDeviceStatusChanged call.
   */
  public static final int ADMIN_SPI_CALL_STATUS_CHANGED = 6;

  /**
   * This constant represents a homeDeviceVendorChanged call.
   */
  public static final int ADMIN_SPI_CALL_VENDOR_CHANGED = 7;

  /**
   * This constant represents a homeDeviceVersionChanged call.
   */
  public static final int ADMIN_SPI_CALL_VERSION_CHANGED = 8;

  /**
   * This constant represents a homeDeviceNameChanged call.
   */
  public static final int ADMIN_SPI_CALL_NAME_CHANGED = 9;

  /**
   * This constant represents a homeDeviceTypeChanged call.
   */
  public static final int ADMIN_SPI_CALL_TYPE_CHANGED = 10;

  /**
   * This constant represents a homeDevicePropertiesChanged call.
   */
  public static final int ADMIN_SPI_CALL_PROPERTIES_CHANGED = 11;

  /**
   * This constant represents an invalidateHomeDevice call.
   */
  public static final int ADMIN_SPI_CALL_INVALIDATE_DEVICE = 12;

  /**
   * This constant represents a homeDeviceRefresh call.
   */
  public static final int ADMIN_SPI_CALL_REFRESH_DEVICE = 13;

  /**
   * Holds one of the ADMIN_SPI_CALL_* constants and selects which AdminSpiImpl method performTask
   * dispatches to; an unknown value falls through the switch and the call is neither executed nor
   * released.
   */
  private int adminSpiCallType;

  private HomeDeviceSpi deviceSpi;

  private DeviceClassObjectSpi dcoSpi;

  private HomeDeviceError error;

  private String propertyName;

  private Object propertyValue;

  private int mode;

  private int status;
  
  private boolean hasToRefresh;
  
  private boolean isPending;

  private boolean hasToForceEvent;
  
  private boolean isAsync = true;
  
  private boolean isNotNotified;

  private Map<String, String> properties;

  /**
   * Sets the type of current HomeDeviceAdminSpi call
   *
   * @param adminSpiCallType
   */
  public void setAdminSpiCallType(int adminSpiCallType) {
    this.adminSpiCallType = adminSpiCallType;
  }

  /**
   * Returns the type of current HomeDeviceAdminSpi call
   */
  public int getAdminSpICallType() {
    return adminSpiCallType;
  }

  /**
   * Sets the HomeDeviceSpi which will be passed as parameter to HomeDeviceAdminSpi call
   * @param deviceSpi
   */
  public void setHomeDeviceSpi(HomeDeviceSpi deviceSpi) {
    this.deviceSpi = deviceSpi;
  }

  /**
   * Returns the HomeDeviceSpi which will be passed as parameter to HomeDeviceAdminSpi call
   */
  public HomeDeviceSpi getHomeDeviceSpi() {
    return this.deviceSpi;
  }

  /**
   * Sets the DeviceClassObjectSpi which will be passed as parameter to HomeDeviceAdminSpi call
   * @param dcoSpi
   */
  public void setDeviceClassObjectSpi(DeviceClassObjectSpi dcoSpi) {
    this.dcoSpi = dcoSpi;
  }

  /**
   * Returns the DeviceClassObjectSpi which will be passed as parameter to HomeDeviceAdminSpi call
   */
  public DeviceClassObjectSpi getDeviceClassObjectSpi() {
    return this.dcoSpi;
  }

  /**
   * Sets the property name which will be passed as parameter to HomeDeviceAdminSpi call
   * @param propertyName
   */
  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  /**
   * Returns the property name which will be passed as parameter to HomeDeviceAdminSpi call
   */
  public String getPropertyName() {
    return this.propertyName;
  }

  /**
   * Sets the property value which will be passed as parameter to HomeDeviceAdminSpi call
   * @param propertyValue
   */
  public void setPropertyValue(Object propertyValue) {
    this.propertyValue = propertyValue;
  }

  /**
   * Returns the property value which will be passed as parameter to HomeDeviceAdminSpi call
   */
  public Object getPropertyValue() {
    return this.propertyValue;
  }

  /**
   * Sets the refresh flag which will be passed as parameter to HomeDeviceAdminSpi call
   * @param hasToRefresh
   */
  public void setRefresh(boolean hasToRefresh) {
    this.hasToRefresh = hasToRefresh;
  }

  /**
   * Returns the refresh flag which will be passed as parameter to HomeDeviceAdminSpi call
   */
  public boolean hasToRefresh() {
    return this.hasToRefresh;
  }

  /**
   * Sets the refresh mode which will be passed as parameter to HomeDeviceAdminSpi call
   * @param mode
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Returns the refresh mode which will be passed as parameter to HomeDeviceAdminSpi call
   */
  public int getMode() {
    return this.mode;
  }

  /**
   * Returns true if this call is not resolved repetitive call
   */
  public boolean isPending() {
    return this.isPending;
  }

  /**
   * Sets a flag that this call is repetitive call
   * @param isPending
   */
  public void setPending(boolean isPending) {
    this.isPending = isPending;
  }

  /**
   * Sets a flag that device event should be forced
   * @param hasToForceEvent
   */
  public void setForceEvent(boolean hasToForceEvent) {
    this.hasToForceEvent = hasToForceEvent;
  }

  /**
   * Returns true if device event should be forced
   */
  public boolean hasToForceEvent() {
    return this.hasToForceEvent;
  }

  /**
   * Sets the HomeDeviceError which will be passed as parameter to HomeDeviceAdminSpi call
   * @param error
   */
  public void setHomeDeviceError(HomeDeviceError error) {
    this.error = error;
  }

  /**
   * Returns HomeDeviceError which will be passed as parameter to HomeDeviceAdminSpi call
   */
  public HomeDeviceError getHomeDeviceError() {
    return this.error;
  }

  /**
   * Sets HomeDeviceStatus which will be passed as parameter to HomeDeviceAdminSpi call
   * @param status
   */
  public void setHomeDeviceStatus(int status) {
    this.status = status;
  }

  /**
   * Returns HomeDeviceStatus which will be passed as parameter to HomeDeviceAdminSpi call
   */
  public int getHomeDeviceStatus() {
    return this.status;
  }

  /**
   * Sets the properties which will be passed as parameters to HomeDeviceAdminSpi call
   * @param properties
   */
  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }

  /**
   * Returns the properties which will be passed as parameters to HomeDeviceAdminSpi call
   */
  public Map<String, String> getProperties() {
    return this.properties;
  }

  /**
   * Marks the call as not yet executed, so a later waitExecution blocks until executed() runs. The
   * flag is set even when isAsync is true, so it must be called before the call is queued, or a
   * fast worker could clear it first and the waiter would block forever.
   */
  public void setAsync(boolean isAsync) {
    this.isAsync = isAsync;
    this.isNotNotified = true;
  }

  public boolean isAsync() {
    return this.isAsync;
  }

  /**
   * Blocks the caller until executed() clears the flag. An interrupt ends the wait silently and
   * does not restore the interrupt status, so the caller may return before the call has run.
   */
  public void waitExecution() {
    try {
      synchronized (this) {
        // The loop guards against spurious wakeups; the flag, not the notification alone, decides
        // when waiting ends.
        while (isNotNotified) {
          wait();
        }
      }
    } catch (InterruptedException e) {}
  }

  /**
   * Called by the worker thread for synchronous calls instead of releasing them to the pool,
   * because the waiting thread still owns the object. The flag is written outside the monitor, but
   * waiters re-check it inside the monitor after notifyAll.
   */
  public void executed() {
    this.isNotNotified = false;
    synchronized (this) {
      notifyAll();
    }
  }

  /**
   * Cleans all referenced HomeDeviceSpi, DeviceClassObjectSpi, HomeDeviceError objects,
   * property name, property value and properties.
   */
  public void release() {
    // Drops references so a pooled instance does not keep devices or values alive. The type, mode,
    // status and flags are not reset, so every reuse must set them again.
    this.deviceSpi = null;
    this.dcoSpi = null;
    this.error = null;
    this.propertyName = null;
    this.propertyValue = null;
    this.properties = null;
    // Restores the default of asynchronous dispatch; a reused call stays asynchronous unless
    // setAsync(false) is called again.
    this.isAsync = true;
  }
}

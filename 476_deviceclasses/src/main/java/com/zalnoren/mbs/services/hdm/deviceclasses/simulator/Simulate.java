package com.zalnoren.mbs.services.hdm.deviceclasses.simulator;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

/**
 * A device control with operations for simulating the device presence.
 */
@Deprecated
public interface Simulate {
  
  /**
   * The default timeout.
   */
  long   DEFAULT_TIMEOUT = 1000 * 30;
  
  /**
   * The name of the operation for updating a device property.
   */
  static final String OPERATION_UPDATE_PROPERTY                     = "updateProperty";
  
  /**
   * The name of the operation for the "not initialized" status.
   */
  static final String OPERATION_STATUS_NOT_INITIALIZED               = "statusNotInitialized";
  
  /**
   * The name of the operation for the "not initialized" status with an error.
   */
  static final String OPERATION_STATUS_NOT_INITIALIZED_ERROR         = "statusNotInitializedError";
  
  /**
   * The name of the operation for the "online" status.
   */
  static final String OPERATION_STATUS_ONLINE                        = "statusOnline";
  
  /**
   * The name of the operation for the "online" status with an error.
   */
  static final String OPERATION_STATUS_ONLINE_ERROR                  = "statusOnlineError";
  
  /**
   * The name of the operation for the "offline" status.
   */
  static final String OPERATION_STATUS_OFFLINE                       = "statusOffline";

  /**
   * The name of the operation for the "initializing" status.
   */
  static final String OPERATION_STATUS_INITIALIZING                  = "statusInitializing";
  
  /**
   * The name of the operation for the "not configured" status.
   */
  static final String OPERATION_STATUS_NOT_CONFIGURED               = "statusNotConfigured";

  /**
   * The name of the operation for the "removing" status.
   */
  static final String OPERATION_STATUS_REMOVING                      = "statusRemoving";
  
  /**
   * The name of the operation for the "firmware updating" status.
   */
  static final String OPERATION_STATUS_FIRMWARE_UPDATING             = "statusFirmwareUpdating";
  
  /**
   * Updates the given device property with a new value.
   * 
   * @param name - the property name
   * @param newValue - the property's new value
   * @throws HomeDeviceException if updating the device property fails.
   */
  void updateProperty(String name, Map newValue) throws HomeDeviceException;
  
  /**
   * Sets the "not initialized" status.
   */
  void statusNotInitialized();
  
  /**
   * Sets the "not initialized" status with an error.
   * @param code the error code
   * @param description the error description
   */
  void statusNotInitializedError(int code, String description);
  
  /**
   * Sets the "online" status.
   */
  void statusOnline();
  
  /**
   * Sets the "online" status with an error.
   * @param code the error code
   */
  void statusOnlineError(String code);
  
  /**
   * Sets the "offline" status.
   * @param errorCode the error code
   * @param location the error location
   */
  void statusOffline(int errorCode, String location);

  /**
   * Sets the "initializing" status.
   * @param timeout the initialization timeout
   */
  void statusInitializing(long timeout);
  
  /**
   * Sets the "not configured" status.
   * @param code the error code
   * @param errorMessage the error message
   */
  void statusNotConfigured(int code, String errorMessage);

  /**
   * Sets the "removing" status.
   */
  void statusRemoving();

  /**
   * Sets the "firmware updating" status.
   */
  void statusFirmwareUpdating();

}

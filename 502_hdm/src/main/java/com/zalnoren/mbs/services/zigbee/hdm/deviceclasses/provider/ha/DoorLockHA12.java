package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ha;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The SDK service interface for the ZigBee Home Automation 1.2 Door Lock cluster
 */
@Deprecated
@ProviderType
public interface DoorLockHA12 
{

  /**
   * These lock state values are Integer values of PROPERTY_LOCK_STATE and getLockState.
   */
  public static final int LOCK_STATE_NOT_FULLY_LOCKED = 0x00;

  public static final int LOCK_SATE_LOCKED = 0x01;

  public static final int LOCK_SATE_UNLOCKED = 0x02;

  /**
   * These lock type codes run from 0x00 to 0x0a and are the only valid values of
   * PROPERTY_LOCK_TYPE.
   */
  public static final int TYPE_DEAD_BOLT = 0x00;

  public static final int TYPE_MAGNETIC = 0x01;

  public static final int TYPE_OTHER = 0x02;

  public static final int TYPE_MORTISE = 0x03;

  public static final int TYPE_RIM = 0x04;

  public static final int TYPE_LATCH_BOLT = 0x05;

  public static final int TYPE_CYLINDRICAL_LOCK = 0x06;

  public static final int TYPE_TUBULAR_LOCK = 0x07;

  public static final int TYPE_INTERCONECTED_LOCK = 0x08;

  public static final int TYPE_DEAD_LATCH = 0x09;

  public static final int TYPE_DOOR_FURNITURE = 0x0a;

  /**
   * These door state values are reported through PROPERTY_DOOR_STATE.
   */
  public static final int DOOR_STATE_OPEN = 0x00;

  public static final int DOOR_STATE_CLOSED = 0x01;

  public static final int DOOR_STATE_ERROR = 0x02;

  /**
   * These are the operating mode codes; setOperatingMode takes one of them and may reject other
   * values with IllegalArgumentException.
   */
  public static final int OPERATING_MODE_NORMAL = 0x00;

  public static final int OPERATING_MODE_VACATION = 0x01;

  public static final int OPERATING_MODE_PRIVACY = 0x02;

  public static final int OPERATING_MODE_NO_RF_LOCK_UNLOCK = 0x03;

  public static final int OPERATING_MODE_PASSAGE = 0x04;

  /**
   * There is no status code 0x02; the valid user statuses are 0x00, 0x01 and 0x03.
   */
  public static final int USER_STATUS_AVAILABLE = 0x00;

  public static final int USER_STATUS_ENABLED = 0x01;

  public static final int USER_STATUS_DISABLED = 0x03;

  /**
   * These user type codes are used by setPin, setUserType and getUserType.
   */
  public static final int USER_TYPE_UNRESTRICTED = 0x00;

  public static final int USER_TYPE_GUEST = 0x01;

  public static final int USER_TYPE_WEEK_DAY = 0x02;

  public static final int USER_TYPE_MASTER = 0x03;

  public static final int USER_TYPE_NON_ACCESS = 0x04;

  /**
   * <br>Type: Integer
   *  <br>Constraint: one of LOCK_STATE_NOT_FULLY_LOCKED, LOCK_SATE_LOCKED, LOCK_SATE_UNLOCKED 
   *  <br>ReadOnly: true
   *  <br>Required: true
   */
  public static final String PROPERTY_LOCK_STATE = "lockState";

  /**
   * <br>Type: Integer
   *  <br>Constraint: one of TYPE_DEAD_BOLT, TYPE_MAGNETIC, TYPE_OTHER, TYPE_MORTISE, TYPE_RIM, TYPE_LATCH_BOLT, TYPE_CYLINDRICAL_LOCK, TYPE_TUBULAR_LOCK, TYPE_INTERCONECTED_LOCK, TYPE_DEAD_LATCH, TYPE_DOOR_FURNITURE 
   *  <br>ReadOnly: true
   *  <br>Required: true
   */
  public static final String PROPERTY_LOCK_TYPE = "lockType";

  /**
   * <br>Type: Integer
   *  <br>Constraint: one of DOOR_STATE_OPEN, DOOR_STATE_CLOSED, DOOR_STATE_ERROR 
   *  <br>ReadOnly: true
   *  <br>Required: true
   */
  public static final String PROPERTY_DOOR_STATE = "doorState";

  /**
   * <br>Type: Integer
   *  <br>ReadOnly: true
   *  <br>Required: true
   */
  public static final String PROPERTY_NUMBER_OF_PIN_USERS = "numberOfPinUsers";

  /**
   * <br>Type: Integer
   *  <br>ReadOnly: true
   *  <br>Required: true
   */
  public static final String PROPERTY_MAX_PIN_LENGTH = "maxPinLength";

  /**
   * <br>Type: Integer
   *  <br>ReadOnly: true
   *  <br>Required: true
   */
  public static final String PROPERTY_MIN_PIN_LENGTH = "minPinLength";

  /**
   * <br>Type: Long
   *  <br>Units: sec
   *  <br>Required: true
   */
  public static final String PROPERTY_AUTO_RELOCK_TIME = "autoRelockTime";

  /**
   * <br>Type: Integer
   *  <br>Constraint: one of OPERATING_MODE_NORMAL, OPERATING_MODE_VACATION, OPERATING_MODE_PRIVACY, OPERATING_MODE_NO_RF_LOCK_UNLOCK, OPERATING_MODE_PASSAGE 
   *  <br>Required: true
   */
  public static final String PROPERTY_OPERATING_MODE = "operatingMode";

  /**
   * <br>Type: Integer[1..*]
   *  <br>Constraint: valid values are - OPERATING_MODE_NORMAL, OPERATING_MODE_VACATION, OPERATING_MODE_PRIVACY, OPERATING_MODE_NO_RF_LOCK_UNLOCK, OPERATING_MODE_PASSAGE 
   *  <br>ReadOnly: true
   *  <br>Required: true
   */
  public static final String PROPERTY_SUPPORTED_OPERATING_MODES = "supportedOperatingModes";

  /**
   * <br>Type: Boolean
   *  <br>Constraint: When the value is true the PIN code is expected when setting User Status, 
   * <br> Type or Weekday schedule
   *  <br>Required: true
   */
  public static final String PROPERTY_REQUIRE_PIN = "requirePin";

  /**
   * <br>Type: Boolean
   *  <br>Constraint: When this attribute has a value of true, this device will attempt to read 
   * <br>an incoming PIN code. When this attribute has a value of false, 
   * <br>this device will not attempt to read an incoming PIN code.
   *  <br>Required: true
   */
  public static final String PROPERTY_SEND_PIN_OTA = "sendPinOTA";

  /**
   *  <br>Operation Description: Lock command is used to secure door.
   *  <br>Arguments:
   *      <br> pin can be null 
   *<br>Return Values: void
   */
  public static final String OPERATION_LOCK = "lock";

  /**
   *  <br>Operation Description: Unlock command is used to open door
   *  <br>Arguments:
   *      <br> pin can be null 
   *<br>Return Values: void
   */
  public static final String OPERATION_UNLOCK = "unlock";

  /**
   *  <br>Operation Description: Toggle command is used to cycle between lock and unlock state. 
   * <br>If current state is locked then this command will unlock the easylock.
   * <br>If current state is unlocked then door lock cluster will resume "Auto relocking" cycle
   *  <br>Arguments:
   *      <br> pin can be null 
   *<br>Return Values: void
   */
  public static final String OPERATION_TOGGLE = "toggle";

  /**
   *  <br>Operation Description: Setting PIN code and optionally setting User Status and User Type as well.
   * <br>This command also creates new Users.
   *  <br>Arguments:
   *      <br> userId of type Integer 
   *      <br> userStatus  of type Integer 
   *      <br> userType  of type Integer 
   *      <br> pin  of type String 
   *<br>Return Values: void
   */
  public static final String OPERATION_SET_PIN = "setPin";

  /**
   *  <br>Operation Description: GetPin can be used to get pin code / users ID from door lock. 
   * <br>If enabled,
   *  <br>Arguments:
   *      <br> userId of type Integer 
   *<br>Return Values: String
   */
  public static final String OPERATION_GET_PIN = "getPin";

  /**
   *  <br>Operation Description: GetUserStatus can only be used to get User Status for User IDs that exist 
   * <br>on the door lock.
   *  <br>Arguments:
   *      <br> userId of type Integer 
   *<br>Return Values: Integer
   */
  public static final String OPERATION_GET_USER_STATUS = "getUserStatus";

  /**
   *  <br>Operation Description: SetUserStatus can only be used to change User Status for User IDs that 
   * <br>exist on the door lock
   *  <br>Arguments:
   *      <br> userId of type Integer 
   *      <br> userStatus  of type Integer 
   *<br>Return Values: void
   */
  public static final String OPERATION_SET_USER_STATUS = "setUserStatus";

  /**
   *  <br>Operation Description: GetUserType can only be used to get User Type for User IDs that exist on the door lock
   *  <br>Arguments:
   *      <br> userId of type Integer 
   *<br>Return Values: Integer
   */
  public static final String OPERATION_GET_USER_TYPE = "getUserType";

  /**
   *  <br>Operation Description: Type SetUserType can only be used to change User Type for User IDs that exist on the door lock
   *  <br>Arguments:
   *      <br> userId of type Integer 
   *      <br> userType  of type Integer 
   *<br>Return Values: void
   */
  public static final String OPERATION_SET_USER_TYPE = "setUserType";

  /**
   *  <br>Operation Description: Clear PIN command can be used to clear a single PIN, or clear all User PINs. 
   * <br>If the User ID received is 65535 then the PIN for each possible User between User 1 and the MaxPinLength are cleared.
   *  <br>Arguments:
   *      <br> userId of type Integer 
   *<br>Return Values: void
   */
  public static final String OPERATION_CLEAR_PIN = "clearPin";

  /**
   * <br>Returns: one of LOCK_STATE_NOT_FULLY_LOCKED, LOCK_SATE_LOCKED, LOCK_SATE_UNLOCKED
   */
  public int getLockState() throws HomeDeviceException;

  /**
   * <br>Returns: one of TYPE_DEAD_BOLT, TYPE_MAGNETIC, TYPE_OTHER, TYPE_MORTISE, TYPE_RIM, TYPE_LATCH_BOLT, TYPE_CYLINDRICAL_LOCK, TYPE_TUBULAR_LOCK, TYPE_INTERCONECTED_LOCK, TYPE_DEAD_LATCH, TYPE_DOOR_FURNITURE
   */
  public int getLockType() throws HomeDeviceException;

  /**
   * <br>Returns: one of DOOR_STATE_OPEN, DOOR_STATE_CLOSED, DOOR_STATE_ERROR
   */
  public int getDoorState() throws HomeDeviceException;

  /**
   * This getter, like the two PIN length getters below, is read-only with no matching setter.
   */
  public int getNumberOfPinUsers() throws HomeDeviceException;

  public int getMaxPinLength() throws HomeDeviceException;

  /**
   * The PIN passed to setPin must be at least this long and no longer than getMaxPinLength.
   */
  public int getMinPinLength() throws HomeDeviceException;

  /**
   * <br>Returns: in sec.
   */
  public long getAutoRelockTime() throws HomeDeviceException;

  /**
   * <br>Required: true
   *  <br>Param:  in sec.
   */
  public void setAutoRelockTime(long arg) throws HomeDeviceException;

  /**
   * <br>Returns: one of OPERATING_MODE_NORMAL, OPERATING_MODE_VACATION, OPERATING_MODE_PRIVACY, OPERATING_MODE_NO_RF_LOCK_UNLOCK, OPERATING_MODE_PASSAGE
   */
  public int getOperatingMode() throws HomeDeviceException;

  /**
   * <br>Required: true
   * <br>Constraint: one of OPERATING_MODE_NORMAL, OPERATING_MODE_VACATION, OPERATING_MODE_PRIVACY, OPERATING_MODE_NO_RF_LOCK_UNLOCK, OPERATING_MODE_PASSAGE
   *  <br>Param:  one of OPERATING_MODE_NORMAL, OPERATING_MODE_VACATION, OPERATING_MODE_PRIVACY, OPERATING_MODE_NO_RF_LOCK_UNLOCK, OPERATING_MODE_PASSAGE
   */
  public void setOperatingMode(int arg) throws IllegalArgumentException, HomeDeviceException;

  /**
   * <br>Required: true
   * <br>Returns: valid values are - OPERATING_MODE_NORMAL, OPERATING_MODE_VACATION, OPERATING_MODE_PRIVACY, OPERATING_MODE_NO_RF_LOCK_UNLOCK, OPERATING_MODE_PASSAGE
   */
  public int[] getSupportedOperatingModes() throws HomeDeviceException;

  /**
   * <br>Required: true
   * <br>Constraint: When the value is true the PIN code is expected when setting User Status, 
   * <br> Type or Weekday schedule
   */
  public boolean getRequirePin() throws HomeDeviceException;

  /**
   * <br>Required: true
   * <br>Constraint: When the value is true the PIN code is expected when setting User Status, 
   * <br> Type or Weekday schedule
   *  <br>Param:  When the value is true the PIN code is expected when setting User Status, 
   * <br> Type or Weekday schedule
   */
  public void setRequirePin(boolean arg) throws HomeDeviceException;

  /**
   * <br>Constraint: When this attribute has a value of true, this device will attempt to read 
   * <br>an incoming PIN code. When this attribute has a value of false, 
   * <br>this device will not attempt to read an incoming PIN code.
   */
  public boolean getSendPinOTA() throws HomeDeviceException;

  /**
   * <br>Required: true
   * <br>Constraint: When this attribute has a value of true, this device will attempt to read 
   * <br>an incoming PIN code. When this attribute has a value of false, 
   * <br>this device will not attempt to read an incoming PIN code.
   *  <br>Param:  When this attribute has a value of true, this device will attempt to read 
   * <br>an incoming PIN code. When this attribute has a value of false, 
   * <br>this device will not attempt to read an incoming PIN code.
   */
  public void setSendPinOTA(boolean arg) throws HomeDeviceException;

  /**
   *  <br>Operation Description: Lock command is used to secure door.
   *  <br>Params:
   *      <br> pin - can be null
   *<br>Return Values: void
   *
   *  @param pin
   */
  public void lock(String pin) throws IllegalArgumentException, HomeDeviceException;

  /**
   *  <br>Operation Description: Unlock command is used to open door
   *  <br>Params:
   *      <br> pin - can be null
   *<br>Return Values: void
   *
   *  @param pin
   */
  public void unlock(String pin) throws IllegalArgumentException, HomeDeviceException;

  /**
   *  <br>Operation Description: Toggle command is used to cycle between lock and unlock state. 
   * <br>If current state is locked then this command will unlock the easylock.
   * <br>If current state is unlocked then door lock cluster will resume "Auto relocking" cycle
   *  <br>Params:
   *      <br> pin - can be null
   *<br>Return Values: void
   *
   *  @param pin
   */
  public void toggle(String pin) throws IllegalArgumentException, HomeDeviceException;

  /**
   *  <br>Operation Description: GetUserStatus can only be used to get User Status for User IDs that exist 
   * <br>on the door lock.
   *  <br>Params:
   *      <br> userId 
   *<br>Return Values: one of USER_STATUS_AVAILABLE, USER_STATUS_ENABLED, USER_STATUS_DISABLED
   *
   *  @param userId
   */
  public int getUserStatus(int userId) throws HomeDeviceException;

  /**
   *  <br>Operation Description: SetUserStatus can only be used to change User Status for User IDs that 
   * <br>exist on the door lock
   *  <br>Params:
   *      <br> userId 
   *      <br> userStatus - one of USER_STATUS_AVAILABLE, USER_STATUS_ENABLED, USER_STATUS_DISABLED
   *<br>Return Values: void
   *
   *  @param userId
   *  @param userStatus
   */
  public void setUserStatus(int userId, int userStatus) throws IllegalArgumentException, HomeDeviceException;

  /**
   *  <br>Operation Description: GetUserType can only be used to get User Type for User IDs that exist on the door lock
   *  <br>Params:
   *      <br> userId 
   *<br>Return Values: one of USER_TYPE_UNRESTRICTED, USER_TYPE_GUEST, USER_TYPE_WEEK_DAY, USER_TYPE_MASTER, USER_TYPE_NON_ACCESS
   *
   *  @param userId
   */
  public int getUserType(int userId) throws HomeDeviceException;

  /**
   *  <br>Operation Description: Type SetUserType can only be used to change User Type for User IDs that exist on the door lock
   *  <br>Params:
   *      <br> userId 
   *      <br> userType - one of USER_TYPE_UNRESTRICTED, USER_TYPE_GUEST, USER_TYPE_WEEK_DAY, USER_TYPE_MASTER, USER_TYPE_NON_ACCESS
   *<br>Return Values: void
   *
   *  @param userId
   *  @param userType
   */
  public void setUserType(int userId, int userType) throws HomeDeviceException;

  /**
   *  <br>Operation Description: Setting PIN code and optionally setting User Status and User Type as well.
   * <br>This command also creates new Users.
   *  <br>Params:
   *      <br> userId 
   *      <br> userStatus - Valid only if if it has already been a PIN. 
   * <br> One of USER_STATUS_AVAILABLE, USER_STATUS_ENABLED, USER_STATUS_DISABLED
   *      <br> userType - Valid only if if it has already been a PIN. 
   * <br> One of USER_TYPE_UNRESTRICTED, USER_TYPE_GUEST, USER_TYPE_WEEK_DAY, USER_TYPE_MASTER, USER_TYPE_NON_ACCESS
   *      <br> pin - minimum length is specified by the MinPinLength 
   * <br> attribute and the maximum length is specified by the MaxPinLength 
   * <br> attribute.
   *<br>Return Values: void
   *
   *  @param userId
   *  @param userStatus
   *  @param userType
   *  @param pin
   */
  public void setPin(int userId, int userStatus, int userType, String pin) throws IllegalArgumentException, HomeDeviceException;

  /**
   *  <br>Operation Description: GetPin can be used to get pin code / users ID from door lock. 
   * <br>If enabled,
   *  <br>Params:
   *      <br> userId - to get code related to user id, or 0xFFFE - to get code based on next code index.
   *<br>Return Values: String
   *
   *  @param userId
   */
  public String getPin(int userId) throws IllegalArgumentException, HomeDeviceException;

  /**
   *  <br>Operation Description: Clear PIN command can be used to clear a single PIN, or clear all User PINs. 
   * <br>If the User ID received is 65535 then the PIN for each possible User between User 1 and the MaxPinLength are cleared.
   *  <br>Params:
   *      <br> userId 
   *<br>Return Values: void
   *
   *  @param userId
   */
  public void clearPin(int userId) throws IllegalArgumentException, HomeDeviceException;

}

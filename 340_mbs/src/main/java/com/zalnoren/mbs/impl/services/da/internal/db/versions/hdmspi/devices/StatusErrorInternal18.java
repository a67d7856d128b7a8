package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

/**
 * Used to describe the status of an object.
 */
public class StatusErrorInternal18 {
  
  /**
   * Numeric codes used in place of an enum. They are meaningful only when isPredefinedCode is
   * true; otherwise the same int may stand for some other, non-predefined code.
   */
  public static final int CODE_DEVICE_NOT_ACCESSIBLE     = 1;
  public static final int CODE_DEVICE_BROKEN             = 2;
  public static final int CODE_DEVICE_DATA_INSUFFICIENT  = 3;
  public static final int CODE_DEVICE_COMMUNICATION_ERROR= 4;
  public static final int CODE_NO_PROTOCOL_ADAPTER       = 5;
  public static final int CODE_IN_DUTY_CYCLE             = 6;
  public static final int CODE_CONFIGURATION_NOT_APPLIED = 7;
  public static final int CODE_CONFIGURATION_NOT_VALID   = 8;
  public static final int CODE_DEVICE_REMOVED_LOCALLY    = 9;
  
  
  /**
   * These four are public and may be compared by reference from outside; the rest are reached only
   * through create.
   */
  public static final StatusErrorInternal18 ERROR_NO_ADAPTER = new StatusErrorInternal18(
      true, CODE_NO_PROTOCOL_ADAPTER, null);
  public static final StatusErrorInternal18 ERROR_NOT_ACCESSIBLE = new StatusErrorInternal18(
      true, CODE_DEVICE_NOT_ACCESSIBLE, null);
  public static final StatusErrorInternal18 ERROR_NOT_VALID = new StatusErrorInternal18(
      true, CODE_CONFIGURATION_NOT_VALID, null);
  public static final StatusErrorInternal18 ERROR_NOT_APPLIED = new StatusErrorInternal18(
      true, CODE_CONFIGURATION_NOT_APPLIED, null);
  private static final StatusErrorInternal18 ERROR_BROKEN = new StatusErrorInternal18(
      true, CODE_DEVICE_BROKEN, null);
  private static final StatusErrorInternal18 ERROR_DATA_INSUFFICIENT = new StatusErrorInternal18(
      true, CODE_DEVICE_DATA_INSUFFICIENT, null);
  private static final StatusErrorInternal18 ERROR_COMMUNICATION_ERROR = new StatusErrorInternal18(
      true, CODE_DEVICE_COMMUNICATION_ERROR, null);
  private static final StatusErrorInternal18 ERROR_IN_DUTY_CYCLE = new StatusErrorInternal18(
      true, CODE_IN_DUTY_CYCLE,  null);
  private static final StatusErrorInternal18 ERROR_REMOVED_LOCALLY = new StatusErrorInternal18(
      true, CODE_DEVICE_REMOVED_LOCALLY, null);

  
  private boolean isPredefinedCode;
  private int code;
  /**
   * The message that describes the cause of the error or <code>null</code>.
   */
  private String message;

  /**
   * Creates {@link StatusErrorInternal18} instance.
   * @param isPredefinedCode whether the code is one of the predefined codes
   * @param code the error code
   * @param message the error message, may be <code>null</code>
   */
  private StatusErrorInternal18(boolean isPredefinedCode, int code, String message) {
    this.isPredefinedCode = isPredefinedCode;
    this.code = code;
    this.message = message;
  }

  /**
   * The shared instance is returned only when the message is null and the code is flagged
   * predefined. Example: create(false, 2, null) gives a new object, while create(true, 2, null)
   * gives ERROR_BROKEN.
   */
  public static StatusErrorInternal18 create(final boolean isPredefinedCode, final int code, final String message){
    if (message == null && isPredefinedCode) {
      switch (code) {
      case CODE_DEVICE_NOT_ACCESSIBLE:
        return ERROR_NOT_ACCESSIBLE;
      case CODE_DEVICE_BROKEN:
        return ERROR_BROKEN;
      case CODE_DEVICE_DATA_INSUFFICIENT:
        return ERROR_DATA_INSUFFICIENT;
      case CODE_DEVICE_COMMUNICATION_ERROR:
        return ERROR_COMMUNICATION_ERROR;
      case CODE_NO_PROTOCOL_ADAPTER:
        return ERROR_NO_ADAPTER;
      case CODE_CONFIGURATION_NOT_APPLIED:
        return ERROR_NOT_APPLIED;
      case CODE_CONFIGURATION_NOT_VALID:
        return ERROR_NOT_VALID;
      case CODE_IN_DUTY_CYCLE:
        return ERROR_IN_DUTY_CYCLE;
      case CODE_DEVICE_REMOVED_LOCALLY:
        return ERROR_REMOVED_LOCALLY;
      // A predefined flag with an int outside 1..9 still gets a new instance that keeps the flag
      // as given.
      default:
        break;
      }
    }
    return new StatusErrorInternal18(isPredefinedCode, code, message);
  }
  

  /**
   * Tells whether getCode should be read against the CODE_ constants above.
   */
  public boolean isPredefinedCode(){
    return isPredefinedCode;
  }
  /**
   * Returns the error code passed into {@link #create(boolean, int, String)}.
   */
  public int getCode() {
    return code;
  }

  
  /**
   * Allows to retrieve the message passed into {@link #create(boolean, int, String)}.
   * @return message that describes the cause of the error or <code>null</code> if the message is not specified
   */
  public String getMessage() {
    return message;
  }
}

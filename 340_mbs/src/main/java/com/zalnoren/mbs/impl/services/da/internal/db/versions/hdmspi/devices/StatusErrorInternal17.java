package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

/**
 * Used to describe the status of an object.
 */
public class StatusErrorInternal17 {

  
  /**
   * Shared instances for every known code with no message, so create returns the same object for
   * the same code instead of allocating.
   */
  private static final StatusErrorInternal17 ERROR_NO_ADAPTER = new StatusErrorInternal17(ErrorCodeInternal17.NO_PROTOCOL_ADAPTER,
      null);
  private static final StatusErrorInternal17 ERROR_NOT_ACCESSIBLE = new StatusErrorInternal17(
      ErrorCodeInternal17.DEVICE_NOT_ACCESSIBLE, null);
  private static final StatusErrorInternal17 ERROR_NOT_VALID = new StatusErrorInternal17(
      ErrorCodeInternal17.CONFIGURATION_NOT_VALID, null);
  private static final StatusErrorInternal17 ERROR_NOT_APPLIED = new StatusErrorInternal17(
      ErrorCodeInternal17.CONFIGURATION_NOT_APPLIED, null);
  private static final StatusErrorInternal17 ERROR_BROKEN = new StatusErrorInternal17(
      ErrorCodeInternal17.DEVICE_BROKEN, null);
  private static final StatusErrorInternal17 ERROR_DATA_INSUFFICIENT = new StatusErrorInternal17(
      ErrorCodeInternal17.DEVICE_DATA_INSUFFICIENT, null);
  private static final StatusErrorInternal17 ERROR_COMMUNICATION_ERROR = new StatusErrorInternal17(
      ErrorCodeInternal17.DEVICE_COMMUNICATION_ERROR, null);
  private static final StatusErrorInternal17 ERROR_IN_DUTY_CYCLE = new StatusErrorInternal17(
      ErrorCodeInternal17.IN_DUTY_CYCLE,  null);
  private static final StatusErrorInternal17 ERROR_REMOVED_LOCALLY = new StatusErrorInternal17(
      ErrorCodeInternal17.DEVICE_REMOVED_LOCALLY, null);

  
  private ErrorCodeInternal17 code;
  /**
   * The message that describes the cause of the error or <code>null</code>.
   */
  private String message;

  /**
   * Creates {@link StatusErrorInternal17} instance.
   * @param code the error code
   * @param message the error message, may be <code>null</code>
   */
  private StatusErrorInternal17(ErrorCodeInternal17 code, String message) {
    this.code = code;
    this.message = message;
  }

  /**
   * With a null message a known code yields its shared instance, so callers must not expect a
   * distinct object per call. Any non-null message, or a code not in the switch, always gets a new
   * instance.
   */
  public static StatusErrorInternal17 create(final ErrorCodeInternal17 code, final String message){
    if (message == null) {
      switch (code) {
      case DEVICE_NOT_ACCESSIBLE:
        return ERROR_NOT_ACCESSIBLE;
      case DEVICE_BROKEN:
        return ERROR_BROKEN;
      case DEVICE_DATA_INSUFFICIENT:
        return ERROR_DATA_INSUFFICIENT;
      case DEVICE_COMMUNICATION_ERROR:
        return ERROR_COMMUNICATION_ERROR;
      case NO_PROTOCOL_ADAPTER:
        return ERROR_NO_ADAPTER;
      case CONFIGURATION_NOT_APPLIED:
        return ERROR_NOT_APPLIED;
      case CONFIGURATION_NOT_VALID:
        return ERROR_NOT_VALID;
      case IN_DUTY_CYCLE:
        return ERROR_IN_DUTY_CYCLE;
      case DEVICE_REMOVED_LOCALLY:
        return ERROR_REMOVED_LOCALLY;
      // Codes without a shared instance fall through and are allocated with a null message.
      default:
        break;
      }
    }
    return new StatusErrorInternal17(code, message);
  }
  
  /**
   * Returns the error code passed into {@link #create(ErrorCodeInternal17, String)}.
   */
  public ErrorCodeInternal17 getCode() {
    return code;
  }

  
  /**
   * Allows to retrieve the message passed into {@link #create(ErrorCodeInternal17, String)}.
   * @return message that describes the cause of the error or <code>null</code> if the message is not specified
   */
  public String getMessage() {
    return message;
  }
}

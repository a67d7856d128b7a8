package com.zalnoren.mbs.services.law;

/**
 * Thrown when an exception occurs during locking, wiping 
 * or factory reset.
 */
public class LockAndWipeException extends Exception {
  /**
   * Represents unknown error.
   */
  public static final int UNKNOWN_ERROR = 0;
  
  /**
   * Represents full locking error.
   */
  public static final int FULLY_LOCK_FAILED = 1;
  
  /**
   * Represents partial locking error.
   */
  public static final int PARTIALLY_LOCK_FAILED = 2;
  
  /**
   * Represents unlocking error.
   */
  public static final int UNLOCK_FAILED = 3;
  
  /**
   * Represents factory reset error.
   */
  public static final int FACTORY_RESET_FAILED = 4;
  
  /**
   * Represents wipe error.
   */
  public static final int WIPE_FAILED = 5;
  
  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = -7063875752030362506L;
  
  /**
   * The error code.
   */
  private int errorCode;
  
  /**
   * Default LockAndWipeException constructor.
   */
  public LockAndWipeException() {
    // The same value a plain int field already holds, so this only makes the default explicit.
    errorCode = UNKNOWN_ERROR;
  }
  
  /**
   * LockAndWipeException constructor.
   * 
   * @param message The exception message
   */
  public LockAndWipeException(String message) {
    // Leaves errorCode at 0, which equals UNKNOWN_ERROR, as do the other constructors that take no
    // code.
    super(message);
  }
  
  /**
   * LockAndWipeException constructor.
   * 
   * @param message The exception message
   * @param cause The exception cause
   */
  public LockAndWipeException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * LockAndWipeException constructor.
   * 
   * @param message The exception message
   * @param cause The exception cause
   * @param errorCode The error code
   */
  public LockAndWipeException(String message, Throwable cause, int errorCode) {
    // Delegates first so message and cause are set, then overrides the default code with the given
    // one, which is not range checked.
    this(message, cause);
    this.errorCode = errorCode;
  }
  
  /**
   * Returns the exception error code.
   * 
   * @return the exception error code
   */
  public int getErrorCode() {
    // Returns UNKNOWN_ERROR (0) unless the three-argument constructor supplied a code.
    return errorCode;
  }

}

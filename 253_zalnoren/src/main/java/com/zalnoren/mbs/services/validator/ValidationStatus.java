package com.zalnoren.mbs.services.validator;

/**
 * This class is returned after validating a file or a bundle, and
 * keep informations about the object was validated.
 */
public interface ValidationStatus
{
  /**
   * Signifies that file's signature was successfully validated.
   */
  public static final int OK = 0;
  
  /**
   * Signifies that file's signature is invalid.
   */
  public static final int ERROR = OK + 1;

  /**
   * Gets the status of the validation.
   * 
   * @return <code>ValidationStatus.OK</code> (if file is successfully validated) 
   * or
   * <code>ValidationStatus.ERROR</code> (if file is not validated).
   */
  public int getStatus();
  
  /**
   * Gets the id of the bundle cause the failed validation.
   * 
   * @return bundle id responsible for failing the validation or -1 for framework validation.
   * @throws RuntimeException if the bundle we are examining is validated successfully.
   */
  public long getBundleId();
  
  /**
   * Gets the message describes the causes of the validation fail.
   * 
   * @return the message with the reason of the validation fail.
   * @throws RuntimeException 
   * if the firmware image (or the bundle) is validated successfully.
   */
  public String getMessage();
  
  /**
   * Gets the cause of the validation fail.
   * 
   * @return the cause of the validation fail.
   * @throws RuntimeException 
   * if the firmware image (or the bundle) is validated successfully.
   */
  public Throwable getCause();
}

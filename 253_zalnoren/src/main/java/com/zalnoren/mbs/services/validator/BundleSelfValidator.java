package com.zalnoren.mbs.services.validator;

import org.osgi.framework.BundleContext;

/**
 * This interface is intended to be implemented by the developers 
 * to provide custom bundle validation functionality.
 * 
 * To implement this interface, validator-fragment manifest header 
 * must be added to the bundle. 
 * The header specifies that the current bundle can provide validation 
 * functionality. The header must point to the full name 
 * (i.e. including the package) of the class implementing (text based)   
 * this one, also the class itself must be MBS priviliged. 
 * 
 * <p>Example:
 * <pre>
 *   MBS-Validator-Fragment: 
 *      com.peoject.validator.MyBundleSelfValidator
 * </pre>
 *
 * The validator-fragment header must exist in the manifest file of the bundle
 * implementing the validator, respectively BundleSelfValidator interface. 
 * It is set as the header's value and contains 
 * the full package name where the validator implementation is defined 
 * and the java class name to invoke.  
 * 
 * When the service is started, it first performs validation for the framework
 * and the bundles installed in it. 
 * 
 * * If the framework is invalid, the system is not started.
 * * In case the bundle is invalid and is started auto start or is MBS priviliged,
 * the bundle is not started. 
 * 
 * @see ValidatorService
 */
public interface BundleSelfValidator 
{
  /**
   * Validation method.
   * 
   * @param context The services BundleContext (for framework validation it is null).
   * @return ValidationStatus 
   */
  public ValidationStatus validate(BundleContext context);
}

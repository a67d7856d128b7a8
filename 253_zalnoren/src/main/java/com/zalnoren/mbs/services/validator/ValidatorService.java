package com.zalnoren.mbs.services.validator;

import java.io.InputStream;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * This service provides validation for firmware image, single bundle and a list 
 * of bundles.
 * 
 * The service base on the MBS Signature Service and MBS Chain Certificate services
 * to provide framework and bundle validation functionality.
 */
public interface ValidatorService 
{
  /**
   * Custom header in the manifest, which is for the check of corresponding system
   * property values. It defines custom bundle based validations.
   * The value of this header is the name of the class for custom validation. 
   * 
   * <p>Example:
   * <pre>
   *   MBS-Validator-Fragment: 
   *      com.peoject.validator.MyValidatorImpl
   * </pre>
   */
  public static final String VALIDATOR_FRAGMENT_HEADER = "MBS-Validator-Fragment";
  /**
   * Custom header in the manifest, which is for the check of signature and certificate chain of the class for
   * custom validation. If the signature validation fails the bundle is not started.
   * All fragments and bundles with this header fail if MBS-Validator-Fragment header is not installed too.
   * 
   * The value of this header is the name of the class implementing BundleSelfValidator interface. 
   * The class must be MBS priviliged.
   * <p>Example:
   * <pre>
   *   MBS-Validator-Class: 
   *      com.peoject.validator.MyBundleSelfValidator
   * </pre>
   */
  public static final String VALIDATOR_CLASS_HEADER = "MBS-Validator-Class";
  
  /**
   * Verifies the framework including the bundles installed in it.
   * Initially the framework is checked for valid digital signature, then the
   * bundles. There is one mandatory step for validation, which always takes
   * place. This is to check if the chain certificate of the framework and 
   * the bundle is valid and after that the bundle has valid digital signature.
   * Optionally to this step comes the system then check if can find "MBS-Validator-Fragment" header
   * in the manifest. If this is found the bundle validation is performed according 
   * to the custom rules. The third step is to to find "MBS-Validator-Class" header in the manifest.
   * If this is found the signature and the chain certificate validation is performed for the current bundle.
   * 
   * @return a vector filled with ValidationStatus objects
   * (containing either the validation results of the framework to the index 0 
   * or the validation results of the bundles to the other indexes), 
   * or null otherwise. There are two types of validation results 
   * the main framework and its bundles. In many cases you are able to recognize 
   * which bundle is failed. If you're not so sure and you have to require more 
   * special rules for validation you can use the next methods.
   * 
   * @see ValidatorService#VALIDATOR_FRAGMENT_HEADER
   * @see ValidatorService#VALIDATOR_CLASS_HEADER
   */
  public Vector<ValidationStatus> validate();
  
  /**
   * Verifies the new framework including the bundles installed in it.
   * First the framework is checked for valid digital signature, 
   * then the bundles.
   * 
   * Validation for the current framework is performed after all the bundles
   * for the new framework are successfully validated.
   * 
   * @param firmware firmware jar containing the new OSGi framework and bundles.
   * Any files in the jar except the new OSGi framework and bundles are ignored.
   * @return a vector filled with ValidationStatus objects
   * (containing either the validation results of the framework to the index 0 
   * or the validation results of the bundles to the other indexes), 
   * or null otherwise. There are two types of validation results 
   * the main framework and its bundles. In many cases you are able to recognize 
   * which bundle is failed. If you're not so sure and you have to require more 
   * special rules for validation you can use the next methods.
   * 
   * @see ValidatorService#VALIDATOR_FRAGMENT_HEADER 
   * @see ValidatorService#VALIDATOR_CLASS_HEADER
   * @see ValidatorService#validateBundles(Bundle[])
   */
  public Vector<ValidationStatus> validateFw(InputStream firmware);
  
  /**
   * Bundles's verification has main two parts.
   * First is SCAS related validation, which is for the bundles digital signature,
   * its certificate chain and the keys. 
   * Second is checks for corresponding system property values. It defines custom 
   * bundle based validations.
   * 
   * @param bundles a list of bundles to be validated.
   * @return a vector of ValidationStatus elements to match each indexed bundle
   * which has validation status and all the information (i.g. message, cause)
   * about the validation process.
   * 
   * @see ValidatorService#VALIDATOR_FRAGMENT_HEADER
   * @see ValidatorService#VALIDATOR_CLASS_HEADER
   */
  public Vector<ValidationStatus> validateBundles(Bundle[] bundles);
}

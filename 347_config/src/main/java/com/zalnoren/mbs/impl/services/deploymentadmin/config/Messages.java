/*
 * Holds the message templates of the configuration resource processor as string constants. Callers
 * pass a template and its arguments to NLS.fmt, which fills the {0}, {1} and {2} placeholders by
 * position, as ConfigObject does with a configuration PID. The class is final and has a private
 * constructor, so it serves only as a holder of constants.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.config;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {


  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.deploymentadmin.config.messages";

  /**
   * The language that the messages are for.
   */
  public static final String LOCALE = "";

  public static final String CONFIGADMIN_UNAVAILABLE = "ConfigurationAdmin service is not available!";
  public static final String ERROR_LOADING_CONFIG = "Error on loading configuration for '{0}'";
  public static final String NO_OCDS_FOR_RESOURCE = "There are no OCDs for resource ID {0}";
  public static final String INSTALLING_AUTOCONFIGURATION = "Installing '{0}' which contains auto configuration";
  public static final String DB_LIST_FAILED = "DB list failed !";
  /**
   * Its one argument is the attribute reference; the text states that cardinality 0 allows a
   * single value.
   */
  public static final String CARDINALITY_INVALID_VALUE = "The cardinality 0 requires single value! The attribute's reference is: {0}";
  public static final String ERROR_DELETING_CONFIGURATION = "Exception while deleting configuration {0} !";
  public static final String DB_CLEAN_FAIL = "DB clean failed for Deployment Package: {0}";
  public static final String ERROR_LISTING_CONFIGS = "Exception while listing configurations!";
  public static final String CANT_GET_CONFIGURATION = "Cannot get configuration for bundle {0}";
  public static final String BUNDLE_TAG_MISSING = "Bundle tag is required, but is missing for PID {0}";
  public static final String UPDATING_AUTOCONFIGURATION = "Updating '{0}' which contains auto configuration";
  /**
   * Takes three arguments in order: the array name, the attribute and the maximum size. fmt with
   * "a", "b" and 5 gives "Attribute array 'a'. b has a maximum size of 5".
   */
  public static final String ARRAY_SIZE_EXCEEDED = "Attribute array '{0}'. {1} has a maximum size of {2}";
  /**
   * Takes the PID first and the resource name second, so arguments passed in the other order
   * produce a misleading message.
   */
  public static final String CONFIG_NOT_FOUND = "Configuration with PID '{0}' for the resource '{1}' was not found!";
  public static final String NO_SUCH_ATTR_TYPE = "No such attribute type '{0}'";
  public static final String ERROR_DELETING_CONFIG = "Error on deleting configurations for '{0}'";
  public static final String CONFIGURATION_CREATED = "Configuration with PID '{0}' for bundle '{1}' has been created";
  /**
   * Takes three arguments in order: PID, alias, factory PID.
   */
  public static final String FACTORY_CONFIGURATION_CREATED = "Factory configuration with PID '{0}', alias '{1}', factory PID '{2}' has been created";
  public static final String CONFIG_ADMIN_UNAVAILABLE = "ConfigurationAdmin service is not available !";
  public static final String ERROR_UPDATING_CONFIGURATION = "Exception while updating configuration {0} !";
  public static final String ERROR_SAVING_CONFIG = "Error on saving configuration for '{0}'";
  public static final String DB_UNAVAILABLE = "DBManager service is not available!";
  public static final String NO_DEFAULT_ATTR_VALUE = "The default attribute's value is missing! The attribute id is: {0}";
  public static final String UNINSTALLING_AUTOCONFIGURATION = "Uninstalling '{0}' which contains auto configuration";
  /**
   * Has the same three-argument order as ARRAY_SIZE_EXCEEDED, but the text has no space after the
   * period.
   */
  public static final String VECTOR_SIZE_EXCEEDED = "Attribute vector '{0}'.{1} has a maximum size of {2}";
  public static final String OBJECT_CLASS_CREATOR_UNAVAILABLE = "ObjectClassCreator service is not available!";
  /**
   * Has no placeholder, so fmt arguments would have nowhere to go; the text reads the same with or
   * without them.
   */
  public static final String BUNDLE_NOT_IN_DP = "Only bundles in this Deployment Package can be configured";
  public static final String ERROR_SAVING_CONFIGS = "Error on saving configurations for '{0}'";
  public static final String NO_ATTRIBUTE_DEFINITION = "Attribute '{0}' has no attribute definition in '{1}'";
  /**
   * Has no placeholder either; the text is fixed.
   */
  public static final String DEPLOYMENT_SESSION_NULL = "The Deployment Session is null";
  
  // The constructor of this Messages class is declared private, so this
  // class cannot be instanciated.
  private Messages() {
  }

}

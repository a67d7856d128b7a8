/*
 * Holds, as string constants on an NLS subclass, the texts the Metatype Loader classes write to
 * their log. LoaderStorage passes several of them straight to its log, such as ERROR_STORAGE_INIT
 * and ERROR_LOADING_FW_STATE. It formats ERROR_REMOVING_PID_INFO with NLS.fmt. Placeholders {0},
 * {1} and {2} mark the arguments a caller must supply when formatting a text.
 */
package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Messages container class.
 */
public final class Messages extends NLS {
  /**
   * Private so the class is never instantiated; its members are only read as static constants.
   */
  private Messages() {    
  }

  // The name of the message bundle.
  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.metatype.loader.messages";
    
  // The locale. 
  public static final String LOCALE = "";

  /**
   * Takes three arguments in this order: the configuration pid, its previous location and the host
   * bundle location.
   */
  public static final String CONFIGURATION_LOCATION_CHANGED             = "Configuration {0} location changed from {1} to host bundle location {2}.";
  /**
   * Logged with the IOException when LoaderStorage cannot obtain its custom DB; the storage then
   * stays unusable until a new DBManager registration event reinitializes it.
   */
  public static final String ERROR_STORAGE_INIT                         = "Error initializing db storage!";
  public static final String WRONG_MTP_VERSION                          = "Wrong MTP version detected for PID: {0}";
  public static final String ERROR_CHANGING_CONFIGURATION_LOCATION      = "Error changing configuration {0} location to match the host bundle location.";
  public static final String ERROR_PRIVILEGED_CALL                      = "Error {0} in privileged call to metaDataChanged method for pid {1}";
  /**
   * Logged by storeFwState when setting or saving the fws node throws.
   */
  public static final String ERROR_SAVE_FW_STATE                        = "Error saving Fw state";
  public static final String VERSION_STORAGE                            = "Version  from storage: {0}";
  public static final String ERROR_PROCESSING_UNINSTALLED_BUNDLE        = "Error processing uninstalled bundle {0}";
  public static final String NO_PID_PROCESS                             = "No PIDs to process.";
  public static final String XML_RESOURCE_PID_PROCESSED                 = "XML resource and PID to be processed: {0} {1}";
  public static final String PROCESSING_BUNDLE                          = "Processing bundle: {0}";
  /**
   * {0} is the configuration pid and {1} the attribute where loading failed.
   */
  public static final String ERROR_LOADING_INITIAL_CONFIG_PROBLEM_ATTRIBUTE = "Error while loading initial configuration {0} to CM. Problem at attribute: {1}";
  public static final String NO_DEFAULT_VALUE                           = "No default value for attribute {0} of {1}.";
  public static final String ACCESS_DENIED                              = "Access denied {0} for bundle {1}";
  public static final String MUST_BE_PROCESSED                          = "MUST BE REALLY PROCESSED: {0}";
  public static final String MTP_CHANGED                                = "MTP Changed: {0} ev {1} sourceType {2} bundleid {3}";
  public static final String PID_ADDED_EVENT                            = "Pid ADDED EVENT: {0}";
  public static final String INITIAL_CONFIGURATION_DATA                 = "Initial configuration data of PID: {0}  has been processed.";
  /**
   * {0} is the factory pid and {1} the bundle whose factory configurations are skipped.
   */
  public static final String CONFIGURATION_FACTORY_PID_EXIST            = "Configurations with factory PID {0} already exist. Configuration(s) of bundle {1} will not be processed.";
  public static final String ERROR_PROCESSING_INSTALLED_BUNDLE          = "Error while processing installed bundle {0}";
  public static final String FACTORY_CONFIG_HEADER_PROCESSED            = "Factory config header to be processed: {0} {1} {2}";
  public static final String CREATED_OCD_LOADED                         = "Created OCD will be loaded: {0} {1}";
  public static final String VERSION_MDM                                = "Version  from MDM: {0}";
  /**
   * {0} is the existing pid and {1} the bundle whose configuration is skipped.
   */
  public static final String CONFIGURATION_EXISTS                       = "Configuration with PID {0} already exists. Configuration of bundle {1} will not be processed.";
  public static final String ERROR_LOADING_INITIAL_CONFIG              = "Error while loading initial configuration {0} to CM.";
  static public final String ERROR_PROCESSING_EVENT                     = "[Config] Error while processing event for PID {0}";
  /**
   * Logged by closeDB when saving the DB or releasing it from the DBManager throws an IOException.
   */
  public static final String ERROR_STORAGE_UNGET                        = "Error ungetting db storage!";
  public static final String BUNDLE_PROCESS                             = "CM Bundle Process";
  /**
   * Logged by loadFwState in two cases, both of which make it return -1: the fws node holds a
   * non-integer type (logged with no exception), or reading the node throws.
   */
  public static final String ERROR_LOADING_FW_STATE                     = "Error loading Fw state";
  public static final String CONFIG_UPDATED_DEFAULT_PROPERTIES          = "Configuration updated with default properties {0} {1}";
  /**
   * Formatted with the deleted configuration's pid when removePidInfo fails while handling a
   * CM_DELETED event.
   */
  public static final String ERROR_REMOVING_PID_INFO                    = "Error removing info for pid {0}";
  /**
   * Logged by storeFwState when no DB is open, for example before the DBManager service appears or
   * after it has unregistered.
   */
  public static final String DB_UNAVAILABLE                             = "DB unavailable!";
  public static final String CONFIGURATION_MISSING                      = "Configuration {0} not created or has been deleted.";
  public static final String BUNDLE_PID_WILL_NOT_PROCESS                = "Pid {0} of bundle {1} will not be processed. Corresponding OCD is not an ObjectClassDefinitionEx!";
  public static final String CONFIG_HEADER_TO_BE_PROCESSED              = "Config header to be processed: {0} {1} {2}";
  public static final String IOERROR_PROCESSING_BUNDLE                  = "IOError while processing bundle {0}";
  public static final String UPDATE_CONFIGURATION_DEFAULT_PROPERTIES    = "Updating configuration with default properties: {0} PID: {1} props: {2}";
  /**
   * {0} is the pid whose provider lookup returned null.
   */
  public static final String NULL_RECEIVED_FROM_METATYPE_PROVIDER       = "Null received for MetaTypeProvider of PID: {0}. Check if the MetaData XML file matches the Config/FactoryConfig manifest header.";
  public static final String PROCESSING_PID                             = "Processing PID: {0}";

}

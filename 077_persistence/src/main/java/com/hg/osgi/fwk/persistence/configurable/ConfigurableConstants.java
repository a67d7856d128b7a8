package com.hg.osgi.fwk.persistence.configurable;

/**
 * Utility class contains overall persistence service 'configurable' related constants.
 * 
 * 
 */
public class ConfigurableConstants {

  /**
   * The property propagated to the persistence service by the caller. In case the property is set 
   * to '1' it defines the bundle as a installation configuration importer (so the import of the bundles
   * should be only once after installation). If '0' is put than the import follows the normal flow 
   * by getting the last modified time of a configurable and by importing only the entries that are
   * newer than the last modified time. 
   */
  public static final String IMPORT_PROPERTY = "IS_INSTALLATION_CONFIGURATION";
  /**
   * The default value of the property that is used when the property has no value.
   */
  public static final String IMPORT_PROPERTY_DEFAULT = "1";

  
  /**
   * The property propagated to the persistence service by the caller. In case the property is set 
   * to '1' it defines the bundle entities - when importing - should be validated against the existing
   * entities by getting the last modification dates.  
   * <p>
   * The validation has sense when the importing process is done getting all the entities from a zip file
   * without iterating through them (in that case the last modification date should be always the latest). 
   * <p>
   * If the process of importing is iterative by nature (e.g. the entity file is from Eclipse plugin)
   * than the validation is not needed because the entities satisfies the optimistic locking type checking. 
   */
  public static final String SCAN_FOR_LAST_UPDATE_DATE_PROPERTY = "SCAN_FOR_LAST_UPDATE_DATE";
  /**
   * The default value of the property that is used when the property has no value.
   */
  public static final String SCAN_FOR_LAST_UPDATE_DATE_PROPERTY_DEFAULT = "1";
  

  /**
   * Private constructor, the class should not be instantiated.
   */
  private ConfigurableConstants() {

  }

}

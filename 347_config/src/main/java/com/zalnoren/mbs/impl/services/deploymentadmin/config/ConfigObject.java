package com.zalnoren.mbs.impl.services.deploymentadmin.config;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;

/**
 * Keeps the config adming Configuration object for each resource in the
 * deployment package. Deals with its operations like delete, update,
 * etc.
 */
public class ConfigObject {
  /**
   * The processed Deployment Package's Resource
   */
  private String resourceName = null;
  /**
   * Name of the Deployment Package
   */
  private String dpName = null;
  /**
   * Configuration object used for the processed configuration
   */
  private Configuration configuration = null;
  /**
   * Container for the old or prepared new values
   */
  private Hashtable values = null;
  /**
   * The PID for this configuration
   */
  private String pid = null;
  /**
   * The factory PID for this configuration
   */
  private String factoryPid = null;

  /**
   * @param resourceName the resource for this configuration object
   * @param dpName the Deployment Package of this resource
   * @param configuration the Configuration object
   * @param values the set of attributes and their values
   */
  public ConfigObject(String resourceName, String dpName, Configuration configuration,
                      Hashtable values) {
    this.resourceName = resourceName;
    this.dpName = dpName;
    this.configuration = configuration;
    this.values = values;
    // A null configuration leaves pid and factoryPid null, and makes update and delete do nothing.
    if (configuration != null) {
      this.pid = configuration.getPid();
      this.factoryPid = configuration.getFactoryPid();
    }
  }

  /**
   * returns the Deployment Package's resource of this configuration
   *
   * @return the Deployment Package's resource of this configuration
   */
  public String getResourceName() {
    return resourceName;
  }

  /**
   * returns the Deployment Package's name
   *
   * @return the Deployment Package's name
   */
  public String getDPName() {
    return dpName;
  }

  /**
   * @return the PID
   */
  public String getPid() {
    return pid;
  }

  /**
   * @return the factory PID
   */
  public String getFactoryPid() {
    return factoryPid;
  }

  /**
   * Deletes the config admin configuration corresponding to this object
   */
  public void deleteConfiguration() {
    if (configuration != null) {
      try {
        // An I/O failure is logged rather than thrown, so the caller carries on whether or not the
        // delete succeeded.
        configuration.delete();
      } catch (IOException ioe) {
        ActivatorConfigProcessor.error(NLS.fmt(Messages.ERROR_DELETING_CONFIGURATION, configuration.getPid()), ioe);
      }
    }
  }

  /**
   * Updates the config admin configuration with the values of this object
   */
  public void updateValues() {
    if (configuration != null) {
      try {
        // The whole stored property set is replaced with values; an update failure is logged, not
        // thrown.
        configuration.update(values);
      } catch (IOException ioe) {
        ActivatorConfigProcessor.error(NLS.fmt(Messages.ERROR_UPDATING_CONFIGURATION, configuration.getPid()), ioe);
      }
    }
  }

  /**
   *  Nullifies all set references to make them available for garbage collection
   */
  public void release() {
    // pid and factoryPid are kept after release, so the getters still answer while update and
    // delete become no-ops.
    resourceName = null;
    dpName = null;
    configuration = null;
    values = null;
  }
}

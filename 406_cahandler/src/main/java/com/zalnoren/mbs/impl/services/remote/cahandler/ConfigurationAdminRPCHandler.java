package com.zalnoren.mbs.impl.services.remote.cahandler;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * ConfigurationAdminRPCHandler - The class provides the remote accessible
 * methods available in the service.
 */
public class ConfigurationAdminRPCHandler {
  /**
   * ConfigurationAdmin service used to retreive configuration information
   * and to associate configurations with Managed Services.
   */
  private final ConfigurationAdmin configAdmin;

  /**
   * Service constructor
   *
   * @param cm the ConfigurationAdmin interface
   */
  ConfigurationAdminRPCHandler(ConfigurationAdmin cm) {
    configAdmin = cm;
  }

  /**
   * This method is used to create a new configuration
   *
   * @param pid the PID to create configuration for
   * @param location the location of the configuration
   * @return true if the configuration was created, false if the configuration
   * already exists
   * @throws IOException if can't set properties to new created configuration
   * @throws InvalidSyntaxException thrown if the pid is syntactically
   * malformed
   */
  public boolean createConfiguration(String pid, String location)
          throws IOException, InvalidSyntaxException {
    return createConfiguration(pid, location, null);
  }

  /**
   * This method is used to create a new configuration
   *
   * @param pid the PID to create configuration for
   * @param location the location of the configuration
   * @param props the properties of the configuration
   * @return true if the configuration was created, false if the configuration
   * already exists
   * @throws IOException if can't set properties to new created configuration
   * @throws InvalidSyntaxException thrown if the pid is syntactically
   * malformed
   */
  public boolean createConfiguration(String pid, String location, Dictionary props)
          throws IOException, InvalidSyntaxException {
    Configuration config = getExistingConfiguration(pid);
    if (config != null) {
      return false;
    }
    config = configAdmin.getConfiguration(pid, location);
    // Updating, even with an empty dictionary, gives the new configuration properties. Without
    // this, later lookups would not find it, and a second call would not return false.
    Dictionary properties = props != null ? props : new Hashtable(2);
    config.update(properties);
    return true;
  }

  /**
   * This method is used to create a new factory configuration
   *
   * @param pid the PID to create factory configuration for
   * @param location the location of the configuration
   * @return the pid of the created configuration
   * @throws IOException if the configuration can't be created or its
   * properties can't be set
   * @throws InvalidSyntaxException thrown if the pid is syntactically
   * malformed
   */
  public String createFactoryConfiguration(String pid, String location)
          throws IOException, InvalidSyntaxException {
    return createFactoryConfiguration(pid, location, null);
  }

  /**
   * This method is used to create a new factory configuration
   *
   * @param pid the PID to create factory configuration for
   * @param location the location of the configuration
   * @param props the properties of the configuration
   * @return the pid of the created configuration
   * @throws IOException if the configuration can't be created or its
   * properties can't be set
   * @throws InvalidSyntaxException thrown if the pid is syntactically
   * malformed
   */
  public String createFactoryConfiguration(String pid, String location, Dictionary props)
          throws IOException, InvalidSyntaxException {
    try {
      Configuration config = configAdmin.createFactoryConfiguration(pid, location);
      Dictionary properties = props != null ? props : new Hashtable(2);
      config.update(properties);
      // ConfigurationAdmin generates this PID, so it differs from the factory pid passed in.
      return config.getPid();
    }
    catch (Throwable t) {
      t.printStackTrace();
      throw new IOException();
    }
  }

  /**
   * This method is used to set configuration properties
   *
   * @param pid the PID to set properties for
   * @param props the properties
   * @return true if the properties were set, false otherwise
   * @throws IOException if can't set properties to new created configuration
   * @throws InvalidSyntaxException thrown if the pid is syntactically
   * malformed
   */
  public boolean setConfigurationProperties(String pid, Dictionary props)
          throws IOException, InvalidSyntaxException {
    Configuration config = getExistingConfiguration(pid);
    if (config != null) {
      // Only existing configurations are updated. An unknown pid returns false instead of creating
      // a configuration.
      config.update(props);
      return true;
    }
    return false;
  }

  /**
   * This method is used to delete a configuration
   *
   * @param pid the PID to delete configuration for
   * @return true if the configuration was delete, false otherwise
   * @throws IOException if an I/O error occurs while accessing the
   * persistent storage
   * @throws InvalidSyntaxException thrown if the filterString parameter
   * contains an invalid filter string
   * @see Configuration#delete()
   */
  public boolean deleteConfiguration(String pid) throws IOException, InvalidSyntaxException {
    Configuration config = getExistingConfiguration(pid);
    if (config != null) {
      // When given a factory PID, this deletes only the first matching factory instance.
      config.delete();
      return true;
    }
    return false;
  }

  /**
   * This method is used to obtain configuration properties
   *
   * @param pid the PID to obtain properties for
   * @return the properties if the configuration exists, null in other case
   * @throws IOException if an I/O error occurs while accessing the
   * persistent storage
   * @throws InvalidSyntaxException thrown if the filterString parameter
   * contains an invalid filter string
   * @see Configuration#getProperties()
   */
  public Dictionary getConfigurationProperties(String pid)
          throws IOException, InvalidSyntaxException {
    Configuration config = getExistingConfiguration(pid);
    if (config != null) {
      Dictionary result = config.getProperties();
      return result;
    }
    // Null lets callers tell an unknown pid apart from a configuration with empty properties.
    return null;
  }

  /**
   * This method is used to obtain the available configuration pids
   *
   * @param filter the filter string, or null to list all configurations
   * @return the array with the pids of all configurations matching the
   * filter, or null if there are no such configurations
   * @throws IOException if an I/O error occurs while accessing the
   * persistent storage
   * @throws InvalidSyntaxException thrown if the filterString parameter
   * contains an invalid filter string
   * @see ConfigurationAdmin#listConfigurations(String)
   */
  public String[] listConfigurationPids(String filter)
          throws IOException, InvalidSyntaxException {
    Configuration[] configs = configAdmin.listConfigurations(filter);
    if (configs != null) {
      String[] result = new String[configs.length];
      for (int t = 0; t < configs.length; t++) {
        result[t] = configs[t].getPid();
      }
      return result;
    }
    // This returns null, not an empty array, when no configuration matches the filter.
    return null;
  }

  /**
   * This method is used to determine whether an existing configuration with
   * the pid value exists
   *
   * @param pid the PID to be found among the existing configurations
   * @param factory get the existing factory configurations. Needed in order
   * to update or delete the properties of a factory configuration
   * @return the configuration with the pid value if such configuration is
   * found, else return null
   * @throws IOException if an I/O error occurs while accessing the
   * persistent storage
   * @throws InvalidSyntaxException thrown if the filterString parameter
   * contains an invalid filter string
   */
  private Configuration getExistingConfiguration(String pid, boolean factory)
          throws IOException, InvalidSyntaxException {
    Configuration[] configs = null;
    // Configurations whose properties were never set are not listed, so every lookup in this class
    // ignores them.
    configs = configAdmin.listConfigurations(null);
    // A null pid or an empty listing gives null rather than an exception.
    if ((configs != null) && (pid != null)) {
      for (int i = 0; i < configs.length; i++) {
        // A configuration matches when its factory PID equals pid, even with factory false, or
        // when its own PID does. The first match in listing order wins, so a factory PID resolves
        // to a single one of its factory instances.
        if (pid.equals(configs[i].getFactoryPid()) ||
                (!factory && pid.equals(configs[i].getPid()))) {
          return configs[i];
        }
      }
      return null;
    }
    else {
      return null;
    }
  }

  /**
   * This method is used to determine whether an existing configuration with
   * the pid value exists
   *
   * @param pid the PID to be found among the existing configurations
   * @return the configuration with the pid value if such configuration is
   * found, else return null
   * @throws IOException if an I/O error occurs while accessing the
   * persistent storage
   * @throws InvalidSyntaxException thrown if the filterString parameter
   * contains an invalid filter string
   */
  private Configuration getExistingConfiguration(String pid)
          throws IOException, InvalidSyntaxException {
    return getExistingConfiguration(pid, false);
  }
}

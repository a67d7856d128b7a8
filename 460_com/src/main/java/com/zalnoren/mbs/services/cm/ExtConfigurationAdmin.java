package com.zalnoren.mbs.services.cm;

import java.io.IOException;
import java.util.Dictionary;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The ConfigurationAdmin service, that extends the default ConfigurationAdmin
 * service, allows non persistent Configuration objects with their locations to be created.
 * <p>In case of dynamic property updates from other bundles a non persistent
 * Configuration's object location is kept in memory, and applied when the object is recreated.</p>
 */
@ProviderType
public interface ExtConfigurationAdmin extends ConfigurationAdmin {

    /**
     * Returns a Configuration object, corresponding to the given service (or
     * ManagedService) PID, if it exists, null otherwise.
     * @param pid service PID
     * @return The Configuration object
     */
    Configuration findConfiguration(String pid);

    /**
     * Returns a sorted list of zero or more Configuration objects, corresponding
     * to the given factory PID, if it exists, null otherwise.
     * @param factoryPid service factory PID
     * @return List of Configuration objects
     */
    List<Configuration> findFactoryConfigurations(String factoryPid);

    /**
     * <p>Sets a non persistence flag for a configuration. Makes configuration
     * that has already been saved, not persistent. If current configuration
     * properties have been saved and the user restarts the framework, these
     * properties should persists. However after users call
     * to this method and restarts framework, configuration properties should not
     * save. If the configuration is marked as persistent during its creation
     * calling this method makes it non persistent.</p>
     * @param pid The Service PID of the configuration as with
     *            {@link ConfigurationAdmin#getConfiguration(String) ConfigurationAdmin.getConfiguration}.
     * @throws IOException if during properties removal error occurs.
     */
    void setNonPersistent(String pid) throws IOException;

    /**
     * Creates a factory Configuration object with the specified factory Service
     * PID and the specified Service PID.
     * @param factoryPid Factory service's PID.
     * @param pid Service PID of configuration.
     * @return Configuration object with the specified <code>pid</code>.
     * @throws IOException if cannot create Configuration
     */
    Configuration createFactoryConfigurationWithPid(String factoryPid, String pid)
            throws IOException;

    /**
     * Creates a factory Configuration object with the specified factory Service
     * PID, specified location and the specified Service PID.
     * @param factoryPid factory service PID,
     * @param pid PID of the new Configuration
     * @param location Location of the new Configuration
     * @return Configuration object with the specified <code>pid</code>.
     * @throws IOException if cannot create Configuration
     */
    Configuration createFactoryConfigurationWithPid(String factoryPid,
                                                    String pid, String location) throws IOException;


    /**
     * Creates a configuration, that would have the parameter persistent flag
     * set to false
     * @param pid The PID the requested Configuration object is to have. 
     * @return Configuration object with the specified <code>pid</code>.
     * @throws IOException if cannot create Configuration
     */
    Configuration createNonPersistentConfiguration(String pid) throws IOException;


    /**
     * Creates a new non persistent factory Configuration object with the specified factory Service
     * PID.
     * @param factoryPid Factory service's PID.
     * @return The new Configuration object.
     * @throws IOException if cannot create Configuration
     */
    Configuration createNonPersistentFactoryConfiguration(String factoryPid)
            throws IOException;

    /**
     * Creates a new non persistent factory Configuration object with the specified factory Service
     * PID and the specified location.
     * @param factoryPid Factory service's PID.
     * @param location Location of the new Configuration
     * @return The new Configuration object.
     * @throws IOException if cannot create Configuration
     */
    Configuration createNonPersistentFactoryConfiguration(String factoryPid,
                                                          String location) throws IOException;

    /**
     * Lists the non persistent configurations that match a filter.
     * @param filter LDAP filter if left null, method will return all the non persistent Configurations.
     * @return the configurations in the system that are not persistent
     * @throws InvalidSyntaxException if the filter is invalid
     * @throws IOException on error
     */
    Configuration[] listNonPersistentConfigurations(String filter)
            throws InvalidSyntaxException, IOException;


    /**
     * Checks whether current configuration is persistent.
     * @param pid The PID of the configuration
     * @return whether the configuration is persistent
     * @throws IOException on error
     */
    Boolean isPersistent(String pid) throws IOException;

    /**
     * This method combines the calls to the methods
     * createConfiguration(String, String), setSmChange(boolean),
     * Configuration.setBundleLocation(String), Configuration.update(java.util.Dictionary),
     * in order to reduce the SessionManager events.
     * When it is known by what bundle a configuration should be managed, this route should be preferred,
     * as it increases performance when using session manager. To determine if the configuration existed before
     * this method is called, use the method {@link #findConfiguration(String)}.
     * @param pid The PID the Configuration object will have. If the provided pid is provided, the behavior
     *            of this method is the same as calling the createConfiguration(String, String),
     * @param location Location of the new Configuration object
     * @param properties The properties to update as defined by this method's description
     * @return a new or the existing configuration object.
     * @throws IOException on error
     */
    Configuration getAndInitializeConfiguration(String pid, String location, Dictionary<String,Object> properties)
            throws IOException;

    /**
     * @param pid The PID of the configuration
     * @param location Location of the configuration
     * @param properties The properties of the configuration
     * @return true if the configuration was created, false if the configuration
     * was updated.
     * @throws IOException on error
     */
    boolean createAndInitializeConfiguration(String pid, String location, Dictionary<String,Object> properties)
            throws IOException;

}

package com.zalnoren.syncml.dm.client.manager;

/** 
 * Defines methods for managing a set of registered SyncML Management servers.
 */
public interface ConfigurationRegistry {

    /**
     * Adds a server to the collection.
     * 
     * @param dmSrv a server to be added to the collection.
     * 
     * @return true if the server was added successfully or false otherwise.
     */
    boolean addConfiguration(Server dmSrv);
    
    /**
     * Removes a server from the collection.
     * 
     * @param dmSrv        the management server to be removed.
     *
     * @return             true if a server was removed or false if such server
     *                     could not be found.
     */
    boolean removeConfiguration(Server dmSrv);

    /**
     * Updates a server identified with specified identifier.
     *
     * @param dmSrv        a server identifying instance. A server with a 
     *                     specified <code>ID</code> will be replaced with the
     *                     provided object instance.
     *
     * @return true if the corresponding server instance which is to be updated 
     *              is found or false otherwise.
     */
    boolean updateConfiguration(Server dmSrv);

    /**
     * Returns a server identified with a specified <code>ID</code>.
     *
     * @param id           the identifier of the server.
     *
     * @return             a server specified with <code>ID</code> or null
     *                     if such a server cannot be found.
     */
    Server getDMServer(String id);
    
    /**
     * Returns a server identified with a specified <code>ID</code>.
     *
     * @param id           an identifier of the server.
     * @param allowDefaultInitiate whether a default server may be used if no
     *                     server with the identifier is found.
     * @return             a server specified with <code>ID</code> or null
     *                     if such a server cannot be found.
     */
    Server getDMServer(String id, boolean allowDefaultInitiate);

    /**
     * Returns all the registered server configurations.
     * 
     * @param l        a configuration listener.
     *
     * @return         a collection of the server configuration instances or
     *                 an empty array if no management servers are registered.
     */
    Server [] getAllDMServers(ConfigurationListener l);                                                            
    
    /**
     * Returns all the registered server configurations.
     * 
     * @return         an array of server configuration instances or an empty  
     *                 array if no management servers are registered.
     */
    Server [] getAllDMServers();
    
    /**
     * Adds listeners that are notified when a configuration change occurs.
     * 
     * @param l        the listener to be added.
     */
    void addConfigurationListener(ConfigurationListener l); 
    
    /**
     * Removes a listener previously added with the
     * {@link #addConfigurationListener(ConfigurationListener)} method.
     * 
     * @param l        the listener to be removed.
     */
    void removeConfigurationListener(ConfigurationListener l); 
}

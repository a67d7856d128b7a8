package com.zalnoren.syncml.dm.client.manager;

/**
 * Defines the methods to inform the registered listener when the configuration
 * is changed.
 * This interface should be implemented by the class which should monitor
 * a change in the configuration.
 * 
 */
public interface ConfigurationListener {
    
    /**
     * Invoked when a server is added.
     * 
     * @param dmSrv a server to be added.
     */
    void added(Server dmSrv);
    
    /**
     * Invoked when a server is removed.
     * 
     * @param dmSrv a server to be removed.
     */
    void removed(Server dmSrv);

    /**
     * Invoked when the server settings are updated.
     * 
     * @param dmSrv an updated server.
     */
    void updated(Server dmSrv);
    
}

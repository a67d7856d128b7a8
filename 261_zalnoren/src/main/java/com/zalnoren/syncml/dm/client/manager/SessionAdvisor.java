package com.zalnoren.syncml.dm.client.manager;

import com.zalnoren.syncml.common.SyncMLEvent;

/**
 * Provides with callback functionality for SyncML command processing.
 * 
 */
public interface SessionAdvisor {
    
    /** 
     * Notifies the listener that a connection has been established with the server
     * and starts the first session message. 
     * 
     * @param waitInMilisec an int defining the timeout period after which the connection
     *                      thought to be lost if no reply message is received.
     */
    void begin(int waitInMilisec);
    
    /**
     * Called after processing a new command.
     * 
     * @param connection an active connection
     * 
     * @param syncMLEvent an abstraction for a SyncML Message element or a session event.
     */
    void handleEvent(Connection connection, SyncMLEvent syncMLEvent);
    
    /**
     * Indicates that a synchronization operation is complete.
     */
    void end();
        
}

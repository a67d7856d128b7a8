package com.zalnoren.syncml.dm.client.manager;

import java.io.IOException;

/**
 * Provides methods for operations with active connection with
 * DM Server.
 */
public interface Connection {
    
    /**
     * Returns the <code>Server</code> servicing the active DM connection.
     * 
     * @return a DM server.
     */    
    Server getServer();
    
    /**
     * Defines the reconnet interval.
     * 
     * This method sets the time to wait for an incoming DM connection. 
     * If the method is called with a <i>0</i> argument, reconnection 
     * will be attempted immediately. If <i>-1</i> is provided, the 
     * engine will never attempt to do a reconnect. 

     * @param interval time to wait for DM connection.
     * 
     */
    void setReconnectInterval(int interval);
    
    /**
     * Returns the reconnect interval in seconds.
     * 
     * This method returns the time waiting for incoming DM session.
     * <i>0</i> means immediate reconnection.
     * 
     * @return reconnetion interval in seconds.
     * 
     */    
    int getReconnectInterval();
    
    /**
     * Disconnects from the DM Server. After this method
     * call the <i>Connection</i> instance will be disposed and
     * will not be possible to reestablish a session without
     * creating a new one.
     * 
     */ 
    void disconnect() throws IOException;
    
   /**
    * Aborts communication with the DM Server.
    */
     void abort();
     
}

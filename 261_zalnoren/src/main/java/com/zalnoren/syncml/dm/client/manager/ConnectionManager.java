package com.zalnoren.syncml.dm.client.manager;

/**
 * Defines methods for establishing connections to DM server. The implementing
 * classes are used for initiating new connections to DM Server based on the
 * Server settings.
 * 
 */

public interface ConnectionManager {

    /**
     * Method for establishing a DM connection with the specified 
     * <code>Server</code>.
     *
     * @param servr    the server to connect to. Must not be <code>null</code>.
     * 
     * @return         the established DM session.
     */
    Connection connect(Server servr, SessionAdvisor advisor);

    /**
     * Method for establishing a DM connection with the specified 
     * <code>Server</code>. This method takes one more parameter <b>timeout</b>
     * which specifies an alternative connection timeout for
     * the new session.
     *
     * @param servr    the server to connect to. Must not be <code>null</code>.
     * 
     * @return         the new DM session.
     */
    Connection connect(Server servr, SessionAdvisor advisor, int timeout);
    
    /**
     * Returns the currently active connection.
     * 
     * @return         the active connection or null if there is no such one
     *                 available.
     */
    Connection getCurrentConnection();
}

package com.zalnoren.syncml.dm.client;

import com.zalnoren.syncml.common.Device;
import com.zalnoren.syncml.common.elements.Alert;
import com.zalnoren.syncml.dm.dmtcontext.DMExecutionContext;

import java.io.IOException;

/**
 * <code>SyncMLDMService</code> interface is a public service interface used with
 * an underlying implementation of a DM Management Client. It is designed to
 * allow the appending of <i>Alerts</i> to a current connected
 * session. The DMT instance may be modified within a DMT context.
 * 
 * @see Alert
 */
public interface SyncMLDMService {



    /**
     * Sets the <code>Device</code> instance for the underlying SyncML top
     * level layer.
     *
     * @param device         a Device instance.
     */
    void setDevice(Device device);

	/**
	 * Sets the current DMT execution context for the current Management Session.
	 * The DMT execution context is responsible for accessing the DMT or Data
	 * instances.
	 * 
	 * @param executionContext
	 *            a DMT execution context instance.
	 */
	void setExecutionContext(DMExecutionContext executionContext);

	/**
	 * Aborts the current DM session. The abort will cause
	 * that the current session will be disconnected.
	 * 
	 * @see #disconnect
	 * @see #appendAlert
	 */
	void abortSession();

    /**
     * Disconnects the current session or disconnects from the initial interaction
     * with a specified service or user agent.
     *
     * @exception IOException if a Connection error has occurred.
     *
     * @see #abortSession
     * @see #appendAlert
     */
    void disconnect() throws IOException;

    /**
     * Appends an <code>Alert</code> element to the current management session.
     *
     * @param alert        an alert element.
     *
     * @see Alert
     */
    void appendAlert(Alert alert);

    /**
     * Tries to start a DM session without sending an <b>Alert</b> element.
     * @see #appendAlert(Alert)
     */  
    void startDMSession();
    
    /**
     * Returns if the current SyncML&#8482; DM session is active
     * @return true - if the current DM session is in progress
     */
    boolean isActive();
}

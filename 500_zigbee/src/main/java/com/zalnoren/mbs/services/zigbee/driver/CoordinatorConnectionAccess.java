package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.EndpointManager;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.BundleContext;

/**
 * An actual implementation of the CoordinatorConnection API. It uses a Communicator and an internal
 * instance of the TransmitService to perform its tasks. In addition it dispatches ZigBee related events
 * on certain state changes. 
 *
 * @see com.zalnoren.mbs.services.zigbee.CoordinatorConnection
 * @see com.zalnoren.mbs.services.zigbee.driver.Communicator
 * @see com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess
 * @see com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher
 */
@ConsumerType
public abstract class CoordinatorConnectionAccess implements CoordinatorConnection {
	
	/**
	 * The flag for connection refresh after callers renegotiation request of properties.
	 */
	protected static final int NEEDS_PROPERTIES_REFRESH = 0;
	
	/**
	 * The flag for connection refresh.
	 */
	protected static final int NEEDS_CONNECTION_REFRESH = 1;
	
	/**
	 * The flag for connection abortion
	 * (usually because of impossibility of properties renegotiation).
	 */
	protected static final int NEEDS_CONNECTION_CLOSE = 2;
	
	
	/**
	 * A reference to the Communicator managing the communication with the coordinator. The communicator
	 * implementation is specific for a particular type of ZigBee coordinator and thus it has to be provides
	 * by the respective ZigBee driver.
	 */
	protected Communicator communicator;
	
	/**
	 * An events dispatcher associated with the CoordinatorConnectionAccess used to send ZigBee related
	 * connection events.
	 */
	protected ZigBeeEventsDispatcher zigbeeEventsDispatcher;
	
	/**
	 * An implementation of a TransmitService communicating with the coordinator through the communicator.
	 * The same instance is reused when the connection is closed and reopened later
	 * (by using the same CoordinatorConnectionAccess object).
	 */
	protected TransmitServiceAccess transmitService;
	
	/**
	 * An implementation of a NodeDiscoveryService communicating with the coordinator through the
	 * transmit service. 
	 * @see com.zalnoren.mbs.services.zigbee.NodeDiscoveryService
	 */
	protected NodeDiscoveryServiceAccess nodeDiscoveryService;
	
	/**
	 * The name of the driver that has created this CoordinatorConnectionAccess
	 */
	protected String driverName = "Zigbee Driver";
	
	/**
	 * The connection properties used to create this CoordinatorConnectionAccess.
	 */
	protected Dictionary properties;
	
	/**
	 * The log instance corresponding to the actual driver implementation (the same as the one used for
	 * Communicator implementation).
	 */
	protected Log log;
	
	/**
	 * The bundle context used as default way for dynamic services interaction. This object is provides as
	 * argument to events as well as for service access.
	 */
	protected BundleContext bc;
	
	/**
	 * A flag indicating whether the connection is opened or not.
	 */
	protected boolean opened;
	
	/**
	 * Gets the properties of the connection represented by this CoordinatorConnection object.
	 * 
	 * @return a copy of the connection properties
	 * @see com.zalnoren.mbs.services.zigbee.CoordinatorConnection#getConnectionProperties()
	 */
	public Dictionary getConnectionProperties() {
		// Returns a copy so callers cannot alter the stored properties; a null configuration stays
		// null.
		if (this.properties == null) {
			return null;
		}
		if (this.properties instanceof Hashtable) {
			return (Dictionary)((Hashtable)this.properties).clone();
		} else {
			Hashtable copyProps = new Hashtable(this.properties.size());
			for (Enumeration e = this.properties.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				copyProps.put(key, this.properties.get(key));
			}
			return copyProps;
		}
	}

	/**
	 * Returns the NodeDiscoveryService instance for this CoordinatorConnection associated with the
	 * corresponding coordinator.
	 * 
	 * @return the node discovery service
	 * @see com.zalnoren.mbs.services.zigbee.CoordinatorConnection#getNodeDiscoveryService()
	 */
	public NodeDiscoveryService getNodeDiscoveryService() {
		return nodeDiscoveryService;
	}

	/**
	 * Returns the TransmitService instance for this CoordinatorConnection associated with the
	 * corresponding coordinator.
	 * 
	 * @return the transmit service
	 * @see com.zalnoren.mbs.services.zigbee.CoordinatorConnection#getTransmitService()
	 */
	public TransmitService getTransmitService() {
		return transmitService;
	}
	
	/**
	 * Configures, but not opens a connection by using the properties in the input Dictionary.
	 * 
	 * @param props  the properties to configure the connection
	 * @throws ZigBeeException when the connection cannot be configured
	 */
	protected void configureConnection(Dictionary props) throws ZigBeeException {
		// Properties are always stored, but are only pushed to the running parts while the
		// connection is open.
		configureConnectionProperties(props);
		
		if (opened) {
			configurePANCoordinatorProperties(props);
			
			communicator.configure(props);
			
			transmitService.configure(props);
			nodeDiscoveryService.configure(props);
		}
	}
	
	/**
	 * Opens the connection.
	 * 
	 * @param props  the properties to use to configure and open the connection
	 * @throws ZigBeeException when the connection cannot be opened
	 */
	protected void openConnection(Dictionary props) throws ZigBeeException {
		// Fire ZigBeeConnecting event
		zigbeeEventsDispatcher.postConnectingEvent(props);
		
		// Start the communication thread and assume a successful connection
		try {
			// The connecting event is posted before start, so it is sent even when starting fails.
			communicator.start();
		} catch (Exception e) {
			// TODO: Internationalize this exception
			throw new ZigBeeException("Could not start Communicator!", e);
		}
		// If the communication did not open, the method returns without error and without posting
		// a connected event, leaving opened false.
		if (communicator.running()) {
			opened = true;
			
			configurePANCoordinatorProperties(props);
			transmitService.open(props);
			nodeDiscoveryService.open(props);
			
			// ZigBeeConnected event is fired after the connection open process is completed
			zigbeeEventsDispatcher.postConnectedEvent(props);
		}
	}
	
	/**
	 * Opens only the communication and the transmit service, without configuring the PAN
	 * coordinator, opening node discovery or firing connection events.
	 * 
	 * @param props  the properties to open the transmit service with
	 * @throws ZigBeeException when the communicator cannot be started
	 */
	protected void openCommConnection(Dictionary props) throws ZigBeeException {
		// Start the communication thread and assume a successful connection
		try {
			communicator.start();
		} catch (Exception e) {
			// TODO: Internationalize this exception
			throw new ZigBeeException("Could not start Communicator!", e);
		}
		if (communicator.running()) {
			opened = true;
			
			transmitService.open(props);
		}
	}
	
	/**
	 * Closes the connection and releases all resources.
	 * 
	 * @throws ZigBeeException  if an exception occurs
	 */
	protected void closeConnection() throws ZigBeeException  {
		// Marked closed first so reconfiguration does not reach parts that are being shut down.
		opened = false;
		Throwable exc = null;
		// Each part is closed even if an earlier one fails; only the last failure is rethrown.
		try {
			nodeDiscoveryService.close();
		} catch (Throwable t) {
			exc = t;
			log.error("Error while closing node discovery service!", t);
		}
		
		try {
			transmitService.close();
		} catch (Throwable t) {
			exc = t;
			log.error("Error while closing transmit service!", t);
		}
		
		try {
			communicator.stop();
		} catch (Throwable t) {
			exc = t;
			log.error("Error while stopping communicator!", t);
		}
		
		if (exc != null) {
			throw new ZigBeeException("Error while closing connection!", exc);
		}
	}
	
	/**
	 * Indicates whether the connection is currently opened or closed.
	 * 
	 * @return  if the connection is opened
	 */
	protected boolean isOpen() {
		return opened;
	}
	
	/**
	 * Check the trivial properties like port name, baud rate, etc. If the new connection
	 * properties can not be applied without a basic reconnection, then return 1.
	 * If the new properties require serious renegotiation with the coordinator
	 * then return 2. Otherwise - return 0.
	 * 
	 * @param props  the properties to check
	 * @return NEEDS_PROPERTIES_REFRESH, NEEDS_CONNECTION_REFRESH or NEEDS_CONNECTION_CLOSE
	 */
	protected abstract int checkConnectionProperties(Dictionary props);
	
	/**
	 * Configures the connection properties.
	 * 
	 * @param props  the properties to configure
	 * @throws ZigBeeException if an exception occurs while configuring the connection properties
	 */
	protected void configureConnectionProperties(Dictionary props) throws ZigBeeException {
		this.properties = props;
	}
	
	/**
	 * Configures the properties of the PAN coordinator.
	 * 
	 * @param props  the properties to configure
	 * @throws ZigBeeException if an exception occurs while configuring the properties
	 */
	protected abstract void configurePANCoordinatorProperties(Dictionary props) throws ZigBeeException;
	
	/**
	 * By default, drivers should override this method to
	 * return the approriate Endpoint Manager instances. For
	 * testing purposes, this methods simply returns 'null'.
	 * @return an instance of the Endpoint Manager of the current
	 * driver, where the implementation of this method should
	 * be provided by the driver
	 * 
	 * @see com.zalnoren.mbs.services.zigbee.CoordinatorConnection#getEndpointManager()
	 */
	public EndpointManager getEndpointManager() {
		return null;
	}
	
}

package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;

import java.util.Dictionary;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A simple interface that ZigBee drivers must implement in order to be invoked by the driver framework.
 * Every ZigBee driver competent to deal with a coordinator connection on the basis of its specified
 * properties, must implement a factory responsible for creating a CoordinatorConnectionAccess implementation
 * object that communicates with the coordinator.
 *
 * @see com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess
 * @see com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager
 */
@ConsumerType
public interface CoordinatorConnectionFactory {
	
	/**
	 * Creates a connection object to communicate with the coordinator. The driver is responsible
	 * for defining the ZigBee driver specific properties that are required in order to create the
	 * connection to the coordinator. Each factory is also responsible for identifying and throwing a
	 * meaningful exception if the correct set of properties are not defined in the input Dictionary.
	 * 
	 * @param props  the properties to use in the creation of the connection.
	 * @return the object to communicate with the coordinator
	 * @throws ZigBeeException  if an exception occurs.
	 */
	public CoordinatorConnectionAccess createCoordinatorConnection(Dictionary props) throws ZigBeeException;
}

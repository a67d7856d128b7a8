package com.hg.osgi.fwk.services.topology.exception;

/**
 * Codes for the topology exceptions.
 */
public enum TopologyExceptionCode {

	/** The request is not valid. */
	VALIDATION_ERROR,
	/** No location has the given id. */
	LOCATION_NOT_FOUND,
	/** A location with that id exists already (or, on update, does not exist). */
	LOCATION_EXISTS,
	/** The location could not be added. */
	LOCATION_NOT_ADDED,
	/** The locations could not be loaded or stored. */
	PERSISTENCE_ERROR
}

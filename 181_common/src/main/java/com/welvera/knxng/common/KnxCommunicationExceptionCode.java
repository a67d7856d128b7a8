package com.welvera.knxng.common;

/**
 * Further details regarding cause of KNX communication exceptions
 * 
 *
 */
public enum KnxCommunicationExceptionCode implements com.hg.osgi.fwk.utils.exception.ExceptionCode {
	/**
	 * The Media has not been setup correctly.
	 */
	ERROR_MEDIA,
	/**
	 * The Product has not been setup correctly.
	 */
	ERROR_PRODUCT,
	/**
	 * The Product descriptor has not been set correctly.
	 */
	ERROR_PRODUCT_FULL, 
	/**
	 * There has been an unspecified error
	 */
	OTHER_ERROR,
	/**
	 * A formatting error has occurred
	 */
	FORMAT_ERROR,
	/**
	 * An error in the communicator has occurred.
	 */
	COMMUNICATOR_ERROR, 
	/**
	 * Persistence of the parameterization information has not been working correctly
	 */
	PERSISTENCE_ERROR,
	/**
	 * There is no coupler connected to the device
	 */
	NO_COUPLER_ERROR,
	/**
	 * There is no program data to write to the device
	 */
	NO_DATA_ERROR,
}

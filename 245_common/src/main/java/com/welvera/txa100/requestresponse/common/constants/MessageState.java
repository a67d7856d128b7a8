package com.welvera.txa100.requestresponse.common.constants;

/**
 * Service status enum
 *
 */
public enum MessageState {
	
	/**
	 * Service waiting request.
	 */
	WAIT,

	/**
	 * Service processing request.
	 */
	IDLE,
	
	/**
	 * Request done.
	 */
	DONE,
	
	/**
	 * Request done with failure.
	 */
	ERROR
	

}

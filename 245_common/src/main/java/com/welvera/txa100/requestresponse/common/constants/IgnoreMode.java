package com.welvera.txa100.requestresponse.common.constants;

/**
 * Cases where a request failure is tolerated and not treated as an error.
 */
public enum IgnoreMode {
	CHANNEL_NO_MORE_EXISTS,
	
	PRODUCT_NO_MORE_EXISTS,
	
	/**
	 * Allow request failure with its last error.
	 */
	ALLOW_REQUEST_FAILURE;

}

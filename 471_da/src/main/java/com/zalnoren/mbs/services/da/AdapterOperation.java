package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Protocol Adapter operations.<br>
 */
@Version("1.0.0")
@SuppressWarnings("ALL")
public  enum AdapterOperation {

	/**
	 * Adapter supports device creation.
	 */
	CREATE,

	/**
	 * Adapter supports device removal.
	 */
	REMOVE,

	/**
	 * Adapter supports canceling of device removal.
	 */
	CANCEL_REMOVE

}

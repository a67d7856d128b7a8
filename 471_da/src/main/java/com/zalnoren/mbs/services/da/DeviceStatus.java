package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Defines valid values for the {@link Device#STATUS} property.
 */
@Version("1.0.0")
public enum DeviceStatus {

    /** Device status initializing. */
	INITIALIZING,

	/** Device status online. */
	ONLINE,

    /** Device status not configured. */
	NOT_CONFIGURED,

    /** Device status offline. */
	OFFLINE,

    /** Device status not initialized. */
	NOT_INITIALIZED,

    /** Device status firmware updating. */
    FIRMWARE_UPDATING,

    /** Device status removing. */
	REMOVING,

    /** Device status removed. */
	REMOVED,
}

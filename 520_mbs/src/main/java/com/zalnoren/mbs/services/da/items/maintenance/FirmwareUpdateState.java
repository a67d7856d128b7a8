package com.zalnoren.mbs.services.da.items.maintenance;

/**
 * The states of a firmware update.
 */
public enum FirmwareUpdateState {
	/** Accepted, not running yet. */
	PENDING,
	/** Running. */
	RUNNING,
	/** Finished well. */
	SUCCEEDED,
	/** Canceled. */
	CANCELED,
	/** Finished with an error. */
	FAILED
}

package com.hg.osgi.fwk.services.topology;

/**
 * Ids of the topology tree: the root location's id, and the parent id the root has.
 */
public final class TopologyConstants {

	/** Id of the root location. */
	public static final Long ROOT_ID = 1L;

	/** Parent id of the root location (no location has this id). */
	public static final Long ROOT_PARENT_ID = 0L;

	/**
	 * Holds constants only; the private constructor keeps it from being instantiated.
	 */
	private TopologyConstants() {
	}
}

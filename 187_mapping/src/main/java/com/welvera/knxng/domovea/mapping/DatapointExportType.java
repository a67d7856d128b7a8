package com.welvera.knxng.domovea.mapping;

/**
 * Export states a datapoint can take; the values are mutually exclusive for a single datapoint.
 */
public enum DatapointExportType {
	NOT_EXPORTED,
	EXPORTED,
	/**
	 * This Datapoint is part of a group of commanded devices.
	 * On its own, it is not exported but when combined with other Datapoints of same group that are exported, it is.
	 */
	GROUP_COMMANDED
}

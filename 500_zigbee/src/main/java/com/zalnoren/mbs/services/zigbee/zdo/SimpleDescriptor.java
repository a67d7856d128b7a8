package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The ZDO simple descriptor of one endpoint of a ZigBee device: its application profile, device and
 * version, and its input and output cluster lists.
 */
public interface SimpleDescriptor {

	int getEndpoint();

	int getApplicationProfileId();

	int getApplicationDeviceId();

	int getApplicationDeviceVersion();

	/**
	 * Sent as one byte, so there are at most 255 input clusters.
	 */
	int getApplicationInputClusterCount();

	/**
	 * The ids of the clusters the endpoint serves, one per element.
	 */
	int[] getInputClusterList();

	int getApplicationOutputClusterCount();

	int[] getOutputClusterList();
}

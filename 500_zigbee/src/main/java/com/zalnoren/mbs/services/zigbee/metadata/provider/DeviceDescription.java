package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This class provides access to device database information such as
 * required clusters, device identifiers, device versions and so on.
 *
 * @see ZCLMetaDataService#getProfileDescription(int)
 */
@ProviderType
public interface DeviceDescription {

	/**
	 * Returns the identifier of the device.
	 *
	 * @return the identifier of the device
	 */
	public int getIdentifier();

	/**
	 * Returns the revision of the device.
	 *
	 * @return the device revision
	 */
	public int getRevision();

	/**
	 * Returns the name of the device, for example, "OnOffSwitch". If neither description nor the name is available,
	 * <code>null</code> is returned.
	 *
	 * @return the name of the device.
	 */
	public String getName();

	/**
	 * Returns the identifier of the profile to which the current device description belongs.
	 *
	 * @return the identifier of the profile to which this description belongs.
	 */
	public int getProfileId();

	/**
	 * Returns the description of the device.
	 *
	 * @return the device description
	 */
	public String getDescription();

	/**
	 * Returns the identifiers of the clusters exported by the server section of the device.
	 * If no such clusters are exported, an empty non-null array is returned.
	 * The array is never null.
	 *
	 * @return the identifiers of the clusters or an empty array
	 */
	public int[] getServerClusterIds();

	/**
	 * Returns the identifiers of the clusters exported by the client section of the device.
	 * If no such clusters are exported, an empty non-null array is returned.
	 * The array is never null.
	 *
	 * @return the identifiers of the clusters or an empty array
	 */
	public int[] getClientClusterIds();
}

package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface provides access to the profile information. Additionally it
 * holds references to the cluster descriptions.
 */
@ProviderType
public interface ProfileDescription {

	/**
	 * Returns the name of the profile.
	 *
	 * @return the profile name
	 */
	public String getName();

	/**
	 * Returns the identifier of the profile.
	 *
	 * @return the identifier of the profile
	 */
	public int getIdentifier();

	/**
	 * Returns the description of the profile.
	 *
	 * @return the description of the profile
	 */
	public String getDescription();

	/**
	 * Indicates whether the corresponding profile is public or private.
	 *
	 * @return <code>true</code> if the profile is public <code>false</code> if the profile is private
	 */
	public boolean isPublic();

	/**
	 * Returns the manufacturer code which has filled the corresponding profile.
	 * The manufacturer code is given by the ZigBee alliance. The code zero
	 * (0x00) is used for the ZigBee public profiles.
	 *
	 * @return manufacturer code as specified by the ZigBee specification
	 * @deprecated there is no documentation which for which case that method must be used
	 */
	@Deprecated
	public int getManufacturerCode();

	/**
	 * Returns the identifiers of the devices that this profile contains.
	 *
	 * @return the identifiers of the devices
	 */
	public int[] getDeviceIds();

	/**
	 * Returns the device descriptions which correspond to all devices supported by this profile.
	 *
	 * @param deviceId
	 *        the identifier of the corresponding device
	 * @return the device description
	 */
	public DeviceDescription getDeviceDescription(int deviceId);

	/**
	 * Returns the identifier of all the clusters that this profile contains.
	 *
	 * @return the identifier of the clusters
	 */
	public int[] getClusterIds();

	/**
	 * Returns the description of the cluster with the specified identifier.
	 *
	 * @param clusterId
	 *            cluster identifier
	 * @return the cluster description
	 * @deprecated As recommended in {@link #getClusterRevisions(int, ClusterDescription.Hierarchy) } and in
	 *             {@link ZCLMetaDataService#getGeneralClusterRevisions(int, ClusterDescription.Hierarchy)}, the
	 *             preferred method to be used is
	 *             {@link #getClusterDescription(int, int, com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy)}
	 *             , providing the
	 *             {@link ClusterDescription.Hierarchy#BASE} and the latest available revision.
	 */
	@Deprecated
	public ClusterDescription getClusterDescription(int clusterId);

	/**
	 * Returns the description of the cluster with the specified identifier. The supported cluster identifiers are
	 * returned by the
	 * {@link ProfileDescription#getClusterRevisions(int, com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy)}
	 * .
	 *
	 * @param clusterId
	 *            the Cluster identifiers in the profile
	 * @param hierarchy
	 *            the hierarchy of the cluster. One of {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#BASE}
	 *            or {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#DERIVED}
	 * @param revision
	 *            the revision of the cluster
	 * @return cluster description
	 */
	public ClusterDescription getClusterDescription(int clusterId, int revision, ClusterDescription.Hierarchy hierarchy);

	/**
	 * Returns the description of the cluster with the specified identifer. The supported clusters identifiers are
	 * returned by the {@link ProfileDescription#getClusterIds()}.
	 * <p>
	 * The description of the cluster is the union of all revisions with non-overlapping identifiers and the newest
	 * revision (including) of the specified cluster, which is returned by
	 * <code>getClusterRevisions(clusterId, com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy.BASE)[0]</code>
	 *
	 * @param clusterId
	 *            the identifiers of the clusters supported in this profile
	 * @param revision
	 *            the revision of the cluster
	 * @return the cluster description
	 */
	public ClusterDescription getClusterDescription(int clusterId, int revision);

	/**
	 * Returns the revisions of the requested cluster.
	 *
	 * @param clusterId the identifiers of the clusters
	 * @param hierarchy the hierarchy of the cluster. One of {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#BASE}
	 *            or {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#DERIVED}
	 * @return the revisions of the specified cluster the newest first.
	 */
	public int[] getClusterRevisions(int clusterId, ClusterDescription.Hierarchy hierarchy);
}

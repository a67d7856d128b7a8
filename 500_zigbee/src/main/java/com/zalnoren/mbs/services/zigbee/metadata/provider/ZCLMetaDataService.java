package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A central service providing access to the all metadata information needed by the upper layer <code>Zigbee Cluster Library</code>.
 * It can give one direct description for profile and/or cluster.
 * The <code>ZCLMetaDataService</code> object can be "listened" for changes, that is whether some new
 * profile becomes available or becomes not available anymore. <code>ZCLMetaDataService</code> provides the ways to query the
 * supported <code>profile</code> and <code>cluster</code> descriptions by the specified identifiers.
 */
@ProviderType
public interface ZCLMetaDataService
{
    /**
     * Returns the description of a profile.
     *
     * @param profileId
     *            profile identifier
     * @return the Profile description
     */
    public ProfileDescription getProfileDescription(int profileId);

    /**
     * Returns the description of a profile for a specific manufacturer.
     * The same profile can have different clusters required or optional
     * depending on its owner. The manufacturer codes are given by the
     * ZigBee alliance. The manufacturer code zero (0x00) is used for
     * the ZigBee public profiles.
     *
     * @param profileId
     *            profile identifier
     * @param manufacturerCode
     *            manufacturer code as specified by the ZigBee specification
     * @return the Profile description
     * @deprecated there is no documentation which for which case that method must be used
     */
    @Deprecated
    public ProfileDescription getProfileExtension(int profileId, int manufacturerCode);

    /**
     * @deprecated there is no documentation which for which case that method must be used and
     * apparently the same method overloads {@link #getClusterExtension(int, int)}
     * with nearly same description difference in the parameters number
     */
    @Deprecated
    public ClusterDescription getClusterDescription(int clusterId, int profileId);

    /**
     * @deprecated there is no documentation which for which case that method must be used and
     * apparently the same method overloads {@link #getClusterDescription(int, int)}
     * with nearly same description difference in the parameters number
     */
    @Deprecated
    public ClusterDescription getClusterExtension(int clusterId, int manufacturerCode);

    /**
     * Returns the extension (revision of defined attributes and command) of the cluster for the given manufacturer.
     *
     * @param clusterId
     *            the cluster identifier
     * @param revision
     *            the revision of the cluster
     * @param hierarchy
     *            the hierarchy of the cluster. One of {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#BASE}
     *            and {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#DERIVED}
     * @param manufacturerCode
     *            the manufacturer code as specified by the ZigBee specification
     * @return the cluster extension
     */
    public ClusterDescription getClusterExtension(int clusterId, int revision, ClusterDescription.Hierarchy hierarchy, int manufacturerCode);

    /**
     * Returns the extension (revision of defined attributes and command) of the cluster for the given profile. The
     * specified clusterId must be supported in the profile.
     *
     * @param profileId
     *            the profile identifier
     * @param clusterId
     *            the cluster identifier
     * @param manufacturerCode
     *            the manufacturer code as specified by the ZigBee specification
     * @return the cluster extension
     */
    public ClusterDescription getClusterExtension(int profileId, int clusterId, int manufacturerCode);

    /**
     * Returns the revisions of the cluster extensions for a given profile.
     *
     * @param hierarchy
     *            the hierarchy of the cluster. One of {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#BASE}
     *            and {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#DERIVED}
     * @param profileId
     *            the profile identifier
     * @param manufacturerCode
     *            the manufacturer code as specified by the ZigBee specification
     * @return the cluster extension revisions
     */
    public int[] getClusterExtensionRevisions(int profileId, ClusterDescription.Hierarchy hierarchy, int manufacturerCode);
    
    /**
     * Returns all profile identifiers as an array of <code>int</code>.
     *
     * @return an array of profile identifiers that are supported
     */
    public int[] getAllProfileIds();

    /**
     * @deprecated there is no documentation which for which case that method must be used
     */
    @Deprecated
    public ClusterDescription getGeneralClusterDescription(int clusterId);

    /**
     * Returns an array having all supported cluster revisions for the given identifier and hierarcy among the general (non-profile-specific) clusters.
     *
     * @param hierarchy
     *            the hierarchy of the cluster. One of {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#BASE}
     *            and {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#DERIVED}
     * @param clusterId
     *            the identifier of the cluster
     * @return the clusterId extension revisions
     */
    public int[] getGeneralClusterRevisions(int clusterId, ClusterDescription.Hierarchy hierarchy);

    /**
     * Returns the description of a general (non-profile-specific) cluster.
     *
     * @param clusterId
     *            the cluster identifier of the cluster for which description must be returned
     * @param revision
     *            the revision of the general cluster which must be returned
     * @param hierarchy
     *            the hierarchy one of {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#BASE}
     *            or {@link com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy#DERIVED}
     * @return the general cluster description
     */
    public ClusterDescription getGeneralClusterDescription(int clusterId, int revision, ClusterDescription.Hierarchy hierarchy);

    /**
     * Returns the description of a general (non-profile-specific) cluster with the given version.
     *
     * @param clusterId
     *            the cluster identifier of the cluster for which description must be returned
     * @param version
     *            the version of the general cluster
     *
     * @return the general cluster description
     *
     * @see ZCLMetaDataService#getGeneralClusterDescription(int, int, com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy)
     */
    public ClusterDescription getGeneralClusterDescription(int clusterId, int version);

    /**
     * Returns the general command description.
     *
     * @return the general commands description
     */
    public ClusterDescription getGeneralCommandsDescription();

    /**
     * Notifies listener when profile, cluster or cluster extension is registered or unregistered.
     * @param listener
     *            the interested listener
     */
    public void addZCLMetaDataListener(ZCLMetaDataListener listener);

    /**
     * Stop notification any registered listener about registration/deregistration events on Zigbee metadata level.
     * @param listener
     *            the declared listener to stops receiving notifications
     */
    public void removeZCLMetaDataListener(ZCLMetaDataListener listener);
}

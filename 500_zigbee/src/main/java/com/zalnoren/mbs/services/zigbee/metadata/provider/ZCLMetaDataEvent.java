package com.zalnoren.mbs.services.zigbee.metadata.provider;

/**
 * Event object delivered to {@link ZCLMetaDataListener}
 * for profile, cluster addition/removal.
 *
 */
public class ZCLMetaDataEvent
{
    /**
     * Event type indicating that the specified profile or cluster have been added
     * or attached.
     */
    public static final int ADDED = 2;
    /**
     * Event type indicating that the specified profile or cluster have been removed
     * or detached.
     */
    public static final int REMOVED = 4;

    private final int profileId;
    private final int clusterId;
    private final int revision;
    /**
     * This field is not final because the profile-level constructor sets it to null, and
     * cluster-level events store whatever hierarchy they are given, which may also be null.
     */
    private ClusterDescription.Hierarchy hierarchy;
    private final int manufacturerCode;
    private final int type;
    private final String metadataProvider;
    private final String metadataProviderVersion;

    /**
     * Constructs an event
     * @param type specifies the event type {@link #ADDED}, {@link #REMOVED}.
     * @param profileId the identifier of the profile
     * @param clusterId the identifier of the cluster
     * @param manufacturerCode the manufacturer code zero (0) if the cluster is not specified for particular manufacturer
     * @param metadataProvider an unique identifier of the metadata provider bundle
     * @param metadataProviderVersion the version of the metadata provider bundle
     * @param revision the specified revision
     * @param hierarchy the specified hierarchy
     */
    public ZCLMetaDataEvent(int type, int profileId, int clusterId, int revision, ClusterDescription.Hierarchy hierarchy, int manufacturerCode, String metadataProvider, String metadataProviderVersion)
    {
        this.type = type;
        this.profileId = profileId;
        this.clusterId = clusterId;
        this.revision = revision;
        this.hierarchy = hierarchy;
        this.manufacturerCode = manufacturerCode;
        this.metadataProvider = metadataProvider;
        this.metadataProviderVersion = metadataProviderVersion;
    }

    /**
     * Constructs an event for revision zero and the base hierarchy
     * @param type specifies the event type {@link #ADDED}, {@link #REMOVED}.
     * @param profileId the identifier of the profile
     * @param clusterId the identifier of the cluster
     * @param manufacturerCode the manufacturer code zero (0) if the cluster is not specified for particular manufacturer
     * @param metadataProvider an unique identifier of the metadata provider bundle
     * @param metadataProviderBundleVersion the version of the metadata provider bundle
     */
    public ZCLMetaDataEvent(int type, int profileId, int clusterId, int manufacturerCode, String metadataProvider, String metadataProviderBundleVersion)
    {
        // Delegates with revision 0 and BASE hierarchy, so events built this way cannot be told
        // apart from a real revision 0 base cluster.
        this(type, profileId, clusterId, 0, ClusterDescription.Hierarchy.BASE, manufacturerCode, metadataProvider, metadataProviderBundleVersion);
    }

    /**
     * Constructs an event specifying {@link ZCLMetaDataEvent} for events ADDED and REMOVED
     * on profile level, for example on added or removed device to the profile
     * @param type specifies the event type {@link #ADDED}, {@link #REMOVED}.
     * @param profileId the identifier of the profile
     * @param metadataProvider an unique identifier of the metadata provider bundle
     * @param metadataProviderBundleVersion the version of the metadata provider bundle
     */
    public ZCLMetaDataEvent(int type, int profileId, String metadataProvider, String metadataProviderBundleVersion)
    {
        // Profile-level events mark every cluster field as absent: cluster, revision and
        // manufacturer code become -1 and hierarchy becomes null. Listeners should test
        // getClusterId() for -1 before reading the other cluster fields.
        this.type = type;
        this.profileId = profileId;
        this.clusterId = -1;
        this.revision = -1;
        this.hierarchy = null;
        // Unlike the cluster constructors, where zero means no manufacturer, -1 here means the
        // event has no cluster at all.
        this.manufacturerCode = -1;
        this.metadataProvider = metadataProvider;
        this.metadataProviderVersion = metadataProviderBundleVersion;
    }

    /**
     * Returns the type of the event, it can be one of the {@link #ADDED}, {@link #REMOVED}.
     * @return the event type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the identifier of the corresponding profile.
     * @return the identifier of the profile
     */
    public int getProfileId()
    {
        return profileId;
    }
    
    /**
     * Returns the identifier of the corresponding cluster.
     * @return the identifier of the cluster or -1 if the issued event relates to profileId
     * @see #getProfileId()
     */
    public int getClusterId()
    {
        // This returns -1 only for events built by the profile-level constructor; the other two
        // constructors store the given cluster identifier unchanged.
        return clusterId;
    }

    /**
     * Returns the revision of the corresponding cluster. The value is meaningful only
     * when {@link ZCLMetaDataEvent} is used for events relevant to cluster level otherwise
     * the value is -1.
     * @return the revision of the cluster or -1 if the issued event is relevant for profile
     */
    public int getRevision()
    {
        return revision;
    }

    /**
     * Returns the hierarchy of the corresponding cluster. The value is meaningful only
     * when {@link ZCLMetaDataEvent} is used for events relevant to cluster level otherwise
     * the value is null.
     * @return the hierarchy ({@link ClusterDescription.Hierarchy#BASE}, {@link ClusterDescription.Hierarchy#DERIVED}) of the corresponding cluster
     *  or null if the issued event is relevant for profile level
     */
    public ClusterDescription.Hierarchy getHierarchy()
    {
        return hierarchy;
    }

    /**
     * Returns the manufacturer code which is determined for the corresponding cluster.
     * Can be also used to determine that cluster is for manufacturer specific use.
     * @return the manufcaturer code for which the cluster is defined or zero (0) if the cluster
     * is not the vendor extension.
     */
    public int getManufacturerCode()
    {
        // Zero means a base-specification cluster and -1 means a profile-level event, so a test
        // such as "!= 0" alone would count profile events as vendor extensions.
        return manufacturerCode;
    }

    /**
     * Returns the bundle symbolic name which has contributed the metadata which creates the event
     * @return the bundle symbolic name
     * @see #getMetadataProviderVersion()
     */
    public String getMetadataProvider()
    {
        return metadataProvider;
    }

    /**
     * Returns the bundle version of the bundle, specified by {@link #getMetadataProvider()}, was registered
     * @return the metadata provider bundle version
     */
    public String getMetadataProviderVersion()
    {
        return metadataProviderVersion;
    }

    @Override
    public String toString()
    {
        // The output includes all fields, even the -1 and null markers of profile-level events, so
        // it can be read without knowing which constructor built the event.
        return "ZCLMetaDataEvent [type=" + type + ", metadataProvider=" + metadataProvider
                + ", metadataProviderVersion=" + metadataProviderVersion + ", clusterId="
                + clusterId + ", revision=" + revision + ", hierarchy=" + hierarchy
                + ", profileId=" + profileId + ", manufacturerCode=" + manufacturerCode + "]";
    }
}

package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DeviceDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Describes a profile entity from the ZigBee Cluster Library (ZCL).
 * 
 */
public class ProfileDescriptionImpl extends ZCLExternalizable implements ProfileDescription {
    /**
     * The identifier of the profile
     */
    private int id;

    /**
     * The version of the profile
     */
    private String version;

    /**
     * The name of the profile
     */
    private String name;

    /**
     * True when the profile is public, false otherwise
     */
    private boolean isPublic;

    /**
     * The description of the profile
     */
    private String description;

    /**
     * The list of available clusters for the profile
     */
    private int[] clusters;

    /**
     * Creates a profile related DB.
     *
     * @param dbPath The db path the object will be registered in.
     *
     * @throws IOException If the DB cannot be restored.
     * 
     * @see com.zalnoren.mbs.impl.services.zigbee.metadata.provider.ZCLExternalizable
     */
    ProfileDescriptionImpl(String[] dbPath) throws IOException {
        // The superclass restores the fields from the DB straight away, through readObject.
        super(dbPath);
    }

    /**
     * Creates a ProfileDescriptionImpl instance.
     *
     * @param id The profile identifier.
     * @param name The profile name.
     * @param version The profile version.
     * @param isPublic True when the profile is public, false otherwise.
     */
    ProfileDescriptionImpl(int id, String name, String version, boolean isPublic) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.isPublic = isPublic;
    }

    /**
     * {@inheritDoc}
     */
    public int getIdentifier() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * {@inheritDoc}
     */
    public int getManufacturerCode() {
        // Profiles here never carry a manufacturer code; -1 marks it as absent.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the profile description.
     *
     * @param description The profile description to set
     */
    void setDescription(String description) {
        this.description = description;
    }

    /**
     * {@inheritDoc}
     */
    public int[] getDeviceIds() {
        // Device ids are not stored on the profile; they are looked up each time from the manager
        // by profile id.
        return ZCLMetaDataManager.get().getDeviceIds(id);
    }

    /**
     * {@inheritDoc}
     */
    public int[] getClusterIds() {
        return clusters;
    }

    /**
     * Sets the clusters the profile supports.
     *
     * @param clusters An array with cluster identifiers the profile supports
     */
    void setClusterIds(int[] clusters) {
        this.clusters = clusters;
    }

    /**
     * {@inheritDoc}
     */
    public DeviceDescription getDeviceDescription(int deviceId) {
        try {
            return ZCLMetaDataManager.get().getDeviceDescription(deviceId, id);
        } catch (Exception ex) {
            ZCLMetaDataManager.logError(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public ClusterDescription getClusterDescription(int clusterId) {
        // initial setting is with base-hierarchy
        boolean isBase = true;
        ClusterDescription cluster = null;
        // The base hierarchy is tried first; the derived one is used only when base has no
        // revisions.
        int[] revisions = ZCLMetaDataManager.get().getProfileClusterRevisions(clusterId, isBase, id);
        if (revisions == null || revisions.length == 0) {
            isBase = false;
            revisions = ZCLMetaDataManager.get().getProfileClusterRevisions(clusterId, isBase, id);
        }

        if (revisions != null && revisions.length > 0) {
            try {
                // Takes the latest revision from the revisions array.
                cluster = ZCLMetaDataManager.get().getProfileClusterDescription(clusterId,
                        ZCLUtils.latestRevision(revisions), isBase, id);
            } catch (IOException e) {
                // A failed load is logged and null is returned, so callers cannot tell an error
                // from a missing cluster.
                ZCLMetaDataManager.logError("Error while getting description of profile-specific cluster with id + 0x"
                        + Integer.toHexString(clusterId)
                        + " and profile id 0x" + Integer.toHexString(id), e);
            }
        }
        return cluster;
    }

    /**
     * {@inheritDoc}
     */
    public ClusterDescription getClusterDescription(int clusterId, int clusterRevision,
                                                    ClusterDescription.Hierarchy hierarchy) {

        // A null hierarchy gives null without any lookup.
        if (hierarchy == null) {
            return null;
        }
        // Integer.MAX_VALUE asks for the latest revision known for this hierarchy.
        if (Integer.MAX_VALUE == clusterRevision) {
            int[] revisions = ZCLMetaDataManager.get().getProfileClusterRevisions(
                                                         clusterId,
                                                         ClusterDescription.Hierarchy.BASE == hierarchy,
                                                         id);
            clusterRevision = ZCLUtils.latestRevision(revisions);
        }
        // A negative revision, including one from latestRevision when no revision exists, gives
        // null.
        if (clusterRevision < 0) {
            return null;
        }
        ClusterDescription cluster = null;
        try {
            cluster = ZCLMetaDataManager.get().getProfileClusterDescription(clusterId,
                                                    clusterRevision,
                                                    ClusterDescription.Hierarchy.BASE == hierarchy, id);
        } catch (IOException ioe) {
            ZCLMetaDataManager.logError("Error while getting description of profile-specific cluster with id 0x"
                    + Integer.toHexString(clusterId) + ", cluster revision " + clusterRevision
                    + " and profileId " + id, ioe);
        }
        return cluster;
    }

    /**
     * {@inheritDoc}
     */
    public ClusterDescription getClusterDescription(int clusterId, int clusterRevision) {
        // Base is tried first, so a base description shadows a derived one with the same id and
        // revision.
        ClusterDescription cluster = getClusterDescription(clusterId, clusterRevision, ClusterDescription.Hierarchy.BASE);
        // if null -> try to returns derived
        if (cluster == null) {
            cluster = getClusterDescription(clusterId, clusterRevision, ClusterDescription.Hierarchy.DERIVED);
        }
        return cluster;
    }

    /**
     * {@inheritDoc}
     */
    public int[] getClusterRevisions(int clusterId, ClusterDescription.Hierarchy hierarchy) {

        // A null hierarchy is treated as derived here, unlike the three-argument
        // getClusterDescription.
        return ZCLMetaDataManager.get().getProfileClusterRevisions(clusterId, ClusterDescription.Hierarchy.BASE == hierarchy, id);
    }

    /**
     * {@inheritDoc}
     */
    public void readObject(InputStream is) throws Exception {
        // Fields are read in the exact order writeObject writes them; both must change together.
        id = PDataStream.readInt(is);
        name = PDataStream.readString(is);
        version = PDataStream.readString(is);
        isPublic = PDataStream.readBoolean(is);
        description = PDataStream.readString(is);
        clusters = ZCLUtils.readIntArray(is);
    }

    /**
     * {@inheritDoc}
     */
    public void writeObject(OutputStream os) throws Exception {
        PDataStream.writeInt(id, os);
        PDataStream.writeString(name, os);
        PDataStream.writeString(version, os);
        PDataStream.writeBoolean(isPublic, os);
        PDataStream.writeString(description, os);
        ZCLUtils.writeIntArray(clusters, os);
    }
}

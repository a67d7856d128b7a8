/*
 * Holds the keys of one ZCL attribute or command: id, cluster, server or client side, profile and
 * manufacturer code. During construction the subclass's init resolves its metadata through
 * getClusterSectionDescription. Equality and hashing use only id, cluster id and side.
 */
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Entity that stores most commonly used information in relation to a fragment
 * of the data model, e.g. got from a device class object.
 */
@ProviderType
public abstract class AbstractIdentifier {
    /** true if the cluster is a server cluster - false if client */
    protected boolean isServerCluster;
    protected int id;
    /** the cluster ID */
    protected int clusterId;
    /** true if this refers to the general commands description */
    protected boolean isGeneral;
    protected int profileId;
    protected boolean isManufacturerSpecific;
    protected int manCode;

    public AbstractIdentifier(int id, int clusterId, boolean isGeneral,
                              boolean isServerCluster, int profileId, boolean isManufacturerSpecific,
                              int manCode, ZCLMetaDataService zclMetaData) {
        this.id = id;
        this.clusterId = clusterId;
        this.isGeneral = isGeneral;
        this.profileId = profileId;
        this.isServerCluster = isServerCluster;
        this.isManufacturerSpecific = isManufacturerSpecific;
        // A non-manufacturer-specific identifier stores -1, so getManufacturerCode returns -1
        // whatever code was passed.
        this.manCode = isManufacturerSpecific ? manCode : -1;
        // This runs last so the subclass lookup sees every field set above. It runs before
        // subclass field initializers and constructor bodies, so a field assigned in init must not
        // have an initializer, or it would be reset.
        init(zclMetaData);
    }

    /**
     * Picks the metadata source. General items use the general commands description. Otherwise a
     * manufacturer-specific item tries its manufacturer extension first and falls back to the
     * standard cluster description when there is none.
     */
    protected ClusterSectionDescription getClusterSectionDescription(ZCLMetaDataService zclMetaData) {
        ClusterDescription cd = null;

        if (isGeneral) {
            cd = zclMetaData.getGeneralCommandsDescription();
        } else {
            if (isManufacturerSpecific) {
                cd = zclMetaData.getClusterExtension(clusterId,
                        Integer.MAX_VALUE, manCode);
            }
            if (cd == null) {
                cd = zclMetaData.getGeneralClusterDescription(clusterId, Integer.MAX_VALUE);
            }
        }

        // With no metadata at all this returns null, and subclasses then keep a null description.
        if (cd == null) return null;

        return isServerCluster ? cd.getServerSectionDescription()
                : cd.getClientSectionDescription();
    }

    protected abstract void init(ZCLMetaDataService zclMetaData);

    public abstract String getName();

    public int getId() {
        return id;
    }

    public int getClusterId() {
        return clusterId;
    }

    public boolean isGeneral() {
        return isGeneral;
    }

    public boolean isServerCluster() {
        return isServerCluster;
    }

    public boolean isManufacturerSpecific() {
        return isManufacturerSpecific;
    }

    public int getManufacturerCode() {
        return manCode;
    }

    @Override
    public int hashCode() {
        // The hash ignores isGeneral, as equals does, so objects that are equal always share a hash.
        return Code(id, clusterId, false, isServerCluster).intValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AbstractIdentifier) {
            AbstractIdentifier ai = (AbstractIdentifier) obj;
            // Only id, cluster id and side count. Identifiers that differ only in profile or
            // manufacturer code are equal, and so are an attribute and a command with the same
            // numbers.
            return id == ai.id && clusterId == ai.clusterId &&
                   isServerCluster == ai.isServerCluster;
        }

        return false;
    }

    /**
     * Combines the four values with the 17/31 scheme. For example, id 1, cluster 2, not general,
     * server gives 528, 16370, 507470, then 15731571. Int overflow wraps silently.
     */
    public static final Integer Code(int id, int clusterId, boolean isGeneral,
                                     boolean isServerCluster) {
        int result = 17;
        result = 31 * result + id;
        result = 31 * result + clusterId;
        result = 31 * result + (isGeneral ? 1 : 0);
        result = 31 * result + (isServerCluster ? 1 : 0);
        return new Integer(result);
    }
}

/*
 * Describes one ZCL cluster: its identity (id, name, version, revision, manufacturer code, profile
 * id), a description, and separate server and client section descriptors that point back to it. A
 * cluster that inherits a revision can name a parent cluster, which getExtendedCluster resolves
 * lazily through the ZCLMetaDataManager singleton and caches. getDescription falls back to that
 * parent when its own description is unset. readObject and writeObject stream the fields in one
 * fixed order, with a presence flag before each section. store saves the cluster and then the
 * attributes and commands of both sections.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClusterDescriptionImpl extends ZCLExternalizable implements ClusterDescription {

    private int id;
    private String name;
    private String version;
    private int revision;
    private Hierarchy hierarchy;
    private int manufacturerCode;
    private String description;
    private ClusterSectionDescriptionImpl serverSection;
    private ClusterSectionDescriptionImpl clientSection;

    private int inheritsRev; // -1 when no parent cluster revision is inherited
    /**
     * -1 means the parent is looked up under this cluster's own id; any other value is used as the
     * parent's id instead.
     */
    private int baseClusterId;
    
    /**
     * The ID of the ZigBee profile for which this Cluster was defined. -1 indicates this cluster is not
     * profile cluster.
     */
    private int profileId;
    
    /**
     * Cache for getExtendedCluster; a lookup that yields null is not cached, so it is retried on
     * the next call.
     */
    private ClusterDescriptionImpl parentCluster;

    ClusterDescriptionImpl(String[] dbPath) throws IOException {
        super(dbPath);
    }
    
    /**
     * Throws IllegalArgumentException when version or name is null. hierarchy stays null, and both
     * sections are always created, so a freshly built cluster writes both presence flags as true.
     */
    ClusterDescriptionImpl(int identifier, String version, int revision, String name, int manufacturerCode) {
        // cluster name and version are mandatory fields 
        if (version == null || name == null) {
            throw new IllegalArgumentException ("Cluster name and version are mandatory fields.");
        }
        this.id = identifier;
        this.version = version;
        this.revision = revision;
        this.name = name;
        this.manufacturerCode = manufacturerCode;
        
        serverSection = new ClusterSectionDescriptionImpl(this, true);
        clientSection = new ClusterSectionDescriptionImpl(this, false);
        
        this.inheritsRev = -1;
        this.baseClusterId = -1;
        this.profileId = -1;
    }
    
    @Override
    public int getIdentifier() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public int getManufacturerCode() {
        return manufacturerCode;
    }
    
    @Override
    public int getRevision() {
        return revision;
    }

    public Hierarchy getHierarchy() {
        return hierarchy;
    }
    
    /**
     * Recurses up the inheritance chain: a cluster with no description returns its parent's, and
     * that lookup may in turn go to the parent's parent. It yields null when no ancestor has a
     * description or no parent can be found.
     */
    public String getDescription() {
        if (description == null) {
            // check a parent cluster description
            if (parentCluster == null) {
                parentCluster = getExtendedCluster();
            }
            
            if (parentCluster != null) {
                return parentCluster.getDescription();
            }
        }
        return description;
    }

    String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setProfileId(int profileId) {
        this.profileId = profileId;
    }
    
    int getProfileId() {
        return profileId;
    }
    
    void setInheritsRevision(int inheritsRev) {
        this.inheritsRev = inheritsRev;
    }

    void setBaseClusterId(int baseClusterId) {
        this.baseClusterId = baseClusterId;
    }


    void setHierarchy(Hierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    @Override
    public ClusterSectionDescription getServerSectionDescription() {
        return serverSection;
    }

    @Override
    public ClusterSectionDescription getClientSectionDescription() {
        return clientSection;
    }

    public boolean isProfileExtension() {
        return false;
    }

    public boolean isManufacturerExtension() {
        // Any code of 0 or more counts as a manufacturer extension; getExtendedCluster treats -1
        // as no manufacturer.
        return manufacturerCode >= 0;
    }

    public void readObject(InputStream is) throws Exception {
        id = PDataStream.readInt(is);
        name = PDataStream.readString(is);
        version = PDataStream.readString(is);
        revision = PDataStream.readInt(is);
        // Only BASE is written as true; a null hierarchy is written as false and reads back as
        // DERIVED.
        hierarchy = PDataStream.readBoolean(is) ? Hierarchy.BASE : Hierarchy.DERIVED;
        inheritsRev = PDataStream.readInt(is);
        baseClusterId = PDataStream.readInt(is);
        profileId = PDataStream.readInt(is);
        manufacturerCode = PDataStream.readInt(is);
        description = PDataStream.readString(is);
        
        // When a flag is false, the matching section field keeps whatever it held before this
        // call.
        boolean hasServerSection = PDataStream.readBoolean(is);
        if (hasServerSection) {
            serverSection = new ClusterSectionDescriptionImpl(this, true);
            serverSection.readObject(is);
        }
        
        boolean hasClientSection = PDataStream.readBoolean(is);
        if (hasClientSection) {
            clientSection = new ClusterSectionDescriptionImpl(this, false);
            clientSection.readObject(is);
        }
    }

    public void writeObject(OutputStream os) throws Exception {
        PDataStream.writeInt(id, os);
        PDataStream.writeString(name, os);
        PDataStream.writeString(version, os);
        PDataStream.writeInt(revision, os);
        // This field order must match readObject exactly, since the stream carries no field tags.
        PDataStream.writeBoolean(hierarchy == Hierarchy.BASE, os);
        PDataStream.writeInt(inheritsRev, os);
        PDataStream.writeInt(baseClusterId, os);
        PDataStream.writeInt(profileId, os);
        PDataStream.writeInt(manufacturerCode, os);
        PDataStream.writeString(description, os);
        
        // server section cluster
        if (serverSection != null) {
            PDataStream.writeBoolean(true, os);
            serverSection.writeObject(os);
        } else {
            PDataStream.writeBoolean(false, os);
        }

        // client section cluster
        if (clientSection != null) {
            PDataStream.writeBoolean(true, os);
            clientSection.writeObject(os);
        } else {
            PDataStream.writeBoolean(false, os);
        }
    }

    /**
     * The entity is stored through the parent class first; then each non-null section stores its
     * own attributes and commands.
     */
    @Override
    protected void store(String[] dbPath) throws IOException {
        // store the cluster as entity
        super.store(dbPath);
        
        // store the server and client sections
        if (serverSection != null) {
            serverSection.storeAttributesAndCommands();
        }
        if (clientSection != null) {
            clientSection.storeAttributesAndCommands();
        }
    }

    /**
     * If the cluster is defined as an extension it returns the base (extended) cluster description.
     * 
     * @return the base cluster description or null
     */
    ClusterDescriptionImpl getExtendedCluster() {
        // check if it is cached
        if (parentCluster != null) {
            return parentCluster;
        }

        // An IOException from any lookup is logged, and null is returned so the cluster can still
        // be used without a parent. Example: inheritsRev 3, baseClusterId -1, manufacturerCode -1,
        // profileId -1 and hierarchy BASE asks for the public cluster with this id, revision 3 and
        // true as the last argument.
        try {
            // only a cluster that inherits a revision has a parent
            if (inheritsRev != -1) {
                // With a base cluster id, the lookup targets that id and always passes true.
                // Without one, it targets this cluster's own id and passes whether this hierarchy
                // is BASE.
                if (baseClusterId != -1) {
                    // public, mfg or profile cluster
                    if (manufacturerCode == -1 && profileId == -1) {
                        parentCluster = ZCLMetaDataManager.get().getPublicClusterDescription(baseClusterId, inheritsRev, true);
                    }
                    else if (manufacturerCode != -1) {
                        // A manufacturer code takes precedence over a profile id. The profile
                        // branch runs only when the configuration reports this cluster's own id as
                        // belonging to that profile; otherwise the parent stays null.
                        parentCluster = ZCLMetaDataManager.get().getManufacturerClusterDescription(baseClusterId, inheritsRev, true, manufacturerCode);
                    }
                    else if (ZCLMetaDataManager.getConfiguration().isProfileCluster(profileId, id)) {
                        parentCluster = ZCLMetaDataManager.get().getProfileClusterDescription(baseClusterId, inheritsRev, true, profileId);
                    }
                } else {
                    // public, mfg or profile cluster
                    if (manufacturerCode == -1 && profileId == -1) {
                        parentCluster = ZCLMetaDataManager.get().getPublicClusterDescription(id, inheritsRev, hierarchy == Hierarchy.BASE);
                    }
                    else if (manufacturerCode != -1) {
                        parentCluster = ZCLMetaDataManager.get().getManufacturerClusterDescription(id, inheritsRev, hierarchy == Hierarchy.BASE, manufacturerCode);
                    }
                    else if (ZCLMetaDataManager.getConfiguration().isProfileCluster(profileId, id)) {
                        parentCluster = ZCLMetaDataManager.get().getProfileClusterDescription(id, inheritsRev, hierarchy == Hierarchy.BASE, profileId);
                    }
                }
            }
        } catch (IOException e) {
            // cannot locate the parent cluster -> ignore in order to continue with the current cluster
            ZCLMetaDataManager.logError("Error while getting parent cluster description of cluster 0x" + Integer.toHexString(id), e);
        }

        return parentCluster;
    }
}

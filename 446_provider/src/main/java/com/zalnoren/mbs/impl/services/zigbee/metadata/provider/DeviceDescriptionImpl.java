/*
 * Holds the metadata of one device: identifier, name, profile id, version, revision, description,
 * and the ids of its server and client clusters. One constructor hands a path array to the base
 * class and may throw IOException. The other sets only id, name and profile id, leaving the rest
 * to package-private setters. readObject and writeObject share one field order: id, name, profile
 * id, version, description, server cluster ids, then client cluster ids. The revision is set only
 * through setRevision.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.DeviceDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceDescriptionImpl
    extends ZCLExternalizable
    implements DeviceDescription
{
    private int id;
    private String name;
    private int profileId;
    private String version;
    private String description;
    private int[] serverClusters;
    private int[] clientClusters;
    private int revision;
    
    /**
     * Delegates entirely to the base-class constructor with dbPath, whose IOException propagates.
     */
    DeviceDescriptionImpl(String[] dbPath)
		throws IOException	
	{
        super(dbPath);
    }

    DeviceDescriptionImpl(int id, String name, int profileId)
    {
        this.id = id;
        this.name = name;
        this.profileId = profileId;
    }

    public int getIdentifier()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
    
    public int getProfileId()
    {
    	return profileId;
    }

    public String getVersion()
    {
        return version;
    }

    public int getRevision()
    {
        return revision;
    }

    void setVersion(String version)
    {
        this.version = version;
    }

    void setRevision(int revision)
    {
        this.revision = revision;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it reach this description.
     */
    public int[] getServerClusterIds()
    {
        return serverClusters;
    }

    void setServerClustersIds(int[] serverClusters)
    {
        this.serverClusters = serverClusters;
    }

    public int[] getClientClusterIds()
    {
        return clientClusters;
    }

    void setClientClustersIds(int[] clientClusters)
    {
        this.clientClusters = clientClusters;
    }

    /**
     * Overwrites every serialized field from the stream; the order must match writeObject exactly.
     */
    public void readObject(InputStream is)
        throws Exception
    {
        id = PDataStream.readInt(is);
        name = PDataStream.readString(is);
        profileId = PDataStream.readInt(is);
        version = PDataStream.readString(is);
        description = PDataStream.readString(is);
        serverClusters = ZCLUtils.readIntArray(is);
        clientClusters = ZCLUtils.readIntArray(is);
    }

    public void writeObject(OutputStream os)
        throws Exception
    {
        PDataStream.writeInt(id, os);
        PDataStream.writeString(name, os);
        PDataStream.writeInt(profileId, os);
        PDataStream.writeString(version, os);
        PDataStream.writeString(description, os);
        ZCLUtils.writeIntArray(serverClusters, os);
        ZCLUtils.writeIntArray(clientClusters, os);
    }
}

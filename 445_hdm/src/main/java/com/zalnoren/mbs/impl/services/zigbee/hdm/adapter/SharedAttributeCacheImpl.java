package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.SharedAttributeCache;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeStatusRecord;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLGeneralCommandsUtils;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * ZigBee implementation of the SharedAttributeCache interface.
 */
public class SharedAttributeCacheImpl implements SharedAttributeCache
{
    /**
     * Parent ZigBeeHomeDeviceSpi.
     */
    private final ZigBeeHomeDeviceSpi zbHomeDevice;
    /**
     * Provider of the access to the SPI of the HDM adapter.
     */
    private final HomeDeviceAdminSpiAccess spi;
    /**
     * The log instance.
     */
    private final Log log;
    /**
     * The shared attributes cache of the class.
     */
    private Hashtable attributes;

    /**
     * Creates new instance of the ZigBeeShared shared attribute cache object.
     * 
     * @param zbSpi parent ZigBeeHomeDeviceSpi.
     * @param spiAdminAccess access provider of the HDM adapter SPI services.
     * @param log the log instance.
     */
    public SharedAttributeCacheImpl(ZigBeeHomeDeviceSpi zbSpi, 
            HomeDeviceAdminSpiAccess spiAdminAccess, Log log)
    {
        this.zbHomeDevice = zbSpi;
        this.spi = spiAdminAccess;
        this.log = log;
    }

    /**
     * Creates appropriate key to represent an attribute.
     * 
     * @param endpoint endpoint identifier.
     * @param clusterId cluster identifier.
     * @param attributeId attribute identifier.
     * @param isServer flag indicating whether this is a server cluster.
     * @return key for representation of the attribute, corresponding the
     * supplied arguments.
     */
    private static String constructKey(int endpoint, int clusterId, 
            int attributeId, boolean isServer)
    {
        // The key joins endpoint, cluster, side and attribute id. The text markers between the
        // numbers keep keys from colliding; endpoint 1, cluster 6, server, attribute 0 gives
        // "EP1CL6S_AID0".
        String key = "EP" + endpoint + "CL" + clusterId;
        if (isServer)
        {
            key += "S_AID";
        }
        else
        {
            key += "C_AID";
        }
        return key + attributeId;
    }

    /**
     * Creates appropriate key to represent an attribute.
     * 
     * @param endpoint endpoint identifier.
     * @param attributeId AttributeIdentifier object, that carries all the details on the
     * attribute, which is to be cached.
     * @return key for representation of the attribute, corresponding the
     * supplied arguments.
     */
    private static String constructKey(int endpoint, 
            AttributeIdentifier attributeId)
    {
        return constructKey(endpoint, attributeId.getClusterId(), attributeId.getId(), 
                attributeId.isServerCluster());
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized Object getAttributeValue(int endpoint, AttributeIdentifier attributeId)
    {
        // The table is created lazily and set back to null by clean(), so every reader must check
        // for null first.
        if (attributes != null)
        {
            return attributes.get(constructKey(endpoint, attributeId));
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized void setAttributeValue(int endpoint, AttributeIdentifier attributeId, Object value)
    {
        // The table is created on the first write. A null value would make Hashtable.put throw, so
        // callers must pass a non-null value.
        if (attributes == null)
        {
            attributes = new Hashtable();
        }
        
        attributes.put(constructKey(endpoint, attributeId), value);
    }

    /**
     * {@inheritDoc}
     * 
     */
    public synchronized Object getAttribute(int endpoint, int clusterId, 
            int attributeId, boolean isServer) throws HomeDeviceException
    {
        Object value = null;
        if (attributes != null)
        {
            value = attributes.get(constructKey(endpoint, clusterId, 
                    attributeId, isServer));
        }
        
        // A cache miss, or a value never stored, triggers a synchronous device read while the
        // cache lock is held. Other cache calls on this instance wait until the read finishes.
        if (value == null)
        {
            ZCLMetaDataService zclMetaDataService = spi.getZCLMetaDataService();
            SimpleDescriptor simpleDescriptor = getSimpleDescriptor(endpoint);
            // The descriptor is only checked for presence here. readAttribute fetches it again to
            // obtain the profile id.
            if (simpleDescriptor == null)
            {
                throw new IllegalArgumentException(
                        "No SimpleDescriptor is available for device "
                        + zbHomeDevice + " and endpoint " + endpoint);
            }
            
            // The cluster description may be null when metadata is missing. getAttributeName copes
            // with a null description, but readAttribute dereferences it.
            ClusterDescription clusterDescription = zclMetaDataService
                    .getGeneralClusterDescription(clusterId, 
                            Integer.MAX_VALUE);
            
            if (clusterDescription == null)
            {
                throw new HomeDeviceException("Missing ZCL metadata for cluster "
                        + clusterId, 5, null);
            }
            
            value = readAttribute(endpoint, clusterDescription, 
                    attributeId, isServer);
            // Only non-null results are cached, because Hashtable rejects null values.
            if (value != null)
            {
                if (attributes == null)
                {
                    attributes = new Hashtable();
                }
                attributes.put(constructKey(endpoint, clusterId, 
                        attributeId, isServer), value);
            }
        }
                
        return value;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public synchronized Object[] getAttributes(int endpoint, int clusterId, 
            int[] attributeIds, boolean isServer) throws HomeDeviceException
    {
        // A null id array yields null rather than an empty array. An empty array yields an empty
        // result and reads nothing from the device.
        if (attributeIds == null)
        {
            return null;
        }
        
        // values[i] always corresponds to attributeIds[i]. Entries that are neither cached nor
        // readable stay null.
        Object[] values = new Object[attributeIds.length];
        // try to get attributes from the cache
        ArrayList attributeIdsToReadList = new ArrayList(attributeIds.length);
        for (int i = 0; i < values.length; i++)
        {
            if (attributes != null)
            {
                values[i] = attributes.get(constructKey(endpoint, clusterId, 
                        attributeIds[i], isServer));
            }
            if (values[i] == null)
            {
                // this attribute value is not cached
                attributeIdsToReadList.add(new Integer(attributeIds[i]));
            }
        }
        
        // The device is contacted only when at least one id missed the cache, and all misses are
        // fetched in a single read.
        if (!attributeIdsToReadList.isEmpty())
        {
            // there are some attributes not available in the cache
            ZCLMetaDataService zclMetaDataService = spi.getZCLMetaDataService();
            SimpleDescriptor simpleDescriptor = getSimpleDescriptor(endpoint);
            if (simpleDescriptor == null)
            {
                throw new IllegalArgumentException(
                        "No SimpleDescriptor is available for device "
                        + zbHomeDevice + " and endpoint " + endpoint);
            }
            
            ClusterDescription clusterDescription = zclMetaDataService
                    .getGeneralClusterDescription(clusterId, 
                            Integer.MAX_VALUE);
            
            if (clusterDescription == null)
            {
                throw new HomeDeviceException("Missing ZCL metadata for cluster "
                        + clusterId, 5, null);
            }
            
            int[] aidsToRead = new int[attributeIdsToReadList.size()];
            for (int i = 0; i < aidsToRead.length; i++)
            {
                aidsToRead[i] = ((Integer)attributeIdsToReadList.get(i))
                        .intValue();
            }
            
            Object[] readValues = readAttributes(endpoint, clusterDescription, 
                    aidsToRead);
            if (readValues != null)
            {
                // Results are matched back by id, not by position. If an id appears twice in the
                // request, findIndex returns its first slot for both entries, and both receive the
                // same value.
                for (int i = 0; i < attributeIds.length; i++)
                {
                    if (values[i] == null)
                    {
                        int index = findIndex(attributeIds[i], aidsToRead);
                        if (index != -1)
                        {
                            values[i] = readValues[index];
                            // Attributes that failed with a non-zero status come back as null;
                            // they are neither cached nor reported as errors.
                            if (values[i] != null)
                            {
                                if (attributes == null)
                                {
                                    attributes = new Hashtable();
                                }
                                attributes.put(
                                        constructKey(endpoint, clusterId, 
                                                attributeIds[i], isServer),
                                        values[i]);
                            }
                        }
                    }
                }
            }
        }
        
        return values;
    }

    /**
     * Searches the index of the specified attribute in the specified set of
     * attributes.
     * 
     * @param attributeId the attribute's identifier.
     * @param attributeIds the specified set of attribute identifiers.
     * @return -1 if the specified attribute is not in the specified set;
     * attribute's index in the specified set.
     */
    private int findIndex(int attributeId, int[] attributeIds)
    {
        if (attributeIds == null)
        {
            return -1;
        }
        
        for (int i = 0; i < attributeIds.length; i++)
        {
            if (attributeId == attributeIds[i])
            {
                return i;
            }
        }
        
        return -1;
    }

    /**
     * Cleans the cache.
     */
    protected synchronized void clean()
    {
        if (attributes != null)
        {
            // Dropping the whole table discards every entry at once; the next write creates a new
            // table.
            attributes = null;
        }
    }

    /**
     * @param endpoint the endpoint identifier.
     * @return the simple descriptor corresponding to the specified 
     * endpoint identifier; null - if the simple descriptor is not available.
     */
    private SimpleDescriptor getSimpleDescriptor(int endpoint)
    {
        // if not fail then no possibility to obtain endpoint for which we do
        // not have corresponding SimpleDescriptor
        if (zbHomeDevice.getSimpleDescriptor() != null)
        {
            // The device's own descriptor takes precedence and is returned whatever endpoint is
            // passed. The per-endpoint lookup is used only when that descriptor is null.
            return zbHomeDevice.getSimpleDescriptor();
        }
        else
        {
            ZigBeeDevice zbDevice = zbHomeDevice.getZigBeeDevice();
            return zbDevice.getSimpleDescriptor(endpoint);
        }
    }

    /**
     * Reads an attribute from a ZigBee device.
     * 
     * @param endpoint the identifier of the endpoint, that exports the 
     * specified cluster.
     * @param clusterDescription description of the cluster which attribute is
     * to be read.
     * @param aid the attribute's identifier.
     * @param isServer if true, then the cluster is a server cluster.
     * @return the attribute value.
     * @throws HomeDeviceException if the required value cannot be fetched.
     */
    private Object readAttribute(int endpoint, ClusterDescription clusterDescription, 
            int aid, boolean isServer)
      throws HomeDeviceException
    {
        String attributeName = getAttributeName(clusterDescription, aid, isServer);
        if (log.getDebug())
        {
            log.debug("[ZigBeeAbstractDeviceClassObject] Reading attribute "
                    + attributeName, null);
        }
        
        try
        {
            AttributeStatusRecord record = ZCLGeneralCommandsUtils.readAttribute(
                    spi.getZCLMetaDataService(), 
                    zbHomeDevice.getZigBeeDevice(), endpoint,
                    getSimpleDescriptor(endpoint).getApplicationProfileId(), 
                    clusterDescription.getIdentifier(), 
                    aid);
            // A null record is reported with code 5, the same code used for other read failures.
            if (record == null)
            {
                throw new HomeDeviceException("No value returned for attribute "
                        + attributeName, 5, null);
            }
            // 134 (0x86) - unsupported attribute
            else if (record.getStatus() == 134)
            {
                // Status 0x86 means the attribute is unsupported; it gets its own code 1 so
                // callers can tell it apart from a general failure.
                throw new HomeDeviceException("Could not obtain " + attributeName, 
                        1,
                        null);
            }
            else if (record.getStatus() != 0)
            {
                throw new HomeDeviceException("Could not obtain " + attributeName, 
                        5,
                        null);
            }
            
            return record.getAttributeValue();
        }
        catch (ZigBeeException zbe)
        {
            // status -2 denotes a timeout
            int code = (zbe.getStatus() == -2) ? 3 : 5;
            throw new HomeDeviceException("Could not obtain " + attributeName,
                    code, zbe);
        }
    }
    
    /**
     * Reads multiple attributes from a ZigBee device.
     * 
     * @param endpoint the identifier of the endpoint, that exports the 
     * specified cluster.
     * @param clusterDescription description of the cluster which attribute is
     * to be read.
     * @param aids an array of attributes' identifiers.
     * @return the attribute values.
     * @throws HomeDeviceException if the values cannot be fetched.
     */
    private Object[] readAttributes(int endpoint, ClusterDescription clusterDescription, 
            int[] aids) throws HomeDeviceException
    {
        try
        {
            AttributeStatusRecord[] records = ZCLGeneralCommandsUtils.readAttributes(
                    spi.getZCLMetaDataService(), 
                    zbHomeDevice.getZigBeeDevice(), endpoint,
                    getSimpleDescriptor(endpoint).getApplicationProfileId(), 
                    clusterDescription.getIdentifier(), 
                    aids);
            if (records == null)
            {
                throw new HomeDeviceException("No value returned for cluster attributes "
                        + clusterDescription.getName(),
                        5, null);
            }

            Object[] values = new Object[records.length];
            for (int i = 0; i < records.length; i++)
            {
                // The loop assumes the records come back in request order and that there are no
                // more records than ids. An id mismatch aborts the whole batch rather than
                // skipping that one entry.
                if (records[i].getAttributeId() != aids[i])
                {
                    throw new HomeDeviceException("Attribute ids from cluster " 
                            + clusterDescription.getName() 
                            + " do not match! expected: " + aids[i] 
                            + " but received " + records[i].getAttributeId(), 
                            5, null);
                }
                // A record with a non-zero status leaves its slot null instead of raising an
                // error.
                if (records[i].getStatus() == 0)
                {
                    values[i] = records[i].getAttributeValue();
                }
            }
            
            return values;
        }
        catch (ZigBeeException zbe)
        {
            // status -2 denotes a timeout
            int code = (zbe.getStatus() == -2) ? 3 : 5;
            throw new HomeDeviceException("Could not obtain " 
                    + clusterDescription.getName() + " attributes!", 
                    code, zbe);
        }
    }
    

    /**
     * Computes a human readable string representing the specified attribute.
     * 
     * @param clusterDescription description of the cluster, that exports the
     * desired attribute.
     * @param aid the attribute's identifier.
     * @param isServer if true then the attribute is exported by server
     * cluster.
     * @return a string, representing the specified attribute.
     */
    private String getAttributeName(ClusterDescription clusterDescription, 
            int aid, boolean isServer)
    {
        // try to compose "cluster: <clName> attribute: <attribute name>"
        String attributeName = null;
        if (clusterDescription != null)
        {
            ClusterSectionDescription sd = null;
            AttributeDescription ad = null;
            sd = isServer ? clusterDescription.getServerSectionDescription()
                    : clusterDescription.getClientSectionDescription();
            if (sd != null)
            {
                ad = sd.getAttributeDescription(aid);
            }
            if (ad != null)
            {
                attributeName = "cluster: " + clusterDescription.getName() + " attribute: "
                        + ad.getName();
            }
        }
        // When the cluster or attribute metadata is missing, a placeholder name is built so the
        // log and exception text still identify the ids.
        if (attributeName == null)
        {
            // there is something missing in ZCL metadata
            String clusterId = (clusterDescription == null) ? null 
                    : Integer.toString(clusterDescription.getIdentifier());
            attributeName = "(Missing ZCL metadata - clusterId " + clusterId 
                    + ", attributeId "+ aid + ")";
        }
        return attributeName;
    }
}

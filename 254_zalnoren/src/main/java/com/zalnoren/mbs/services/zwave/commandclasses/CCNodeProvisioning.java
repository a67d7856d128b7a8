package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.provisioning.ProvisioningEntry;

import java.io.IOException;
import java.util.Collection;

/**
 * Represents the Smart Start Command Class.
 */
public interface CCNodeProvisioning extends ZWaveCommandClass{
    /** Node Provisioning Command Class*/
    int COMMAND_CLASS_PROVISIONING_NODE = 0x78;

    /** Node Provisioning Set command */
    int COMMAND_NODE_PROVISIONING_SET = 0x01;
    /** Node Provisioning Delete command */
    int COMMAND_NODE_PROVISIONING_DELETE = 0x02;
    /**
     * Node Provisioning List Iteration Get command
     */
    int COMMAND_NODE_PROVISIONING_LIST_ITERATION_GET = 0x03;
    /**
     * Node Provisioning List Iteration Report command
     */
    int COMMAND_NODE_PROVISIONING_LIST_ITERATION_REPORT = 0x04;
    /** Node Provisioning Get command */
    int COMMAND_NODE_PROVISIONING_GET = 0x05;
    /** Node Provisioning Report command */
    int COMMAND_NODE_PROVISIONING_REPORT = 0x06;


    /**
     * Adds this node to the provisioning list of the controller. Adding a node means the controller will automatically
     * include any node with a DSK matching to this one.
     *
     * One can add also a node before pairing it to the controller. Any already paired nodes will not be
     * included.
     *
     * The SmartStart inclusion shall follow the same rules  as regular secure inclusion and will be tried
     * with the highest commonly supported S2 keys. It is up to the controller to discover what security classes
     * each device supports.
     *
     * @param entry the entry containing the node's DSK and supported upgrade information.
     * @throws java.io.IOException
     * @see ProvisioningEntry
     */
    void set(ProvisioningEntry entry) throws IOException;

    /**
     * Removes a node either by its DSK or ID from provisioning list so it won't be included
     * automatically.
     *
     * @param id The DSK or the nodeId to remove. The DSK must be a full 16 byte DSK,
     *             or 2 bytes DSK PIN, or a Node ID.
     * @param isNodeId true if this is a NodeId, false if this is DSK PIN or DSK
     *
     * @throws java.io.IOException
     */
    void delete(byte[] id, boolean isNodeId) throws IOException;

    /**
     * Gets a {@link ProvisioningEntry} corresponding to the provided id. If such does not exist <code>null</code> will be returned.
     *
     * @param dskOrId  The DSK or the nodeId to return. The DSK must be a full 16 byte DSK,
     *                 or 2 bytes DSK PIN, or a Node ID.
     * @return A corresponding to the provided DSK entry.
     *
     * @throws java.io.IOException
     */
    ProvisioningEntry get(byte[] dskOrId) throws IOException;

    /**
     * Iterates through the full list.
     *
     * @return A collection with all necessary information per Node DSK.
     *
     * @throws java.io.IOException
     */
    Collection<ProvisioningEntry> listEntries() throws IOException;



}

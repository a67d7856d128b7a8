/*
 * Describes one side, server or client, of a cluster. It holds parallel arrays of attribute ids,
 * types and removal flags, plus received command ids and removal flags, and merges them with the
 * same side of the extended (parent) cluster. The merged id lists are built lazily, cached under
 * the synch lock and then reused. Attribute and command descriptions load lazily from a db path
 * built from the cluster path, side, kind and id; lookups fall back to the parent section when no
 * local entry is usable. Generated commands are read from the opposite side of the same cluster,
 * and readObject/writeObject persist only the arrays, in one fixed order.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal ClusterSectionDescription implementation
 */
public class ClusterSectionDescriptionImpl extends ZCLExternalizable implements ClusterSectionDescription {

    /**
     * Path segments joined by genAttributeDBPath and genCommandDBPath after the cluster's db path,
     * e.g. server attribute 5 becomes cluster path + "server", "attr", "5".
     */
    private static final String SERVER_DB_PATH = "server";
    private static final String CLIENT_DB_PATH = "client";

    private static final String ATTR_DB_PATH = "attr";
    private static final String CMD_DB_PATH = "cmd";

    /**
     * Owning cluster, used to build db paths, to reach the opposite section for generated commands
     * and to find the extended cluster.
     */
    private final ClusterDescriptionImpl cluster;

    // all attributes
    private AttributeDescriptionImpl[] allAttributes;
    // all attribute ids
    private int[] allAttributeIds;
    // the corresponding attribute types
    private int[] allAttributeTypes;
    // should the attributes be removed or not
    private boolean[] allAttributeRemoveFlags;
    // final list of attributeIds
    private int[] filteredAttributeIds;

    // all commands that can be received by the section
    private CommandDescriptionImpl[] allReceivedCommands;
    // the ids of allCommands
    private int[] allReceivedCommandsIds;
    // should the commands be removed or not
    private boolean[] allReceivedCommandRemovedFlags;
    // final list of command ids
    private int[] filteredCommandIds;

    // the scene table extension ids
    private int[] sceneTableExtensions;

    // Indicates if it is server or client section
    private boolean isServer;

    /**
     * Guards the cached filtered id arrays and the lazy creation of the description arrays.
     */
    private final Object synch = new Object();

    /**
     * When true, getSceneTableExtensions returns the local (empty) array instead of falling back
     * to the parent section's extensions.
     */
    private boolean setSceneTableExtensionsRemoved = false;

    /**
     * Arrays stay null until a setter or readObject fills them, which is why the getters check for
     * null.
     */
    ClusterSectionDescriptionImpl(ClusterDescriptionImpl cluster, boolean isServer) {
        this.cluster = cluster;
        this.isServer = isServer;
    }

    public ClusterDescription getCluster() {
        return cluster;
    }

    /**
     * Sets the list of all attributes.
     */
    void setAttributes(AttributeDescriptionImpl[] attributes) {
        // Null input yields empty arrays, so later loops need no null checks; otherwise ids, types
        // and flags are copied per index, keeping all four arrays parallel to allAttributes.
        allAttributes = attributes;
        if (attributes == null) {
            allAttributes = new AttributeDescriptionImpl[0];
            allAttributeIds = new int[0];
            allAttributeTypes = new int[0];
            allAttributeRemoveFlags = new boolean[0];
        } else {
            allAttributeIds = new int[attributes.length];
            allAttributeTypes = new int[attributes.length];
            allAttributeRemoveFlags = new boolean[attributes.length];
            for (int i = 0; i < attributes.length; i++) {
                allAttributeIds[i] = this.allAttributes[i].getIdentifier();
                allAttributeTypes[i] = this.allAttributes[i].getType();
                allAttributeRemoveFlags[i] = this.allAttributes[i].isRemoved();
            }
        }
    }

    /**
     * Linear search over the local ids, -1 when absent; a removed local attribute still counts as
     * found, so it hides the parent's entry.
     */
    private int getAttributeIdIndex(int attributeId) {
        for (int i = 0; i < allAttributeIds.length; i++) {
            if (allAttributeIds[i] == attributeId) {
                return i;
            }
        }
        return -1;
    }

    private int getReceivedCommandIdIndex(int commandId) {
        for (int i = 0; i < allReceivedCommandsIds.length; i++) {
            if (allReceivedCommandsIds[i] == commandId) {
                return i;
            }
        }
        return -1;
    }

    public int[] getAttributeIds() {
        synchronized (synch) {
            // The received list of attributes is a sum of all attributes from
            // the hierarchy - excluding duplicates and removing those attributes that must be removed.
            if (filteredAttributeIds != null) {
                // Once built, the same cached array is returned to every caller, so callers must
                // not modify it.
                return filteredAttributeIds;
            }
        }
        // The parent is the same side of the extended cluster and its getAttributeIds recurses in
        // turn, so ids collect up the whole hierarchy; e.g. local [1,2,3] with flags [f,t,f] and
        // parent [2,4] give [1,3,4].
        ClusterSectionDescription parentSection = getExtendedClusterSection();

        // Only a capacity hint; the parent's list is cached after this first call, so the second
        // call in the loop below is cheap.
        List<Integer> outputIds = new ArrayList<Integer>((allAttributeIds != null ? allAttributeIds.length : 0)
                + (parentSection != null ? parentSection.getAttributeIds().length : 0));

        if (allAttributeIds != null) {
            for (int i = 0; i < allAttributeIds.length; i++) {
                if (!allAttributeRemoveFlags[i]) {
                    outputIds.add(allAttributeIds[i]);
                }
            }
        }
        if (parentSection != null) {
            int[] parentIds = parentSection.getAttributeIds();
            for (int i = 0; i < parentIds.length; i++) {
                int index = getAttributeIdIndex(parentIds[i]);
                if (index == -1) {
                    outputIds.add(parentIds[i]);
                }
            }
        }
        // Two threads may both build the list; only the first result is stored and both return the
        // stored array.
        synchronized (synch) {
            if (filteredAttributeIds == null) {
                filteredAttributeIds = ZCLUtils.listToIntArr(outputIds);
            }
        }
        return filteredAttributeIds;
    }

    /**
     * Sets the list of commands that can be received by this section.
     */
    void setReceivedCommands(CommandDescriptionImpl[] receivedCommands) {
        // Builds the id and removal-flag arrays parallel to receivedCommands; null input gives
        // empty arrays but leaves allReceivedCommands null, which getReceivedCommandDescription
        // fills lazily.
        allReceivedCommands = receivedCommands;
        if (receivedCommands != null) {
            List<Integer> lCommandIds = new ArrayList<Integer>(receivedCommands.length);
            List<Boolean> lRemoveFlags = new ArrayList<Boolean>(receivedCommands.length);
            for (int i = 0; i < receivedCommands.length; i++) {
                lCommandIds.add(receivedCommands[i].getIdentifier());
                lRemoveFlags.add(receivedCommands[i].isRemoved());
            }
            allReceivedCommandsIds = ZCLUtils.listToIntArr(lCommandIds);
            allReceivedCommandRemovedFlags = ZCLUtils.listToBooleanArr(lRemoveFlags);
        } else {
            allReceivedCommandsIds = new int[0];
            allReceivedCommandRemovedFlags = new boolean[0];
        }
    }

    /**
     * Same merge as getAttributeIds: local non-removed ids, then parent ids not declared locally;
     * e.g. local [0,1] with flags [f,t] and parent [1,2] give [0,2].
     */
    public int[] getReceivedCommandIds() {
        synchronized (synch) {
            if (filteredCommandIds != null) {
                return filteredCommandIds;
            }
        }

        // search for parent
        ClusterSectionDescription parent = getExtendedClusterSection();

        // init the list of ids
        List<Integer> lIds = new ArrayList<Integer>((allReceivedCommandsIds != null ? allReceivedCommandsIds.length : 0)
                + (parent != null ? parent.getReceivedCommandIds().length : 0));

        // added all commands that should not be removed
        if (allReceivedCommandsIds != null) {
            for (int i = 0; i < allReceivedCommandsIds.length; i++) {
                if (!allReceivedCommandRemovedFlags[i]) {
                    lIds.add(allReceivedCommandsIds[i]);
                }
            }
        }

        // added the parent's commands that are not defined in this section
        if (parent != null) {
            int[] pCommandIds = parent.getReceivedCommandIds();
            for (int i = 0; i < pCommandIds.length; i++) {
                int index = getReceivedCommandIdIndex(pCommandIds[i]);
                if (index == -1) {
                    lIds.add(pCommandIds[i]);
                }
            }
        }
        synchronized (synch) {
            // check again you may have concurrency issues
            if (filteredCommandIds == null) {
                filteredCommandIds = ZCLUtils.listToIntArr(lIds);
            }
        }

        return filteredCommandIds;
    }

    /**
     * Commands this side generates are those the opposite side of the same cluster receives; null
     * when that side does not exist.
     */
    public int[] getGeneratedCommandIds() {
        ClusterSectionDescription clusterSection = isServer ? cluster.getClientSectionDescription() : cluster
                .getServerSectionDescription();
        return (clusterSection == null) ? null : clusterSection.getReceivedCommandIds();
    }

    /**
     * Gets the AttributeDescription of attribute with id its id <code>attributeId</code>
     * 
     * @param attributeId
     *            the attribute id
     * @return the attribute description or null
     */
    public AttributeDescription getAttributeDescription(int attributeId) {
        // look up the attribute locally, loading it from the db if needed
        if (allAttributeIds != null && allAttributeIds.length > 0) {
            // Position of the id in the local parallel arrays, -1 when not declared here.
            int index = -1;
            for (int i = 0; i < allAttributeIds.length; i++) {
                if (allAttributeIds[i] == attributeId) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                // A cached description is returned directly, and a removed one yields null without
                // consulting the parent.
                if (allAttributes != null && allAttributes.length > 0 && allAttributes[index] != null) {
                    if (allAttributes[index].isRemoved()) {
                        return null;
                    }
                    return allAttributes[index];
                } else {
                    // With no cached entry, the array is created once under the lock, then the
                    // description is read from the db using the stored type and cached at the same
                    // index.
                    synchronized (synch) {
                        if (allAttributes == null) {
                            allAttributes = new AttributeDescriptionImpl[allAttributeIds.length];
                        }
                    }
                    try {
                        allAttributes[index] = ZCLUtils.readAttribute(genAttributeDBPath(allAttributeIds[index]),
                                allAttributeTypes[index]);
                        if (allAttributes[index].isRemoved()) {
                            return null;
                        }
                        return allAttributes[index];
                    } catch (IOException e) {
                        ZCLMetaDataManager.logError("Error while loading attribute description from db! Attribute id: "
                                + allAttributeIds[index], e);
                    }
                }
            }
        }
        // check if attributes are from the parent cluster section
        ClusterSectionDescription clusterSection = getExtendedClusterSection();
        // Reached when the id is not declared locally or loading failed; the parent repeats the
        // same lookup up the hierarchy.
        if (clusterSection != null) {
            return clusterSection.getAttributeDescription(attributeId);
        }
        return null;
    }

    public CommandDescription getReceivedCommandDescription(int cmdId) {
        // check if commands are from the parent cluster section
        ClusterSectionDescription parentSection = getExtendedClusterSection();
        CommandDescriptionImpl command = null;
        int index = -1;

        // The lock covers lazy array creation and the scan of cached commands; a cached removed
        // command returns null immediately.
        if (allReceivedCommandsIds != null && allReceivedCommandsIds.length != 0) {
            synchronized (synch) {
                if (allReceivedCommands == null) {
                    allReceivedCommands = new CommandDescriptionImpl[allReceivedCommandsIds.length];
                }
                for (int i = 0; i < allReceivedCommandsIds.length; i++) {
                    if (allReceivedCommandsIds[i] == cmdId) {
                        index = i;
                        if (allReceivedCommands[i] != null) {
                            command = allReceivedCommands[i];
                            if (command.isRemoved()) {
                                return null;
                            }
                        }
                        break;
                    }
                }
            }
            // Loading runs outside the lock; an IllegalArgumentException means the command is
            // missing from the db and is logged only if no parent can supply it.
            if (command == null && index != -1) {
                try {
                    command = new CommandDescriptionImpl(genCommandDBPath(allReceivedCommandsIds[index]), this);
                    allReceivedCommands[index] = command;
                    if (command.isRemoved()) {
                        return null;
                    }
                } catch (IllegalArgumentException ex) {
                    if (parentSection == null) {
                        ZCLMetaDataManager.logError("Command with id=" + cmdId + " not found!", ex);
                    }
                } catch (IOException ex) {
                    ZCLMetaDataManager.logError("IO Error!", ex);
                }
            }
        }
        // Parent fallback; the cast requires the parent section's result to be a
        // CommandDescriptionImpl.
        if (command == null && parentSection != null) {
            command = (CommandDescriptionImpl) parentSection.getReceivedCommandDescription(cmdId);
        }
        return command;
    }

    /**
     * Uses the same side switch as getGeneratedCommandIds, so a server section looks up the client
     * side's received commands.
     */
    public CommandDescription getGeneratedCommandDescription(int cmdId) {
        // Server and client sections are switched when getting generated commands!
        ClusterSectionDescription clusterSection = isServer ? cluster.getClientSectionDescription() : cluster
                .getServerSectionDescription();
        return (clusterSection == null) ? null : clusterSection.getReceivedCommandDescription(cmdId);
    }

    /**
     * Generates the db path for attribute description based on the given id
     * 
     * @param attributeId
     *            the attibuteId
     * @return path
     */
    private String[] genAttributeDBPath(int attributeId) {
        // Mirrors the stored layout: side segment, "attr", then the decimal id, appended to the
        // cluster's db path.
        String[] sectionPath;
        if (isServer) {
            sectionPath = new String[] { SERVER_DB_PATH, ATTR_DB_PATH, String.valueOf(attributeId) };
        } else {
            sectionPath = new String[] { CLIENT_DB_PATH, ATTR_DB_PATH, String.valueOf(attributeId) };
        }
        // Append the section path to cluster path
        return ZCLExternalizable.appendPaths(cluster.getDBPath(), sectionPath);
    }

    /**
     * Generates the db path for command description based on the given id
     * 
     * @param commandId
     *            the command id
     * @return path
     */
    private String[] genCommandDBPath(int commandId) {
        // Same layout as genAttributeDBPath but with the "cmd" segment.
        String[] sectionPath;
        if (isServer) {
            sectionPath = new String[] { SERVER_DB_PATH, CMD_DB_PATH, String.valueOf(commandId) };
        } else {
            sectionPath = new String[] { CLIENT_DB_PATH, CMD_DB_PATH, String.valueOf(commandId) };
        }
        // Append the section path to cluster path
        return ZCLExternalizable.appendPaths(cluster.getDBPath(), sectionPath);
    }

    public int[] getSceneTableExtensions() {
        // A null or empty local array is inherited from the parent section unless removal was set,
        // so an explicit removal returns the empty array.
        if (!setSceneTableExtensionsRemoved && (sceneTableExtensions == null || sceneTableExtensions.length == 0)) {
            ClusterSectionDescription parentSection = getExtendedClusterSection();
            if (parentSection != null) {
                return parentSection.getSceneTableExtensions();
            }
        }
        return sceneTableExtensions;
    }

    /**
     * Sets the sceneTableExtensions
     * 
     * @param sceneTableExtensions
     *            the sceneTableExtensions to set
     */
    void setSceneTableExtensions(int[] sceneTableExtensions) {
        this.sceneTableExtensions = sceneTableExtensions;
    }

    /**
     * Setting the flag also empties the local array, so removal overrides both local values and
     * inheritance.
     */
    void setSceneTableExtensionsRemoved(boolean steRemoved) {
        this.setSceneTableExtensionsRemoved = steRemoved;
        if (setSceneTableExtensionsRemoved) {
            sceneTableExtensions = new int[0];
        }
    }

    /**
     * Indicates if it is server or client section
     * 
     * @return true if it is server section
     */
    boolean isServer() {
        return this.isServer;
    }

    /**
     * Reads fields in exactly the order writeObject writes them; descriptions and the cluster
     * reference are not part of the stream, and descriptions are loaded later per id.
     */
    public void readObject(InputStream is) throws Exception {
        isServer = PDataStream.readBoolean(is);
        allAttributeIds = ZCLUtils.readIntArray(is);
        allAttributeTypes = ZCLUtils.readIntArray(is);
        allAttributeRemoveFlags = ZCLUtils.readBooleanArray(is);
        allReceivedCommandsIds = ZCLUtils.readIntArray(is);
        allReceivedCommandRemovedFlags = ZCLUtils.readBooleanArray(is);
        sceneTableExtensions = ZCLUtils.readIntArray(is);
    }

    public void writeObject(OutputStream os) throws Exception {
        PDataStream.writeBoolean(isServer, os);
        ZCLUtils.writeIntArray(allAttributeIds, os);
        ZCLUtils.writeIntArray(allAttributeTypes, os);
        ZCLUtils.writeBooleanArray(allAttributeRemoveFlags, os);
        ZCLUtils.writeIntArray(allReceivedCommandsIds, os);
        ZCLUtils.writeBooleanArray(allReceivedCommandRemovedFlags, os);
        ZCLUtils.writeIntArray(sceneTableExtensions, os);
    }

    /**
     * Stores all attributes and commands of this section
     * 
     * @throws IOException
     *             any error
     */
    void storeAttributesAndCommands() throws IOException {
        // Snapshots both arrays under the lock, then stores outside it; null entries, such as
        // descriptions never loaded, are skipped.
        List<AttributeDescriptionImpl> attrs = new ArrayList<AttributeDescriptionImpl>();
        List<CommandDescriptionImpl> cmds = new ArrayList<CommandDescriptionImpl>();
        synchronized (synch) {
            if (allAttributes != null) {
                for (int j = 0; j < allAttributes.length; j++) {
                    attrs.add(allAttributes[j]);
                }
            }
            if (allReceivedCommands != null) {
                for (int j = 0; j < allReceivedCommands.length; j++) {
                    cmds.add(allReceivedCommands[j]);
                }
            }
        }
        for (int i = 0; i < attrs.size(); i++) {
            AttributeDescriptionImpl attr = attrs.get(i);
            if (attr != null) {
                attr.store(genAttributeDBPath(attr.getIdentifier()));
            }
        }
        for (int i = 0; i < cmds.size(); i++) {
            CommandDescriptionImpl cmd = cmds.get(i);
            if (cmd != null) {
                cmd.store(genCommandDBPath(cmd.getIdentifier()));
            }
        }
    }

    /**
     * Returns the same side of the extended cluster, or null at the top of the hierarchy, which
     * ends every recursive merge and lookup.
     */
    private ClusterSectionDescription getExtendedClusterSection() {
        ClusterDescriptionImpl parentCluster = cluster.getExtendedCluster();
        if (parentCluster == null) {
            return null;
        }
        return isServer ? parentCluster.getServerSectionDescription() : parentCluster
                .getClientSectionDescription();
    }
}

package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Command class multi channel association
 * 
 */
@ProviderType
public interface CCMultiChannelAssociation extends CCMultiInstanceAssociation {
    /** The command class mask */
    public static final int COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION = 0x8e;

    /**
     * Command class set association
     * 
     * @param groupId
     *            the association group
     * @param nodes
     *            the nodes to set in the association group
     * @param nodes_mc
     *            the multi channel nodes to set in the association group
     * @param endPoints
     *            the endpoints of the multi channel nodes to set in the association group
     * @param overridePreviousValue
     *            flag for clear the association
     * @throws IOException
     */
    public void setAssociation(
        int groupId,
        ZWaveDevice[] nodes,
        ZWaveDevice[] nodes_mc,
        int[] endPoints,
        boolean overridePreviousValue) throws IOException;

    /**
     * Get the multi channel association
     * 
     * @param groupId
     *            the association group
     * @return the association report
     * @throws IOException
     */
    public AssociationReport getMultiChannelAssociation(int groupId)
        throws IOException;

    /**
     * Command class remove association
     * 
     * @param groupId
     *            the association group
     * @param nodes
     *            the nodes to remove from the association group
     * @param nodes_mc
     *            the multi channel nodes to remove from the association group
     * @param endPoints
     *            the endpoints of the multi channel nodes to remove from the association group
     * @param removeAll
     *            flag for clear the association
     * @throws IOException
     */
    public void removeAssociation(
        int groupId,
        ZWaveDevice[] nodes,
        ZWaveDevice[] nodes_mc,
        int[] endPoints,
        boolean removeAll) throws IOException;

    /**
     * Association report
     * 
     */
    public static class AssociationReport {
        /** the association group */
        public int groupId;

        /** the reports to follow */
        public int reportsToFollow;

        /** the max nodes */
        public int maxNodes;

        /** the nodes array */
        public int[] nodeIds;

        /** the multi channel nodes array */
        public int[] mc_nodeIds;

        /** the endpoints array */
        public int[] endPoints;
    }
}

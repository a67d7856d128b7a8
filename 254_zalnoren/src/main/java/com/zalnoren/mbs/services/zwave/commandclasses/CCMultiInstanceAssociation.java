package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Command association multi instance
 * 
 */
@ProviderType
public interface CCMultiInstanceAssociation extends ZWaveCommandClass {
    /** The command class mask */
    public static final int COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION = 0x8e;

    /** The command mask */
    public static final int SET = 0x01;

    /** The command mask */
    public static final int GET = 0x02;

    /** The command mask */
    public static final int REPORT = 0x03;

    /** The command mask */
    public static final int REMOVE = 0x04;

    /** The command mask */
    public static final int GROUPINGS_GET = 0x05;

    /** The command mask */
    public static final int GROUPINGS_REPORT = 0x06;

    /** The marker */
    public static final int MARKER_SET = 0x00;

    /** The marker */
    public static final int MARKER_REPORT = 0x00;

    /** The marker */
    public static final int MARKER_REMOVE = 0x00;

    /**
     * Command class set association
     * 
     * @param groupId
     *            the association group
     * @param nodes
     *            the nodes to set in the association group
     * @param instances
     *            the multi instance nodes to set in the association group
     * @param endPoints
     *            the instances of the nodes to set in the association group
     * @param overridePreviousValue
     *            flag for clear the association
     * @throws IOException
     */
    public void setAssociation(
        int groupId,
        ZWaveDevice[] nodes,
        ZWaveDevice[] instances,
        int[] endPoints,
        boolean overridePreviousValue) throws IOException;

    /**
     * Get the multi instance association
     * 
     * @param groupId
     *            the association group
     * @return the association report
     * @throws IOException
     */
    public AssociationReport getMultiInstanceAssociation(int groupId)
        throws IOException;

    /**
     * Command class remove association
     * 
     * @param groupId
     *            the association group
     * @param nodes
     *            the nodes to remove from the association group
     * @param instances
     *            the multi instance nodes to remove from the association group
     * @param endPoints
     *            the instances of the nodes to remove from the association group
     * @param removeAll
     *            flag for clear the association
     * @throws IOException
     */
    public void removeAssociation(
        int groupId,
        ZWaveDevice[] nodes,
        ZWaveDevice[] instances,
        int[] endPoints,
        boolean removeAll) throws IOException;

    /**
     * Gets the cached number of association groups
     * 
     * @return the number of association groups
     */
    public int getCachedGroupings();

    /**
     * Get the number of association groups
     * 
     * @return the number of association groups
     * @throws IOException
     */
    public int getGroupings() throws IOException;

    /**
     * Association report
     * 
     */
    public static class AssociationReport {
        /**
         * This report has the same layout as the multi channel association report, but its arrays
         * are named mi_nodeIds and instances instead of mc_nodeIds and endPoints. Both classes use
         * the same command class value 0x8e.
         */
        public int groupId;

        /**
         * This field is package-private, unlike the others. Callers outside this package cannot
         * read or set reportsToFollow.
         */
        int reportsToFollow;

        public int maxNodes;

        public int[] nodeIds;

        /**
         * mi_nodeIds and instances are read as parallel arrays, with the instance at an index
         * belonging to the node at the same index. They should therefore have equal length.
         */
        public int[] mi_nodeIds;

        /**
         * setAssociation and removeAssociation pass these values through the endPoints parameter,
         * which is paired with the instances device array.
         */
        public int[] instances;
    }
}

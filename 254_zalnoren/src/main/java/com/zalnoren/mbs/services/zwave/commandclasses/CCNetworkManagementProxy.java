package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/*
    Network Management Proxy command class
 */
@ProviderType
public interface CCNetworkManagementProxy extends ZWaveCommandClass {
    /*
        Network Management Proxy command class commands
     */
    int COMMAND_CLASS_NETWORK_MANAGEMENT_PROXY = 0x52;

    //Network Management Proxy command class commands
    int NETWORK_MANAGEMENT_PROXY_NODE_LIST_GET = 0x01;
    /**
     * Command identifiers of the proxy class run from 0x01 to 0x0C with no gaps.
     */
    int NETWORK_MANAGEMENT_PROXY_NODE_LIST_REPORT = 0x02;
    int NETWORK_MANAGEMENT_PROXY_NODE_INFO_CACHED_GET = 0x03;
    int NETWORK_MANAGEMENT_PROXY_NODE_INFO_CACHED_REPORT = 0x04;

    // Network Management Multi Channel
    int NM_MULTI_CHANNEL_END_POINT_GET          = 0x05;
    int NM_MULTI_CHANNEL_END_POINT_REPORT       = 0x06;
    int NM_MULTI_CHANNEL_CAPABILITY_GET         = 0x07;
    int NM_MULTI_CHANNEL_CAPABILITY_REPORT      = 0x08;
    int NM_MULTI_CHANNEL_AGGREGATED_MEMBERS_GET = 0x09;
    int NM_MULTI_CHANNEL_AGGREGATED_MEMBERS_REPORT = 0x0A;

    int FAILED_NODE_LIST_GET         = 0x0B;
    int FAILED_NODE_LIST_REPORT      = 0x0C;

    /**
     * Network Management Proxy command class, Node Info Cached Report,
     * Maximum age
     */
    int NODE_INFO_CACHED_REPORT_FORCE_READ = 0;
    /**
     * A maxAge of 15 means the cache never expires; values 0 to 14 are minutes, and 0 forces a
     * fresh read from the node.
     */
    int NODE_INFO_CACHED_REPORT_INFINITE = 15;

    //NODE_INFO_CACHED_REPORT parameters
    int NIF_STATUS_MASK = 0xF0;
    /**
     * The report byte carries the status in its high nibble and the age in its low nibble; for
     * example 0x13 gives status 1 (not responding) and an age of 3 minutes.
     */
    int NIF_AGE_MASK = 0x0F;
    /**
     * These are the status values after shifting the high nibble right by four bits, and they are
     * what Status.getStatus accepts.
     */
    int STATUS_OK = 0;
    int STATUS_NOT_RESPONDING = 1;
    int STATUS_UNKNOWN = 2;


    /**
     * Retrieves the node list.
     * This method will return immediately. Upon completion a report message with node list
     * will be returned in the {@link ZWaveListener#ccNetworkManagementProxyNodeListReport}
     *
     * @return an instance of {@link NodeListReport} with the response payload.
     * @throws IOException
     */
    NodeListReport getNodeList() throws IOException;

    /**
     * Retrieves the cached information
     * of any node.  This method will return immediately.
     * The information is parsed and the methods in {@link ZWaveListener} are invoked.
     *
     * @param nodeId the id of the node.
     * @param maxAge the (approximate) max age of the provided information
     *               , 0 will force read info from the node. Valid values are
     *               0x00 - 0x0E and {@link #NODE_INFO_CACHED_REPORT_INFINITE}
     *               the values are in minutes.
     *
     *  @return an instance of {@link NodeCachedInfoReport} with the response payload.
     *
     * @throws java.io.IOException
     * @throws IllegalArgumentException if the <code>maxAge</code> is invalid.
     */
    NodeCachedInfoReport getCachedInfo(int nodeId,int maxAge) throws IOException, IllegalArgumentException;

    /**
     * Get the end point capabilities of a node.
     * This receives the number of Individual Endpoints of this node
     * and the number of Aggregated Endpoints of this node.
     *
     * @param nodeId the node id of the remote node
     * @return an instance of {@link MultiChannelEndPointReport}
     *
     * @throws java.io.IOException
     */
    MultiChannelEndPointReport getMultiChannelEndPoint (int nodeId) throws IOException;


    /**
     * Get a end points Capabilities of a given node endpoint in the same format as the
     * capabilities of a node. The endpoint of the node is returned
     *
     * @param nodeId the id of the remote node
     * @param endPoint the id of the endPoint of the remote node
     *
     * @return an instance of {@link MultiChannelCapabilityReport}
     *
     * @throws java.io.IOException
     */
    MultiChannelCapabilityReport getMultiChannelCapability (int nodeId, int endPoint) throws IOException;

    /**
     * Find all the endpoints that are part of the aggregated endpoint (the virtual node)
     *
     * The aggregate endpoint is returned
     *
     * @param nodeId the id of the virtual node
     * @param aggregatedEndPoint the id of the aggregated node (virtual node id within the real physical node)
     *
     * @return an instance of {@link MultiChannelAggregatedMembersReport}
     *
     * @throws java.io.IOException
     */
    MultiChannelAggregatedMembersReport getMultiChannelAggregatedMembers(int nodeId, int aggregatedEndPoint) throws IOException;

    /**
     * A node list result that cannot be changed after construction; nodeIds is stored as passed
     * in.
     */
    class NodeListReport {
        /**
         * Controller unknown
         */
        public static final int NODE_LIST_CONTROLLER_UNKNOWN = 0x00;

        /**
         * <code>true</code> when the Node List is up-to-date and no re-discovery of the Node List is needed.
         */
        public final boolean upToDate;

        /**
         * The node Id of the lists controller.
         * If the controller nodeId is {@link #NODE_LIST_CONTROLLER_UNKNOWN}
         * the controllers nodeId is unknown.
         */
        public final int nodeListControllerId;

        /**
         * The nodes in the network, <code>unmodifiable</code>.
         */
        public final List<Integer> nodeIds;

        /**
         * The constructor does not wrap nodeIds, so the caller must pass a list that is already
         * unmodifiable to honour the field's documentation.
         */
        public NodeListReport(boolean upToDate, int nodeListControllerId, List<Integer> nodeIds) {
            this.upToDate = upToDate;
            this.nodeListControllerId = nodeListControllerId;
            this.nodeIds = nodeIds;
        }

        @java.lang.Override
        public String toString() {
            // Throws NullPointerException if nodeIds is null.
            return "NodeListReport{" +
                    "upToDate=" + upToDate +
                    ", nodeListControllerId=" + nodeListControllerId +
                    ", nodeIds=" + Arrays.toString(nodeIds.toArray()) +
                    '}';
        }
    }


    /**
     * Represents an NODE_INFO_CACHED_REPORT.
     */
    class NodeCachedInfoReport {

        /**
         * The status of the cached information.
         */
        public final Status status;
        /**
         * An approximate value of how old the node information is in minutes.
         * If {@link #status} is {@link Status#UNKNOWN}
         * <code>age</code> has an undefined value.
         */
        public final int ageMinutes;
        /**
         * The returned cached info, see {@link NodeInfo}
         * If {@link #status} is {@link Status#UNKNOWN}
         * the <code>nodeInfo</code> is <code>null</code>.
         */
        public final NodeInfo nodeInfo;

        /**
         * nodeInfo may be null when status is UNKNOWN, and in that case ageMinutes has no defined
         * meaning.
         */
        public NodeCachedInfoReport(Status status, int ageMinutes, NodeInfo nodeInfo) {
            this.status = status;
            this.ageMinutes = ageMinutes;
            this.nodeInfo = nodeInfo;
        }

        @java.lang.Override
        public String toString() {
            return "NodeCachedInfoReport{" +
                    "status=" + status +
                    ", ageMinutes=" + ageMinutes +
                    ", nodeInfo=" + nodeInfo +
                    '}';
        }

        /**
         * Maps the status nibble of the report to an enum; value keeps the wire number for sending
         * it back.
         */
        public enum Status {
            OK(STATUS_OK), NOT_RESPONDING(STATUS_NOT_RESPONDING), UNKNOWN(STATUS_UNKNOWN);

            public final int value;

            Status(int value){
                this.value = value;
            }

            /**
             * Gets the status of the NODE_INFO_CACHED_REPORT.
             * @param statusValue the integer representation of the status.
             *                    One of the <code>STATUS_...</code> constants.
             */
            public static Status getStatus(int statusValue){
                // Only 0, 1 and 2 are accepted; values 3 to 15 can come from the nibble and throw
                // here, so callers should be ready for IllegalArgumentException.
                switch (statusValue){
                    case STATUS_OK: return OK;
                    case STATUS_NOT_RESPONDING: return NOT_RESPONDING;
                    case STATUS_UNKNOWN: return UNKNOWN;
                    default:
                        throw new IllegalArgumentException("Unsupported status value!");
                }
            }
        }
    }

    /**
     * Holds the endpoint counts of one node; individual and aggregated endpoints are counted
     * separately.
     */
    class MultiChannelEndPointReport {
        /**
         * Node request to.
         */
        public final int nodeId;
        /**
         * The number of Individual Endpoints of this device
         */
        public final int individualEndPoints;
        /**
         * The number of Aggregated Endpoints of this device
         */
        public final int aggregatedEndPoints;

        public MultiChannelEndPointReport(int nodeId, int individualEndPoints, int aggregatedEndPoints) {
            this.nodeId = nodeId;
            this.individualEndPoints = individualEndPoints;
            this.aggregatedEndPoints = aggregatedEndPoints;
        }

        @java.lang.Override
        public String toString() {
            return "MultiChannelEndPointReport{" +
                    "nodeId=" + nodeId +
                    ", individualEndPoints=" + individualEndPoints +
                    ", aggregatedEndPoints=" + aggregatedEndPoints +
                    '}';
        }
    }

    /**
     * @see {@link ZWaveListener#ccNetworkManagementProxyMultiChannelCapabilityReport}
     */
    class MultiChannelCapabilityReport {
        /**
         * The node id of the queried end point
         */
        public final int nodeId;
        /**
         * The end point id of the queried end point
         */
        public final int endPoint;
        /**
         * The generic device class of the given end point
         */
        public final int genericClass;
        /**
         * The specific device class
         */
        public final int specificClass;
        /**
         * The command classes information.
         */
        public final CommandClasses commandClasses;

        /**
         * Reports the capabilities of one endpoint of a node, in the same layout as the
         * capabilities of the whole node.
         */
        public MultiChannelCapabilityReport(int nodeId, int endPoint, int genericClass, int specificClass, CommandClasses commandClasses) {
            this.nodeId = nodeId;
            this.endPoint = endPoint;
            this.genericClass = genericClass;
            this.specificClass = specificClass;
            this.commandClasses = commandClasses;
        }

        @java.lang.Override
        public String toString() {
            return "MultiChannelCapabilityReport{" +
                    "nodeId=" + nodeId +
                    ", endPoint=" + endPoint +
                    ", genericClass=" + genericClass +
                    ", specificClass=" + specificClass +
                    ", commandClasses=" + commandClasses +
                    '}';
        }
    }

    class MultiChannelAggregatedMembersReport {
        /**
         * The node id queried.
         */
        public final int nodeId;
        /**
         * The aggregation node which the member end points are part of
         */
        public final int aggregatedEndPoint;
        /**
         * Array containing the end point ids of the member end points. The size of the array equals the number of bits set in the 'bitmask' field.
         */
        public final int[] memberEndPoints;

        /**
         * memberEndPoints is stored without a copy, and its length equals the number of bits set
         * in the member bitmask.
         */
        public MultiChannelAggregatedMembersReport(int nodeId, int aggregatedEndPoint, int[] memberEndPoints) {
            this.nodeId = nodeId;
            this.aggregatedEndPoint = aggregatedEndPoint;
            this.memberEndPoints = memberEndPoints;
        }

        @java.lang.Override
        public String toString() {
            // Throws NullPointerException if memberEndPoints is null.
            return "MultiChannelAggregatedMembersReport{" +
                    "nodeId=" + nodeId +
                    ", aggregatedEndPoint=" + aggregatedEndPoint +
                    ", memberEndPoints=" + Arrays.toString(memberEndPoints) +
                    '}';
        }
    }
}

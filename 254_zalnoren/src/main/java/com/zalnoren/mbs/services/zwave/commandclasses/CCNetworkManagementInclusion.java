package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/*
    Network Management Inclusion command class
 */
@ProviderType
public interface CCNetworkManagementInclusion extends ZWaveCommandClass {
    /*
        Network Management Inclusion command class commands
     */
    int COMMAND_CLASS_NETWORK_MANAGEMENT_INCLUSION = 0x34;

    //Network Management Inclusion command class commands
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_ADD                    = 0x01;
    /**
     * Command identifiers are declared as byte, whereas the parameters below are int; cast when
     * comparing them with unsigned payload values.
     */
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_ADD_STATUS             = 0x02;
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_REMOVE                 = 0x03;
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_REMOVE_STATUS          = 0x04;
    byte NETWORK_MANAGEMENT_INCLUSION_FAILED_NODE_REMOVE          = 0x07;
    byte NETWORK_MANAGEMENT_INCLUSION_FAILED_NODE_REMOVE_STATUS   = 0x08;
    byte NETWORK_MANAGEMENT_INCLUSION_FAILED_NODE_REPLACE         = 0x09;
    byte NETWORK_MANAGEMENT_INCLUSION_FAILED_NODE_REPLACE_STATUS  = 0x0A;
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_NEIGHBOR_UPDATE_REQUEST= 0x0B;
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_NEIGHBOR_UPDATE_STATUS = 0x0C;
    byte NETWORK_MANAGEMENT_INCLUSION_RETURN_ROUTE_ASSIGN         = 0x0D;
    byte NETWORK_MANAGEMENT_INCLUSION_RETURN_ROUTE_ASSIGN_COMPLETE= 0x0E;
    byte NETWORK_MANAGEMENT_INCLUSION_RETURN_ROUTE_DELETE         = 0x0F;
    byte NETWORK_MANAGEMENT_INCLUSION_RETURN_ROUTE_DELETE_COMPLETE= 0x10;
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_ADD_KEYS_REPORT        = 0x11;
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_ADD_KEYS_SET           = 0x12;
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_ADD_DSK_REPORT         = 0x13;
    byte NETWORK_MANAGEMENT_INCLUSION_NODE_ADD_DSK_SET            = 0x14;
    /**
     * 0x19 is declared ahead of 0x15, so this list is not in numeric order and 0x16 to 0x18 are
     * not used.
     */
    byte NETWORK_MANAGEMENT_INCLUSION_INCLUDED_NIF_REPORT         = 0x19;
    byte NETWORK_MANAGEMENT_INCLUSION_SMART_START_JOIN_STARTED_REPORT = 0x15;

    //ADD_NODE parameters
    int ADD_NODE_MODE_ANY          = 0x01;
    /**
     * Stop shares the value 0x05 across add, remove and replace, so one stop code serves all three
     * modes.
     */
    int ADD_NODE_MODE_STOP         = 0x05;
    /**
     * 0x07 selects S2 inclusion; use it with addNodeS2 when a DSK is to be passed in the options
     * map.
     */
    int ADD_NODE_MODE_ANY_S2       = 0x07;
    int ADD_NODE_TX_OPTION_NULL    = 0x00;
    int ADD_NODE_TX_OPTION_TRANSMIT_LOW_POWER = 0x02;
    int ADD_NODE_TX_OPTION_TRANSMIT_EXPLORE = 0x20;



    //REMOVE_NODE parameters
    int REMOVE_NODE_ANY            = 0x01;
    int REMOVE_NODE_STOP           = 0x05;

    //FAILED_NODE_REPLACE parameters
    int FAILED_NODE_REPLACE_MODE_START  = 0x01;
    /**
     * The replace modes mirror the add modes: 0x01 for start, 0x05 for stop, and 0x07 for start
     * with S2.
     */
    int FAILED_NODE_REPLACE_MODE_STOP  = 0x05;
    int FAILED_NODE_REPLACE_MODE_START_S2  = 0x07;

    int FAILED_NODE_REPLACE_TX_OPTION_NULL    = 0x00;
    int FAILED_NODE_REPLACE_TX_OPTION_TRANSMIT_LOW_POWER    = 0x02;

    //NODE_NEIGHBOR_UPDATE parameters
    int NEIGHBOR_UPDATE_STATUS_DONE = 0x22;
    /**
     * Neighbor update status values are 0x22 and 0x23, not small counters, so compare them
     * exactly.
     */
    int NEIGHBOR_UPDATE_STATUS_FAIL = 0x23;

    //RETURN_ROUTE_ASSIGN_COMPLETE parameters
    int RETURN_ROUTE_ASSIGN_COMPLETE_TRANSMIT_OK = 0x00;
    /**
     * Assign and delete complete statuses use the same values: 0 for ok, 1 for no ack, and 2 for
     * fail.
     */
    int RETURN_ROUTE_ASSIGN_COMPLETE_TRANSMIT_NO_ACK = 0x01;
    int RETURN_ROUTE_ASSIGN_COMPLETE_TRANSMIT_FAIL = 0x02;

    //RETURN_ROUTE_DELETE_COMPLETE parameters
    int RETURN_ROUTE_DELETE_COMPLETE_TRANSMIT_OK = 0x00;
    int RETURN_ROUTE_DELETE_COMPLETE_TRANSMIT_NO_ACK = 0x01;
    int RETURN_ROUTE_DELETE_COMPLETE_TRANSMIT_FAIL = 0x02;

    /**
     * A value of 0 means key bootstrapping succeeded; any nonzero value is one of the KEX_FAIL_
     * codes below.
     */
    int KEY_BOOTSTRAPPING_SUCCESS = 0x0;

    /**
     * Values 1 to 3 and 5 are used and 4 is not, so the range is not contiguous.
     */
    int KEX_FAIL_KEX_KEY = 0x01;            /* NACK */
    int KEX_FAIL_KEX_SCHEME = 0x02;         /* NACK */
    int KEX_FAIL_KEX_CURVES = 0x03;         /* NACK */
    int KEX_FAIL_DECRYPT = 0x05;            /* NACK */
    int KEX_FAIL_CANCEL = 0x06;             /* Send/Receive - Key Set Abort */
    /**
     * This code and KEX_FAIL_KEY_REPORT stand for the 30 second timeouts noted beside them.
     */
    int KEX_FAIL_AUTH = 0x07;               /* Send/Receive - Key Get - Timeout(after 30s) */
    int KEX_FAIL_KEY_GET = 0x08;            /* Receive - Received an unsolicited key get command */
    int KEX_FAIL_KEY_VERIFY = 0x09;         /* Invalid RHS length and CSA status does not match */
    int KEX_FAIL_KEY_REPORT = 0x0A;         /* Send/Receive - Key Report - Timeout(after 30s) */



    /**
     * Start the include/exclude learn mode.
     * In this mode, the Controller awaits a node insertion/deletion
     * into the Z-Wave network, or encapsulated node information from another Controller.
     * When the node has been inserted or deleted the Z-Wave Controller exits the learn mode
     * automatically.
     *
     * @param mode one of the <code>ADD_NODE_MODE_...</code> constants.
     *
     * @throws java.io.IOException
     * @throws ZWaveException in case unsupported add mode was provided or
     *                        there is an operationPending.
     */
    AddNodeStatus addNode(int mode) throws IOException;

    /**
     * Start the include learn mode for an S2 inclusion.
     *
     * @param mode one of the <code>ADD_NODE_MODE_*</code> constants.
     * @param options <code>Map</code> containing DSK as <code>String</code> with key - <code>DSK</code> or an empty <code>Map</code>
     *
     * @return an {@link CCNetworkManagementInclusion.AddNodeStatus}
     *
     * @throws java.io.IOException
     * @throws ZWaveException in case unsupported add mode was provided or
     *                        there is an operationPending.
     */
    AddNodeStatus addNodeS2(int mode, Map<String, String> options) throws IOException;

    /**
     * Stops the add/remove node mode.
     *
     * @throws java.io.IOException
     * @throws ZWaveException in case stop command is issued in wrong context
     */
    void addNodeStop() throws IOException;

    /**
     * Start the include/exclude learn mode.
     * In this mode, the Controller awaits a node insertion/deletion
     * into the Z-Wave network, or encapsulated node information from another Controller.
     * When the node has been inserted or deleted the Z-Wave Controller exits the learn mode
     * automatically.
     *
     * @param mode one of the <code>REMOVE_NODE_...</code> constants.
     *
     * @throws java.io.IOException
     * @throws ZWaveException in case unsupported remove mode was provided or
     *                        there is an operationPending.
     */
    RemoveNodeStatus removeNode(int mode) throws IOException;

    /**
     * This command turns on learn mode on the Z-WAve Controller
     * provided that the node marked to be removed from the Z-Wave network
     * is in failed mode.
     * Note using this function on nodes that is not in failed mode will cause the command to fail.
     * If the command returns success (0x01), and the node
     * has failed, the node has been removed from the Z-Wave Controller,
     * and the node id is available for inclusion again.
     * Turning on failed node remove does not stall other functions. However the Controller allows only one
     * "node add", "node remove" or "node replace" function at a time
     * (to give the new node an address which is not in use).
     *
     * @param nodeId 1..232 can be used as nodeId to remove.
     *                    It must be within the controller's nodelist <code>1..highest node in nodelist</code>.
     *                    Trying an id not in the controllers nodelst will return <code>FAILED_NODE_REMOVE_NOT_FOUND</code>.
     *
     * @throws java.io.IOException
     * @throws ZWaveException in case nodeId wasn't valid or
     *                        there is an operationPending.
     */
    RemoveFailedNodeStatus removeFailedNode(int nodeId) throws IOException;

    /**
     * This command replaces a failed node with another node.
     *
     * @param failedNodeId 1..232 can be used as nodeId to replace. It must be within the controller's nodelist.
     * @param mode one of the <code>FAILED_NODE_REPLACE_MODE_...</code> constants.
     * @param txOptions transmit options as an <code>int</code> bitmask.
     *
     * @throws java.io.IOException
     * @throws ZWaveException in case nodeId wasn't valid or
     *                        there is an operationPending.
     */
    ReplaceFailedNodeStatus replaceFailedNode(int failedNodeId, int mode, int txOptions) throws IOException;

    /**
     * Sends a command to a node so that it updates its neighbor list.
     * When a controller has been moved to a new location,
     * the application might want to perform a
     * unicast neighbor summon (REQUEST_NODE_NEIGHBOR_UPDATE) to the node
     * by generating the request node neighbor update command.
     * The node should then update its neighbor list.
     *
     * This method will return immediately. Upon completion a status is either <code>DONE</code> or <code>FAILED</code>
     * will be returned in the {@link ZWaveListener#ccNetworkManagementInclusionNodeNeighborUpdateStatus(int, int, int)}
     *
     * @param nodeId the nodeId of the node requested to update its neighbor list.
     * @return the callback id.
     *
     * @throws java.io.IOException
     */
    int requestNodeNeighborUpdate(int nodeId) throws IOException;

    /**
     * Assign static priority return routes to all nodes in
     * the return route table. The <code>ASSIGN_RETURN_ROUTE</code> command
     * adds return routes from the source node to
     * the controller. If the destination node already
     * contains a return route, it is replaced by this
     * return route. The controller will use this return
     * route if a response is needed to a message sent
     * from the destination node. If there already
     * exist return routes to the controller in the
     * destination node, these have highest priority than the
     * one specified in this command. The command will
     * fail if there are no empty return route slots.
     *
     * The MsgCallbackId is return in the reply message. The MsgCallbackId is
     * can subsequently be reported along with the routingResult
     * in the command <code>ReturnRouteAssignComplete</code>
     *
     * @param sourceNodeId the source of the return route
     * @param destinationNodeId the destination of the route (the gateway for the return route)
     *
     * @throws java.io.IOException
     */
    int assignReturnRoute(int sourceNodeId, int destinationNodeId) throws IOException;

    /**
     * This command deletes the application and SUC return route(s) from a source node.
     * The <code>DELETE_RETURN_ROUTE</code> command deletes all return routes in the
     * source node.
     *
     * The MsgCallbackId is return in the reply message. The MsgCallbackId is
     * can subsequently be reported along with the routingResult
     * in the command <code>returnRouteDeleteComplete</code>
     *
     * @param nodeId nodeId of the node to have its return routes deleted.
     *
     * @throws java.io.IOException
     */
    int deleteReturnRoute(int nodeId) throws IOException;

    /**
     * An immutable add result; all fields are final and are set only through the constructor.
     */
    class AddNodeStatus{
        public static final int ADD_NODE_STATUS_DONE = 0x06;
        public static final int ADD_NODE_STATUS_FAILED = 0x07;
        /**
         * These values match the constants in LearnModeStatus: 6 for done, 7 for failed, and 9 for
         * security failed.
         */
        public static final int ADD_NODE_STATUS_SECURITY_FAILED = 0x09;

        /**
         * One of the <code>ADD_NODE_STATUS...</code> constants.
         */
        public final int status;
        /**
         * The nodeId of the newly added node.
         */
        public final int nodeId;
        /**
         * The NIF of the node, not <code>null</code>
         * only if the <code>nodeId</code> is > 0.
         */
        public final NodeInfo info;
        /**
         * One of the <code>KEX_FAIL_...</code> constants.
         */
        public final int kexFailType;
        /**
         * The DSK of the added node.
         */
        public final byte[] dsk;

        /**
         * The DSK array is stored as given, without a copy, so a caller that changes it later also
         * changes this status.
         */
        public AddNodeStatus(int status, int nodeId, NodeInfo info, int kexFailType, byte[] dsk) {
            this.status = status;
            this.nodeId = nodeId;
            this.info = info;
            this.kexFailType = kexFailType;
            this.dsk = dsk;
        }

        @java.lang.Override
        public String toString() {
            return "AddNodeStatus{" +
                    "status=" + status +
                    ", nodeId=" + nodeId +
                    ", info=" + info +
                    ", kexFailType=" + kexFailType +
                    ", dsk=" + Arrays.toString(dsk) +
                    '}';
        }
    }

    /**
     * A remove result with fields that can be changed; 6 means done and 7 means failed.
     */
    class RemoveNodeStatus {
        public static final int REMOVE_NODE_STATUS_DONE = 0x06;
        public static final int REMOVE_NODE_STATUS_FAILED = 0x07;

        /**
         * One of the <code>REMOVE_NODE_STATUS_...</code> constants.
         */
        public int status;
        /**
         * The nodeId of the removed node.
         */
        public int nodeId;

        @java.lang.Override
        public String toString() {
            return "RemoveNodeStatus{" +
                    "status=" + status +
                    ", nodeId=" + nodeId +
                    '}';
        }
    }

    /**
     * The status values here are 0, 1 and 2, unlike the 0x06/0x07 pattern of the other status
     * classes.
     */
    class RemoveFailedNodeStatus {
        /**
         * The node id is not found. It can already be a part of node repair or it can have been replaced.
         */
        public static final int FAILED_NODE_REMOVE_NOT_FOUND = 0x00;
        /**
         * 0x01 is the success value that the removeFailedNode documentation refers to.
         */
        public static final int FAILED_NODE_REMOVE_DONE = 0x01;
        /**
         * The node was in the network list but could not alive on the network
         */
        public static final int FAILED_NODE_REMOVE_FAIL = 0x02;

        /**
         * One of the <code>FAILED_NODE_REMOVE_...</code> constants.
         */
        public int status;
        /**
         * The node Id of the removed node.
         */
        public int nodeId;

        @java.lang.Override
        public String toString() {
            return "RemoveFailedNodeStatus{" +
                    "status=" + status +
                    ", nodeId=" + nodeId +
                    '}';
        }
    }

    class ReplaceFailedNodeStatus {
        /**
         * For a replace, done is 0x04 and fail is 0x05, so the add status constants do not apply
         * here.
         */
        public static final int FAILED_NODE_REPLACE_STATUS_DONE = 0x04; // DONE_NODE_INCLUDED
        public static final int FAILED_NODE_REPLACE_STATUS_FAIL = 0x05; // FAIL_NODE_EXCLUDE
        public static final int FAILED_NODE_REPLACE_STATUS_SECURITY_FAILED = 0x09;

        /**
         * One of the <code>FAILED_NODE_REPLACE_STATUS_...</code> constants.
         */
        public int status;
        /**
         * The nodeId of the replacing node.
         */
        public int nodeId;
        /**
         * The granted S2 keys.
         */
        public Set<CCSecurity2.SecurityClass> grantedKeys;
        /**
         * One of the <code>CCSecurity2.REQUESTED_KEY_EXCHANGE_FAIL_...</code> constants.
         */
        public int kexFailType;

        @java.lang.Override
        public String toString() {
            return "ReplaceFailedNodeStatus{" +
                    "status=" + status +
                    ", nodeId=" + nodeId +
                    ", grantedKeys=" + grantedKeys +
                    ", kexFailType=" + kexFailType +
                    '}';
        }
    }

    /**
     * requestedKeys is a signed byte, so mask it with 0xFF before testing the higher key bits.
     */
    class NodeAddKeysReport {
        /**
         * <code>true</code> if the Controller will request CSA in addition to the Authentication.
         */
        public boolean csaRequested;
        /**
         * The requested keys.
         */
        public byte requestedKeys;

        @java.lang.Override
        public String toString() {
            return "NodeAddKeysReport{" +
                    "csaRequested=" + csaRequested +
                    ", requestedKeys=" + requestedKeys +
                    '}';
        }
    }

    /**
     * inputLength must be 0 or between 2 and 16, and it can never be larger than the 16-byte DSK.
     */
    class NodeAddDSKReport {
        /**
         * number of bytes of the DSK the user will need to enter (based on the Requested Keys field from NODE_ADD_KEYS_SET).
         * When set to 0 the controller will ignore the field. Valid values are 0 and 2-16.
         */
        public int inputLength;
        /**
         * The DSK.
         */
        public byte[] dsk;

        @java.lang.Override
        public String toString() {
            return "NodeAddDSKReport{" +
                    "inputLength=" + inputLength +
                    ", dsk=" + Arrays.toString(dsk) +
                    '}';
        }
    }
}

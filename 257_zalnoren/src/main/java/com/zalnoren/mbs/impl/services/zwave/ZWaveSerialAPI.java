package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.serialapi.CapabilitiesCommandData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.InitData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.MemoryIdData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.NodeInfoData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.NodeProtocolInfoData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.RemoveFailedNodeData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.ZWaveVersionData;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.PartialResponseIOException;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.BitSet;

import lombok.SneakyThrows;

/**
 * Serial API calls to the Z-Wave controller.
 */
@LogSource
public class ZWaveSerialAPI {
    
    public  CapabilitiesCommandData     capabilities;
    
    private static final ManagedLoggerV2 logger =
    new ManagedLoggerV2(ZWaveSerialAPI.class);
    private final ZWaveCtrl      ctrl;
    private final BitSet        functionsSet;
    
    static final int             CMD_NVR_GET_APPL_RF_CONFIG        = 20;
    
    static final int             CMD_NVR_GET_VALUE                 = 40;
    
    static final int DEFAULT_REQUEST_TIMEOUT = 2000;//ms
    
    // command ids of the responses expected for a node info request
    private static final int[] GET_COMMAND_CLASS_INFO_RESPONSE_CMDS = new int[] {
        96,
        73
    };
    
    
    /**
     * Creates the API helper and reads the controller capabilities.
     *
     * @param ctrl Controller
     *
     * @exception IOException on error in the serial writing
     */
    public ZWaveSerialAPI(ZWaveCtrl ctrl) throws IOException {
        this.ctrl = ctrl;
        // The capability request must finish before functionsSet is set, because every supported
        // check reads it; a failure here aborts construction.
        capabilities = capabilitiesCommand();
        functionsSet = capabilities.functionMask;
    }
    
    
    /**
     * Retrieve the controller capabilities and parse the response.
     *
     * @return the parsed capabilities
     * @exception IOException  on error in the serial writing
     */
    public CapabilitiesCommandData capabilitiesCommand() throws IOException {
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        
        sendApiCall(7,
                                null,
                                resp);
        
        return new CapabilitiesCommandData(resp[0]);
    }
    
    
    /**
     * Is command with cmdID supported
     * @param cmdId command id
     * @return true if supported, false otherwise
     */
    public boolean isSupported(int cmdId) {
        // cmdId is the function id used as a bit index in the capability mask; ids outside the
        // mask read as unsupported, and a negative id throws IndexOutOfBoundsException.
        return functionsSet.get(cmdId);
    }
    
    
    /**
     * Reset the controller .
     * This function terminates all communication with chip through the serial connection.
     * It causes the chip to reinitialize and the Z-Wave Protocol module to restart. The same as if power cycled.
     *
     * @exception IOException
     */
    public void softReset() throws IOException {
        // An unsupported soft reset is skipped silently instead of raising an error.
        if (functionsSet.get(8)) {
            sendApiCall(8, null, null);
        }
    }
    
    
    /**
     * Sets the SUC/SIS node id.
     *
     * @param nodeId          The node id which becomes SUC/SIS, 0 for this controller without SUC
     * @param isSIS           If true, the node is configured as SIS.
     *
     * @exception IOException if it fails
     */
    public void zwaveSetSucNodeId(int nodeId, boolean isSIS) throws IOException {
        
        if (functionsSet.get(84)) {
            
            // Only a remote SUC assignment produces a callback frame, so two responses are
            // awaited; setting this controller or clearing the SUC (nodeId 0) waits for the
            // immediate reply only.
            int len = (nodeId == ctrl.myNodeId || nodeId == 0) ? 1 : 2;
            ZWaveDataFrame[] resp = new ZWaveDataFrame[len];
            
            
            byte[] inputParams = new byte[] {
                (byte) ((nodeId == 0 ?
                         ctrl.myNodeId : nodeId) & 0xFF),// nodeID
                (byte) (nodeId == 0 ? 0 : 1), // SUC state
                0x00, // reserved
                (byte) (isSIS && nodeId > 0 ? 1 : 0), // SIS
                0x07 // callback
            };
            
            sendApiCall(84, inputParams, resp);
            
            if (len == 1) {
                
                if (resp[0].getPayload()[0] == 0) {
                    throw new IOException("Setting SUC/SIS node unsuccessful");
                }
            } else if (len == 2) {
                
                if (resp[0].getPayload()[0] == 0) {
                    throw new IOException("Setting SUC/SIS node unsuccessful");
                }
                
                byte[] pl = resp[1].getPayload();
                if (pl[0] != 0x07) {
                    throw new IOException("Setting SUC/SIS node unsuccessful at remote end. Invalid callback id: " +
                                        pl[0]);
                }
                
                // Any callback status other than 0x05 is treated as a failure at the remote node.
                if (pl[1] != 0x05) {
                    throw new IOException("Setting SUC/SIS node unsuccessful at remote end. Returned: " + pl[1]);
                }
            }
        } else {
            if (logger.enabled) {
                logger.trace_debug_new("serial API ZWaveSetSucNodeId is not supported by the controller.");
            }
            throw new IOException("Api not supported.");
        }
        
    }
    
    
    /**
     * Enable SUC node
     * @param isSIS If TRUE enable the Node ID Server(SIS) functionality in SUC, FALSE SUC will be enabled.
     * @return the status byte of the response, or -1 if the command is not supported
     */
    public int zwaveEnableSUCNode(boolean isSIS) throws IOException {
        if (functionsSet.get(82)) {
            ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
            sendApiCall(82, new byte[] {
                                1, // SUC state
                                (byte) (isSIS ? 1 : 0) // SIS
                            }, resp);
            
            // resp is never null here because it is allocated above; resp[0] being null would
            // throw NullPointerException.
            if (resp != null && resp[0].getCtrlCommand() == 82
                                                                                             && resp[0].
                                                                                             getPayload() !=
                                                                                                             null) {
                return resp[0].getPayload()[0] & 0xFF;
            }
            throw new IOException("Unexpected response received.");
        }
        
        // -1 signals that command 82 is unsupported; no request is sent in that case.
        return -1;
    }
    
    
    /**
     * Update the topology if it's connected to a SUC or SIS and SUC is enabled in it.
     *
     * @return the update status from the callback, or -1 if the update was not started
     *
     * @exception IOException
     */
    public int zwaveRequestNetworkUpdate() throws IOException {
        checkSupported(83);
        
        ZWaveDataFrame[] resp = new ZWaveDataFrame[2];
        
        // 0x03 is the callback id for the update request.
        sendApiCall(83, new byte[] {0x03}, resp);
        
        checkExpectedCommandId(83, resp[0].getCtrlCommand());
        
        byte[] frame = resp[0].getPayload();
        
        // A nonzero first byte means the update was started, and only then is the second callback
        // frame read; resp[1] being null would throw NullPointerException.
        if (frame[0] != 0x00) {
            logger.trace_warning_new(" Network update from SUC/SIS started...");
            
            checkExpectedCommandId(83, resp[1].getCtrlCommand());
            
            // Index 1 of the callback payload carries the update status; index 0 is the callback
            // id.
            return resp[1].getPayload()[1] & 0xFF;
        }
        
        return -1;
    }
    
    
    /**
     * Retrieve the controller capabilities.
     *
     * @return Return the controllers capabilities packaged in a bitmask
     *
     * @exception IOException  on error in the serial writing
     */
    public int getControllerCapabilities() throws IOException {
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        
        sendApiCall(5,
                                null,
                                resp);
        
        byte[] frame = resp[0].getPayload();
        
        return frame[0] & 0xFF;
    }
    
    
    /**
     * FUNC_ID_ZW_GET_SUC_NODE_ID (0x56) offers access to retrieve the current Static Update Controller Node
     * (SUC) node ID.
     *
     * @return Non-zero nodeID if a SUC has been found or -1 if no SUC is present.
     *
     * @exception IOException
     */
    public int zwaveGetSucNodeId() throws IOException {
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        
        sendApiCall(86, null, resp);
        
        byte[] frame = resp[0].getPayload();
        
        int SUCNodeId = frame[0] & 0xFF;
        
        // A zero node id from the controller means no SUC is known and is reported as -1.
        return SUCNodeId == 0 ? -1 : SUCNodeId;
    }
    
    
    /**
     *  This call can be used to get information on how the node and
     * the controller are uniquely identified on the Z-Wave network. The Home ID for the network and the
     * 8-bit Node Id for this controller are returned in reponse to this function.
     *
     * @exception IOException on serial error
     */
    public MemoryIdData memoryGetId() throws IOException {
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        
        // A partial response is accepted; resp[0] may then still be null and the data constructor
        // receives null.
        sendApiCallIgnorePartialResponseError(32, null, resp);
        
        return new MemoryIdData(resp[0]);
    }
    
    
    /**
     * Get radio frequency
     * @param chipVersion chip version
     * @return radio frequency
     */
    public int getRadioFrequency(int chipVersion) {
        // 0xffffff is returned when the chip is older than 0x500 or the NVR read fails; it is the
        // largest value of the three bytes read below.
        int result = 0xffffff;
        
        if (chipVersion >= 0x500) {// v. 5.x or bigger
            // Reads 3 bytes starting at NVR offset 20.
            byte[] data = sendCmdNVRGetValue(new byte[] {
                                                 CMD_NVR_GET_APPL_RF_CONFIG,
                                                 3
                                             }
            );
            
            if (data != null) {
                result = Util.readInt(data, 0, 3);
            }
        }
        
        return result;
    }
    
    
    /**
     * Get frequency bandwidth
     * @param chipVersion chip version
     * @return bandwidth
     */
    public int getRadioFrequencyBandwidth(int chipVersion) {
        int result = 0xFF;// invalid
        
        if (chipVersion >= 0x500) {// v. 5.x or bigger
            byte[] data = sendCmdNVRGetValue(new byte[] {
                                                 CMD_NVR_GET_APPL_RF_CONFIG + 3,
                                                 1
                                             }
            );
            
            if (data != null) {
                result = data[0] & 0xFF;
            }
        }
        
        return result;
    }
    
    
    /**
     * Returns null when command 40 is unsupported or the call fails, so callers can keep their
     * fallback value. An exception thrown after a frame was stored still returns that frame's
     * payload.
     */
    private byte[] sendCmdNVRGetValue(byte[] inputParams) {
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        try {
            checkSupported(CMD_NVR_GET_VALUE);
            sendApiCall(CMD_NVR_GET_VALUE, inputParams, resp);
        } catch (IOException ioe) {
            // no value available; null is returned below
        }
        
        // If the exception came after resp[0] was filled, the partial payload is still returned.
        return resp[0] == null ? null : resp[0].getPayload();
    }
    
    
    /**
     * This call can be used to get the version of Z-Wave RF chip on the network.
     *
     * @return ZWaveVersion data - version number of the Z-Wave protocol
     *
     * @exception IOException - on serial error
     */
    public ZWaveVersionData getZWaveVersion() throws IOException {
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        
        sendApiCallIgnorePartialResponseError(21, null, resp);
        
        return new ZWaveVersionData(resp[0]);
    }
    
    
    /**
     * Retrieves the initialization data of the controller.
     *
     * @exception IOException -  on serial error
     */
    public InitData getInitData() throws IOException {
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        
        sendApiCallIgnorePartialResponseError(2, null, resp);
        
        return new InitData(resp[0]);
    }
    
    
    /**
     * Should be used in inclusion/exclusion
     *
     * @param source    -  the source node id
     * @param target    -  the target node id to which the packets will be routed
     *
     * @exception IOException - on serial error
     */
    public void assignReturnRoute(int source, int target) throws IOException {
        
        if (functionsSet.get(70)) {
            assignDeleteReturnRoute(70, source, target);
        } else {
            throw new IOException("Assign Return Route operation is not supported by the controller.");
        }
    }
    
    
    /**
     *  Deletes return routes for the node
     *
     * @param source
     *
     * @exception IOException
     */
    public void deleteReturnRoute(int source) throws IOException {
        if (functionsSet.get(71)) {
            assignDeleteReturnRoute(71, source, 0);
        } else {
            throw new IOException("Delete Return Route operation is not supported by the controller.");
        }
    }
    
    
    private void assignDeleteReturnRoute(int assignOrDelete, int source,  int target) throws IOException {
        // Constructing Z-Wave frame
        ZWaveDataFrame frame = ZWaveDataFrame.getFrame();
        frame.init(ctrl, assignOrDelete);
        frame.addPayload(source);
        
        // Only the assign command (70) carries a target node; delete (71) sends the source and
        // callback id only.
        if (assignOrDelete == 70) {
            frame.addPayload(target);
        }
        // 7 is the callback id placed as the last payload byte.
        frame.addPayload(7);
        
        
        // Sending the frame
        ZWaveDataFrame[] resp = new ZWaveDataFrame[2];
        IOException ioe = null;
        
        try {
            ctrl.serial.writeWithResponse(frame, resp);
        } catch (IOException e) {
            ioe = e;
        }
        
        // Reached when the call succeeded or when at least the first response frame arrived
        // despite an exception. If an exception occurred and resp[0] is null, the exception is
        // rethrown.
        if (ioe == null || resp[0] != null) {
            if (resp[0].getCtrlCommand() != assignOrDelete) {
                throw new IOException(
                    "Unexpected response from the controller - received ctrlCommand: " + resp[0].
                    getCtrlCommand() + " expected: " + assignOrDelete);
            }
            
            byte[] data = resp[0].getPayload();
            
            if (data == null || data.length <= 0) {
                throw new IOException("CmdZWaveAssign/DeleteReturnRoute returned empty response!");
            } else if (data[0] == 0) {
                throw new IOException("Assign/Delete route already in progress");
            } else if (resp[1] == null) { // no callback
                // ioe may be null on this path; throwing null raises a NullPointerException
                // instead of an IOException.
                throw ioe;
            }
        } else {
            throw ioe;
        }
    }
    
    
    
    /**
     * Retrieving application information using FUNC_ID_ZW_REQUEST_NODE_INFO function
     *
     * @param nodeId
     *
     * @exception IOException
     */
    public NodeInfoData requestNodeInfo(int nodeId, long timeout) throws IOException {
        return requestNodeInfo(nodeId, timeout, true);
    }
    
    
    

    public NodeInfoData requestNodeInfo(int nodeId, long timeout, boolean addBasic) throws IOException {
        checkSupported(96);
        
        NodeInfoData result = null;
        
        // The controller does not query its own node id; that request is rejected with an
        // IOException below.
        if (ctrl.myNodeId != nodeId) {// it is bad idea to ask for own device
            ZWaveDataFrame frame = ZWaveDataFrame.getFrame();
            ZWaveDataFrame[] res = new ZWaveDataFrame[2];
            frame.init(ctrl, 96);
            frame.addPayload(nodeId);
            
            IOException ioe = null;
            
            try {
                // The response is accepted only with command ids 96 or 73, so the second frame is
                // the node info callback rather than an unrelated frame.
                ctrl.serial.writeWithResponse(frame, res, GET_COMMAND_CLASS_INFO_RESPONSE_CMDS,
                                                               timeout);
            } catch (IOException _ioe) {
                ioe = _ioe;
            } finally {
                if (res[0] != null) {
                    if (logger.enabled) {
                        logger.trace_debug_new(" res[0] : %s", res[0]);
                    }
                    
                    byte[] f = res[0].getPayload();
                    // A zero status byte means the request was not accepted; the stored exception
                    // is rethrown, which is null and thus a NullPointerException if the write
                    // itself did not fail.
                    if (f[0] != 0x00) {
                        if (res[1] != null) {
                            result = new NodeInfoData(res[1], addBasic);
                        } else {
                            throw ioe;
                        }
                    } else {
                        throw ioe;
                    }
                } else {
                    throw ioe;
                }
            }
        } else {
            if (logger.enabled) {
                logger.trace_debug_new("So someone decided to ask for own device info. WRONG!");
            }
            
            throw new IOException("Asking for own device info is wrong!");
        }
        
        return result;
    }
    
    
    /**
     * Add Node to the Z-Wave network
     *
     * @param modeOptions
     * @param callbackId
     * @exception IOException if failes
     */
    public void zwaveAddNodeToNetwork(int modeOptions, int callbackId) throws IOException {
        postApiCallWithSupportedCheck(74,
                                                       new byte[] {
                                                           (byte) modeOptions,
                                                           (byte) callbackId
                                                       }
        );
    }
    
    
    /**
     * Controller change
     *
     * @param modeOptions
     * @param callbackId
     * @exception IOException if failes
     */
    public void zwaveControllerChange(int modeOptions, int callbackId) throws IOException {
        postApiCallWithSupportedCheck(77,
                                                       new byte[] {
                                                           (byte) modeOptions,
                                                           (byte) callbackId
                                                       }
        );
    }
    
    
    /**
     * Replication Command Complete
     * @exception IOException if failes
     */
    public void zwaveReplicationReceiveComplete() throws IOException {
        postApiCallWithSupportedCheck(68,
                                                       null
        );
    }
    
    
    /**
     * Is node failed
     * The controller of the node list determines that a specific node has failed and requests Failed Node Test(FNT)
     * Commands to the suspected failed node. The controller monitors the responses from the FNT Commands and
     * determines that the node is failed if a threshold is reached. This means that an accessible node can be falsely
     * reported failed if the controller fails to reach a heavily loaded node. Since FNT requests/responses contain no
     * payloads a node is never reported failed if the controller physically fails.
     * @param nodeId node id
     * @return The function is returning true when the node is determined failed
     * @exception IOException if failes
     */
    public boolean zwaveIsFailedNode(int nodeId) throws IOException {
        checkSupported(98);
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        sendApiCall(98,
                                    new byte[] {
                                        (byte) nodeId,
                                        20
                                    },
                                    resp
        );
        checkExpectedCommandId(98, resp[0].getCtrlCommand());
        // Any nonzero status byte counts as failed.
        return resp[0].getPayload()[0] != 0;
    }
    
    
    /**
     * Retrieves node routing info of one of the controllers neighbour nodes
     *
     * @param nodeId              Node id
     * @param removeBadRoutesOpt  Optional parameter to remove bad routes
     * @param removeNonrepsOpt    Optional parameter to remove non-repeaters
     *
     * @return the node mask from the response
     * @exception IOException if failes
     */
    public byte[] zwaveGetRoutingInfo(int nodeId,
                                                 boolean removeBadRoutesOpt,
                                                 boolean removeNonrepsOpt) throws IOException {
        checkSupported(128);
        
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        sendApiCall(128,
                                    new byte[] {
                                        (byte) (nodeId & 0xFF),
                                        (byte) (removeBadRoutesOpt ? 0x1 : 0x0),
                                        (byte) (removeNonrepsOpt ? 0x1 : 0x0),
                                        7
                                    },
                                    resp
        );
        
        // the controller does not always return a response frame
        if (resp[0] != null) {
            checkExpectedCommandId(128, resp[0].getCtrlCommand());
            return resp[0].getPayload();
        } else {
            IOException ioe = new IOException("Insufficient information in response");
            logger.trace_warning_new(ioe, "The received response had insufficient information");
            throw ioe;
        }
    }

    
    /**
     * zwave Get Node Protocol Info
     * @param nodeId node id
     * @return node protocol info
     * @exception IOException if failes
     */
    public NodeProtocolInfoData zwaveGetNodeProtocolInfo(int nodeId) throws IOException {
        checkSupported(65);
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        sendApiCall(65,
                                    new byte[] {
                                        (byte) nodeId
                                    },
                                    resp
        );
        checkExpectedCommandId(65, resp[0].getCtrlCommand());
        return new NodeProtocolInfoData(resp[0].getPayload());
    }
    
    
    /**
     *
     *  Reset controller and node information to default (original) values
     *  @exception IOException - on serial error
     */
    public void zwaveSetDefault() throws IOException {
        postApiCallWithSupportedCheck(66,
                                                       new byte[] {
                                                           0x0A
                                                       }
        );
    }
    
    
    /**
     * The controller is asked to replace a failed node on the network with another node
     *
     * @param nodeId    This is the id of a node which is failed and should be replaced
     *
     * @return the status byte of the response
     * @exception IOException
     */
    public int zwaveReplaceFailedNode(int nodeId) throws IOException {
        checkSupported(99);
        
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        sendApiCall(99,
                                    new byte[] {
                                        (byte) nodeId,
                                        20
                                    },
                                    resp
        );
        checkExpectedCommandId(99, resp[0].getCtrlCommand());
        return resp[0].getPayload()[0] & 0xFF;
    }
    
    
    /**
     *  Remove failed node from the controller fail node table
     *
     * @param nodeId    Failed node id
     * @exception IOException if failes
     */
    public RemoveFailedNodeData zwaveRemoveFailedNode(int nodeId) throws IOException {
        checkSupported(97);
        
        ZWaveDataFrame[] resp = new ZWaveDataFrame[2];
        // The longer 15000 ms timeout leaves time for the remote failed node check; both frames
        // are passed on for parsing, and resp[1] may be null.
        sendApiCall(97,
                                    new byte[] {
                                        (byte) nodeId,
                                        20
                                    },
                                    resp,
                    15000L
        );
        
        return new RemoveFailedNodeData(resp);
    }
    
    
    /**
     * Set learn mode command
     * @param mode mode
     * @param callbackId callback id
     * @exception IOException - on serial comm error
     */
    public void zwaveSetLearnMode(int mode, int callbackId) throws IOException {
        postApiCallWithSupportedCheck(80,
                                                       new byte[] {(byte) mode, (byte) callbackId});
    }
    
    
    /**
     * Allows routing devices to request an inclusion request from explorer frames
     * @return TRUE if an inclusion request explorer frame is received
     * @exception IOException if failes
     */
    public boolean zwaveExploreRequestInclusion() throws IOException {
        checkSupported(94);
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        sendApiCall(94, null, resp);
        checkExpectedCommandId(94, resp[0].getCtrlCommand());
        return resp[0].getPayload()[0] != 0;
    }
    
    
    /**
     * zwave Remove Node from Network
     * @param modeOpions mode options
     * @param callbackId callback id
     * @exception IOException on serial comm error
     */
    public void zwaveRemoveNodeFromNetwork(int modeOpions, int callbackId) throws IOException {
        postApiCallWithSupportedCheck(75,
                                                       new byte[] {
                                                           (byte) modeOpions,
                                                           (byte) callbackId
                                                       }
        );
    }
    
    
    /**
     * Transmit NIF frame.
     *
     * @param targetId - destination node id
     * @param txOptions
     * @param callbackId
     *
     * @exception IOException - on serial comm error
     */
    public void zwaveSendNodeInformation(int targetId, int txOptions, int callbackId) throws IOException {
        postApiCallWithSupportedCheck(18,
                                                       new byte[] {
                                                           (byte) targetId,
                                                           (byte) txOptions,
                                                           (byte) callbackId
                                                       }
        );
    }
    
    
    /**
     *  @param deviceOptionsMask
     *  @param genericDeviceClass
     *  @param specificDeviceClass
     *  @param cmdClasses
     *
     * @exception IOException
     */
    public void zwaveApplicationNodeInformation(int deviceOptionsMask,
                                                               int genericDeviceClass,
                                                               int specificDeviceClass,
                                                               int[] cmdClasses) throws IOException {
        // The fourth byte is the command class count, so the list length must fit in one byte; a
        // longer list is truncated by the cast in the length field while all entries are still
        // copied. A null cmdClasses throws NullPointerException here, before the reorder helper
        // could return null.
        byte[] data = new byte[ 4 + cmdClasses.length];
        
        data[ 0] = (byte) deviceOptionsMask;
        data[ 1] = (byte) genericDeviceClass;
        data[ 2] = (byte) specificDeviceClass;
        data[ 3] = (byte) cmdClasses.length;
        // The reordered list has the same length as cmdClasses, so indexes 4 onward line up with
        // the count written above.
        int[] zwCmdClasses = zwPlusCCMustBeFirstInTheList(cmdClasses);
        
        for (int i = 0; i < zwCmdClasses.length; i++) {
            data[i + 4] = (byte) zwCmdClasses[i];
        }
        
        
        postApiCallWithSupportedCheck(3,
                                                       data
        );
    }
    
    
    /**
     *  Updating the neighbor list
     *
     * @param nodeId target node id
     *
     * @return the status byte of the response
     *
     * @exception IOException  on error in the serial writing or no response
     */
    public int zwaveRequestNodeNeighborUpdate(int nodeId) throws IOException {
        checkSupported(72);
        
        
        ZWaveDataFrame frame = ZWaveDataFrame.getFrame();
        frame.init(ctrl, 72);
        
        // The node id is added twice; the second copy is masked to one byte.
        frame.addPayload(nodeId);
        frame.addPayload(nodeId & 0xFF);
        
        // Sending the frame
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        // Unlike sendApiCall, no timeout argument is passed here.
        ctrl.serial.writeWithResponse(frame, resp);
        
        if (resp[0] != null) {
            checkExpectedCommandId(72, resp[0].getCtrlCommand());
            
            byte[] data = resp[0].getPayload();
            
            if (data != null && data.length > 0) {
                return data[0] & 0xFF;
            }
        }
        
        IOException ioe = new IOException("Insufficient information in response");
        logger.trace_warning_new(ioe, "The received response had insufficient information");
        throw ioe;
    }
    
    
    
    /**
     * zwave Rf Power Level Set
     * @param powerLevel power level
     * @return int state
     * @exception IOException if failes
     */
    public int zwaveRfPowerLevelSet(int powerLevel) throws IOException {
        checkSupported(23);
        
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        sendApiCall(23,
                                    new byte[] {
                                        (byte) powerLevel
                                    },
                                    resp
        );
        checkExpectedCommandId(23, resp[0].getCtrlCommand());
        
        byte[] data = resp[0].getPayload();
        
        if (data != null && data.length > 0) {
            return data[0] & 0xFF;
        }
        
        IOException ioe = new IOException("Insufficient information in CmdZWaveRFPowerLevelSet response");
        logger.trace_warning_new(ioe, "The received response had insufficient information");
        throw ioe;
    }
    
    
    /**
     * zwave Rf Power Level Get
     * @return byte  state
     * @exception IOException if failes
     */
    public int zwaveRfPowerLevelGet() throws IOException {
        checkSupported(186);
        
        ZWaveDataFrame[] resp = new ZWaveDataFrame[1];
        sendApiCall(186, null, resp);
        checkExpectedCommandId(186, resp[0].getCtrlCommand());
        
        byte[] data = resp[0].getPayload();
        
        if (data != null && data.length > 0) {
            return data[0] & 0xFF;
        }
        
        IOException ioe = new IOException("Insufficient information in CmdZWaveRFPowerLevelGet response");
        logger.trace_warning_new(ioe, "The received response had insufficient information");
        throw ioe;
    }
    
    
    /**
     * This may be used to send a test frame at a given power level.
     * The call is synchronous so some progress should be given when this is used in a user interface
     * Please notice that the chip has to be idle when sending a test frame. A NoACKIOException will be thrown
     * if the node did not acknowledge the test frame.
     * @param nodeId - the target node id
     * @param ackPowerLevel - the power level
     * @exception IOException - in case of error
     */
    @SneakyThrows
    public void zwaveSendTestFrame(int nodeId, int ackPowerLevel) throws IOException {
        checkSupported(190);
        
        ZWaveDataFrame[] resp = new ZWaveDataFrame[2];
        sendApiCall(190,
                                    new byte[] {
                                        (byte) nodeId,
                                        (byte) ackPowerLevel,
                                        15
                                    },
                                    resp
        );
        checkExpectedCommandId(190, resp[0].getCtrlCommand());
        byte[] data = resp[0].getPayload();
        
        Exception ioe = null;
        
        if (data == null ||
                                         data.length <= 0) {
            // The messages for an empty payload and a zero status are distinct so the log shows
            // which check failed.
            ioe = new IOException("Invalid information in CmdZWaveSendTestFrame response");
        } else if (data[0] == 0) {
            ioe = new IOException("Insufficient information in CmdZWaveSendTestFrame response");
        }
        
        if (ioe == null &&
                                        resp[1].getPayload()[1] != 0) {
            ioe = new NoACKIOException("CmdZWaveSendTestFrame not acknowledged");
        }
        
        if (ioe != null) {
            logger.trace_warning_new(ioe, "The received response had insufficient information");
            throw ioe;
        }
    }
    
    
    private void checkSupported(int cmdId) throws IOException {
        if (!functionsSet.get(cmdId)) {
            throw new IOException("Command: (" + cmdId + ") " + CapabilitiesCommandData.cmdIdToString(cmdId));
        }
    }
    
    
    private void checkExpectedCommandId(int expected, int received) throws IOException {
        if (expected != received) {
            String message = "Unexpected response! Expected: (" + expected + ") " +
                    CapabilitiesCommandData.cmdIdToString(expected) +
                    " received: (" + received + ") " +
                    CapabilitiesCommandData.cmdIdToString(received);
            logger.trace_warning_new(message);
            throw new IOException(message);
        }
    }
    
    
    /**
     * Sends the API call and ignores a PartialResponseIOException, so that the partial
     * response received so far is kept in resp.
     *
     * @param cmdId
     * @param inputParams
     * @param resp
     *
     * @exception IOException
     */
    private void sendApiCallIgnorePartialResponseError(int cmdId,
                                                                  byte[] inputParams,
                                                                  ZWaveDataFrame[] resp) throws IOException {
        // The partial frames written into resp before the exception are kept for the caller.
        try {
            sendApiCall(cmdId, inputParams, resp);
        } catch (PartialResponseIOException e) {
            // partial response is accepted
        }
    }
    
    
    private void sendApiCall(
                                    int cmdId,
                                    byte[] inputParams,
                                    ZWaveDataFrame[] resp
    ) throws IOException {
        sendApiCall(cmdId, inputParams, resp, DEFAULT_REQUEST_TIMEOUT);
    }
    
    
    /**
     *  Writes the command within a frame and calls writeWithResponse on the serial.
     *
     * @param cmdId             command id
     * @param data              input param
     * @param resp              response
     * @param timeout           timeout millisec
     * @exception IOException on serial comm error
     */
    public void sendApiCall(
                                   int cmdId,
                                   byte[] data,
                                   ZWaveDataFrame[] resp,
                                   long timeout
    ) throws IOException {
        
        ZWaveDataFrame f = ZWaveDataFrame.getFrame();
        f.init(ctrl, cmdId);
        
        if (data != null) {
            f.addPayload(data);
        }
        ctrl.serial.writeWithResponse(f, resp, timeout);
        
    }
    
    
    private void postApiCallWithSupportedCheck(
                                                      int cmdId,
                                                      byte[] inputParams
    ) throws IOException {
        // Unsupported commands fail here before any frame is written.
        checkSupported(cmdId);
        postApiCall(cmdId, inputParams);
    }
    
    
    /**
     * Writes the command within a frame to the serial without waiting for a response.
     *
     * @param cmdId
     * @param data
     *
     * @exception IOException
     */
    public void postApiCall(
                                   int cmdId,
                                   byte[] data
    ) throws IOException {
        
        ZWaveDataFrame f = ZWaveDataFrame.getFrame();
        f.init(ctrl, cmdId);
        
        if (data != null) {
            f.addPayload(data);
        }
        // No response is awaited; replies and callbacks arrive through the serial layer
        // separately.
        ctrl.serial.write(f);
        
    }
    
    
    /**
     * Moves command class 94 to index 0 by swapping it with the first entry; the other entries
     * keep their positions. Example: {32, 94, 134} becomes {94, 32, 134}. If 94 is already first
     * or absent, the same array is returned without a copy; null input returns null.
     */
    private static final int[] zwPlusCCMustBeFirstInTheList(int[] classes) {
        int[] retClasses = null;
        
        if (classes != null) {
            int i =  0;
            
            // 94 is the Z-Wave Plus Info command class
            while (i < classes.length && classes[i] != 94) {
                i++;
            }
            
            // i == 0 means 94 is already first, and i == classes.length means it was not found; in
            // both cases there is nothing to swap.
            if (i > 0 && i < classes.length) {
                retClasses = new int[ classes.length];
                // The copy keeps the caller's array unchanged when a swap is needed.
                System.arraycopy(classes, 0, retClasses, 0, classes.length);
                retClasses[ 0] = classes[i];
                retClasses[ i] = classes[0];
            } else {
                retClasses = classes;
            }
        }
        
        return retClasses;
    }

    
}

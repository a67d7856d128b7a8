/*
 * Holds the numeric codes a Z-Wave controller uses on its serial interface: device type bytes,
 * modes and options for adding, removing and learning nodes, the status and return codes that come
 * back, controller capability bits and one id per serial API command. Every member is static, and
 * there are no methods. Two string arrays give printable names for library types and network
 * update codes, indexed from the code values. The same number appears in several groups (0x01 is
 * ADD_NODE_ANY, ADD_NODE_STATUS_LEARN_READY and LEARN_MODE_STARTED), so a raw value only has a
 * meaning once its group is known from context.
 */
package com.zalnoren.mbs.impl.services.zwave.constants;

/**
 *	Codes related to the connection between the serial interface and the Z-Wave
 *	chip in the controller
 */
public final class ControllerInterface
{
  /**
   *	Generic Device Type. See ZW_classcmd.h for more
   */
  public static final byte GENERIC_TYPE_STATIC_CONTROLLER = 0x02;

  /**
   *	Specific Device Type. See ZW_classcmd.h for more.
   */
  public static final byte SPECIFIC_TYPE_PC_CONTROLLER = 0x01;

  /**
   *	Command class
   */
  public static final byte COMMAND_CLASS_CONTROLLER_REPLICATION = 0x21;

  /**
   *	ZW_AddNodeToNetwork,mode
   */
  public static final int ADD_NODE_ANY  = 0x01;
  /**
   * Mode values are plain alternatives numbered 0x01 to 0x06, and one request carries one of them,
   * unlike the option bits that follow.
   */
  public static final int ADD_NODE_CONTROLLER = 0x02;
  public static final int ADD_NODE_SLAVE = 0x03;
  public static final int ADD_NODE_EXISTING = 0x04;
  public static final int ADD_NODE_STOP = 0x05;
  public static final int ADD_NODE_STOP_FAILED = 0x06;
  /**
   * The options sit in the high bits 0x80 and 0x40, above every mode value, so they can be ORed
   * onto a mode. ADD_NODE_ANY | ADD_NODE_OPTION_HIGH_POWER | ADD_NODE_OPTION_NETWORK_WIDE gives
   * 0xC1, and 0xC1 & 0x3F gives back the mode 0x01.
   */
  public static final int ADD_NODE_OPTION_HIGH_POWER = 0x80;
  public static final int ADD_NODE_OPTION_NETWORK_WIDE = 0x40;

  /**
   *	ZW_RemoveNodeFromNetwork mode
   */
  public static final int REMOVE_NODE_OPTION_HIGH_POWER = 0x80;

  /**
   * Add-node status codes run from 0x01 to 0x07 and share numbers with the modes above, so 0x06 is
   * ADD_NODE_STOP_FAILED as a mode but ADD_NODE_STATUS_DONE as a status.
   */
  public static final int ADD_NODE_STATUS_LEARN_READY = 0x01;
  public static final int ADD_NODE_STATUS_NODE_FOUND = 0x02;
  public static final int ADD_NODE_STATUS_ADDING_SLAVE = 0x03;
  public static final int ADD_NODE_STATUS_ADDING_CONTROLLER = 0x04;
  public static final int ADD_NODE_STATUS_PROTOCOL_DONE = 0x05;
  public static final int ADD_NODE_STATUS_DONE = 0x06;
  public static final int ADD_NODE_STATUS_FAILED = 0x07;

  /**
   *	ZW_SetLearnMode mode
   */
  public static final int LEARN_MODE_STARTED = 0x01;
  /**
   * Learn-mode codes skip 0x02 to 0x05. DONE and FAILED reuse 0x06 and 0x07, the same numbers as
   * the add-node statuses with those names.
   */
  public static final int LEARN_MODE_DONE = 0x06;
  public static final int LEARN_MODE_FAILED = 0x07;
  public static final int LEARN_MODE_DELETED = 0x80;

  /**
   * The remove statuses follow the add-node status numbers for ready, found, slave, controller,
   * done and failed, and have no 0x05 entry.
   */
  public static final int REMOVE_NODE_STATUS_LEARN_READY = 0x01;
  public static final int REMOVE_NODE_STATUS_NODE_FOUND = 0x02;
  public static final int REMOVE_NODE_STATUS_REMOVING_SLAVE = 0x03;
  public static final int REMOVE_NODE_STATUS_REMOVING_CONTROLLER = 0x04;
  public static final int REMOVE_NODE_STATUS_DONE = 0x06;
  public static final int REMOVE_NODE_STATUS_FAILED = 0x07;

  /**
   * The remove modes take the numbers of the matching add modes (0x01, 0x02, 0x03, 0x05).
   * REMOVE_NODE_OPTION_HIGH_POWER (0x80) can be ORed onto them in the same way.
   */
  public static final int REMOVE_NODE_ANY = 0x01;
  public static final int REMOVE_NODE_CONTROLLER = 0x02;
  public static final int REMOVE_NODE_SLAVE = 0x03;
  public static final int REMOVE_NODE_STOP = 0x05;

  /**
   *	Library type codes
   */
  public static final byte ZW_LIB_CONTROLLER_STATIC = 0x01;
  /**
   * Library type codes run without gaps from 0x01 to 0x08, which is what the name array below
   * relies on.
   */
  public static final byte ZW_LIB_CONTROLLER = 0x02;
  public static final byte ZW_LIB_SLAVE_ENHANCED = 0x03;
  public static final byte ZW_LIB_SLAVE = 0x04;
  public static final byte ZW_LIB_INSTALLER = 0x05;
  public static final byte ZW_LIB_SLAVE_ROUTING = 0x06;
  public static final byte ZW_LIB_CONTROLLER_BRIDGE = 0x07;
  public static final byte ZW_LIB_DUT = 0x08;

  /**
   * Names are in the same order as the codes, so the name for code c is at index c - 1. For
   * example, ZW_LIB_SLAVE (0x04) is at index 3. A code of 0 or above 8 falls outside the array and
   * throws ArrayIndexOutOfBoundsException, so range-check before indexing.
   */
  public static String[] LIBRARY_TYPE_STRING =
  {
    "ZW_LIB_CONTROLLER_STATIC",
    "ZW_LIB_CONTROLLER", 
    "ZW_LIB_SLAVE_ENHANCED", 
    "ZW_LIB_SLAVE", 
    "ZW_LIB_INSTALLER", 
    "ZW_LIB_SLAVE_ROUTING", 
    "ZW_LIB_CONTROLLER_BRIDGE", 
    "ZW_LIB_DUT"
  };

  /**
   *	Controller capabilities bitmask
   */
  public static final int CONTROLLER_IS_SECONDARY = 0x01;
  /**
   * Each capability is a different single bit from 0x01 to 0x10, so several can be set at once and
   * each is tested with &. A mask of 0x18 means both CONTROLLER_IS_REAL_PRIMARY and
   * CONTROLLER_IS_SUC.
   */
  public static final int CONTROLLER_ON_OTHER_NETWORK = 0x02;
  public static final int CONTROLLER_NODEID_SERVER_PRESENT = 0x04;
  public static final int CONTROLLER_IS_REAL_PRIMARY = 0x08;
  public static final int CONTROLLER_IS_SUC = 0x10;

  /*
     Network update status codes.
     ZW_SUC_UPDATE_WAIT indicates that the SUC/SIS is disabled or another
     node is SUC/SIS and we should assume that network changes have been made.
     In this case a new NodeInfo frame should be sent to refresh our
     neighbours routing tables. 
  */
  
  public static final int ZW_SUC_UPDATE_DONE = 0x00;
  /**
   * The update codes go from 0x00 to 0x04 without a gap, and the two SET results carry on at 0x05
   * and 0x06.
   */
  public static final int ZW_SUC_UPDATE_ABORT = 0x01;
  public static final int ZW_SUC_UPDATE_WAIT = 0x02;
  public static final int ZW_SUC_UPDATE_DISABLED = 0x03;
  public static final int ZW_SUC_UPDATE_OVERFLOW = 0x04;

  public static final int ZW_SUC_SET_SUCCEEDED = 0x05;
  public static final int ZW_SUC_SET_FAILED = 0x06;

  /**
   * Here the index equals the code with no offset: ZW_SUC_UPDATE_WAIT (0x02) is at index 2. The
   * seven entries cover codes 0 to 6. Java ignores the trailing comma, so it adds no element.
   */
  public static final String[] ZW_SUC_UPDATE_STRING =
  {
    "ZW_SUC_UPDATE_DONE", 
    "ZW_SUC_UPDATE_ABORT", 
    "ZW_SUC_UPDATE_WAIT", 
    "ZW_SUC_UPDATE_DISABLED",
    "ZW_SUC_UPDATE_OVERFLOW",
    "ZW_SUC_SET_SUCCEEDED",
    "ZW_SUC_SET_FAILED",
  };

  /**
   *	Connected controller update
   */
  public static final int UPDATE_STATE_NODE_INFO_RECEIVED = 0x84;
  /**
   * 0x80, 0x81, 0x82 and 0x84 all have the 0x80 bit set, so testing that bit alone cannot tell
   * ROUTING_PENDING from the node-info states. Compare the whole value. 0x40, 0x20 and 0x10 are
   * each a separate single bit.
   */
  public static final int UPDATE_STATE_NODE_INFO_REQ_DONE = 0x82;
  public static final int UPDATE_STATE_NODE_INFO_REQ_FAILED = 0x81;
  public static final int UPDATE_STATE_ROUTING_PENDING = 0x80;
  public static final int UPDATE_STATE_ADD_DONE = 0x40;
  public static final int UPDATE_STATE_DELETE_DONE = 0x20;
  public static final int UPDATE_STATE_SUC_ID = 0x10;

  /**
   *	ZW_RemoveFailedNode, status
   */
  public static final int NOT_PRIMARY_CONTROLLER = 0x01;
  /**
   * These status codes are numbered 1 to 5. The ZW_ return codes below stand for the same
   * conditions with other numbers (not-found is 0x03 here but 0x08 there), so the two sets must
   * not be mixed.
   */
  public static final int NO_CALLBACK_FUNCTION = 0x02;
  public static final int FAILED_NODE_NOT_FOUND = 0x03;
  public static final int FAILED_NODE_REMOVE_PROCESS_BUSY = 0x04;
  public static final int FAILED_NODE_REMOVE_FAIL = 0x05;

  /*
   * Return codes for ZW_RemoveFailedNodeId
   */
  public static final int ZW_FAILED_NODE_REMOVE_STARTED = 0x00;
  /**
   * Zero means the removal started. Every other code is a different single bit from 0x02 to 0x20.
   */
  public static final int ZW_NOT_PRIMARY_CONTROLLER = 0x02;
  public static final int ZW_NO_CALLBACK_FUNCTION = 0x04;
  public static final int ZW_FAILED_NODE_NOT_FOUND = 0x08;
  public static final int ZW_FAILED_NODE_REMOVE_PROCESS_BUSY = 0x10;
  public static final int ZW_FAILED_NODE_REMOVE_FAIL = 0x20;

  /*
   * Return codes for ZW_ReplaceFailedNode
   */
  public static final int ZW_NODE_OK = 0x00;
  /**
   * This set is numbered 0x00 to 0x05 and overlaps the removal return codes above, so it is read
   * only in the context of a replace request.
   */
  public static final int ZW_FAILED_NODE_REMOVED = 0x01;
  public static final int ZW_FAILED_NODE_NOT_REMOVED = 0x02;
  public static final int ZW_FAILED_NODE_REPLACE = 0x03;
  public static final int ZW_FAILED_NODE_REPLACE_DONE = 0x04;
  public static final int ZW_FAILED_NODE_REPLACE_FAILED = 0x05;

  /*
   * Return codes for RequestNeighborUpdate and MarkNodeIdAsFailed 
   * Plus we also use ZW_FAILED_NODE_NOT_FOUND from above.
   */
  public static final int REQUEST_NEIGHBOR_UPDATE_STARTED = 0x21;
  /**
   * These start at 0x21, above the highest removal bit 0x20, so they do not clash with
   * ZW_FAILED_NODE_NOT_FOUND (0x08), which is used alongside them.
   */
  public static final int REQUEST_NEIGHBOR_UPDATE_DONE = 0x22;
  public static final int REQUEST_NEIGHBOR_UPDATE_FAILED = 0x23;

  /**
   *	Serial API command ids
   */
  public static final int None = 0x00;
  /**
   * Command ids are int constants, but values from 0x80 up do not fit a signed byte: (byte) 0xA9
   * is -87. Mask a received byte with & 0xFF before comparing it to these ids. Every id in this
   * class is distinct.
   */
  public static final int CmdSerialApiGetInitData = 0x02;
  public static final int CmdSerialApiApplNodeInformation = 0x03;
  public static final int CmdApplicationCommandHandler = 0x04;
  public static final int CmdZWaveGetControllerCapabilities = 0x05;
  public static final int CmdSerialApiSetTimeouts = 0x06;
  public static final int CmdSerialApiGetCapabilities = 0x07;
  public static final int CmdSerialApiSoftReset = 0x08;

  /**
   * The 0x1_ block covers RF mode, sleep, sending data and version or power level commands.
   */
  public static final int CmdZWaveSetRFReceiveMode = 0x10;
  public static final int CmdZWaveSetSleepMode = 0x11;
  public static final int CmdZWaveSendNodeInformation = 0x12;
  public static final int CmdZWaveSendData = 0x13;
  public static final int CmdZWaveSendDataMulti = 0x14;
  public static final int CmdZWaveGetVersion = 0x15;
  public static final int CmdZWaveSendDataAbort = 0x16;
  public static final int CmdZWaveRFPowerLevelSet = 0x17;
  public static final int CmdZWaveSendDataMeta = 0x18;

  public static final int CmdMemoryGetId = 0x20;
  public static final int CmdMemoryGetByte = 0x21;
  public static final int CmdMemoryPutByte = 0x22;
  public static final int CmdMemoryGetBuffer = 0x23;
  public static final int CmdMemoryPutBuffer = 0x24;

  public static final int CmdClockSet = 0x30;
  public static final int CmdClockGet = 0x31;
  public static final int CmdClockCompare = 0x32;

  public static final int CmdRtcTimerCreate = 0x33;
  public static final int CmdRtcTimerRead = 0x34;
  public static final int CmdRtcTimerDelete = 0x35;
  public static final int CmdRtcTimerCall = 0x36;

  /**
   * 0x43 has no constant, so the 0x4_ block is not continuous.
   */
  public static final int CmdZWaveGetNodeProtocolInfo = 0x41;
  public static final int CmdZWaveSetDefault = 0x42;
  public static final int CmdZWaveReplicationCommandComplete = 0x44;
  public static final int CmdZWaveReplicationSendData = 0x45;
  public static final int CmdZWaveAssignReturnRoute = 0x46;
  public static final int CmdZWaveDeleteReturnRoute = 0x47;
  public static final int CmdZWaveRequestNodeNeighborUpdate = 0x48;
  public static final int CmdApplicationControllerUpdate = 0x49;

  /**
   * Node add and remove, new primary and controller change take the consecutive ids 0x4A to 0x4D.
   */
  public static final int CmdZWaveAddNodeToNetwork = 0x4A;
  public static final int CmdZWaveRemoveNodeFromNetwork = 0x4B;
  public static final int CmdZWaveCreateNewPrimary = 0x4C;
  public static final int CmdZWaveControllerChange = 0x4D;

  public static final int CmdZWaveSetLearnMode = 0x50;
  public static final int CmdZWaveAssignSucReturnRoute = 0x51;
  public static final int CmdZWaveEnableSuc = 0x52;
  public static final int CmdZWaveRequestNetworkUpdate = 0x53;
  public static final int CmdZWaveSetSucNodeId = 0x54;

  public static final int CmdZWaveDeleteSucReturnRoute = 0x55;
  public static final int CmdZWaveGetSucNodeId = 0x56;
  public static final int CmdZWaveSendSucId = 0x57;
  public static final int CmdZWaveRediscoveryNeeded = 0x59;
  public static final int CmdZWaveRequestNodeInfo = 0x60;
  public static final int CmdZWaveRemoveFailedNodeId = 0x61;
  public static final int CmdZWaveIsFailedNode = 0x62;
  public static final int CmdZWaveReplaceFailedNode = 0x63;

  public static final int CmdTimerStart = 0x70;
  public static final int CmdTimerRestart = 0x71;
  public static final int CmdTimerCancel = 0x72;
  public static final int CmdTimerCall = 0x73;

  /**
   * The ids jump from 0x84 to 0x90, and 0x92 to 0x94 are unused.
   */
  public static final int CmdGetRoutingTableLine = 0x80;
  public static final int CmdGetTXCounter            = 0x81;
  public static final int CmdResetTXCounter          = 0x82;
  public static final int CmdStoreNodeInfo           = 0x83;
  public static final int CmdStoreHomeId             = 0x84;
  public static final int CmdLockRouteResponse       = 0x90;
  public static final int CmdZWaveSendDataRouteDemo  = 0x91;
  public static final int CmdSerialApiTest           = 0x95;

  /**
   * Slave and virtual-node commands use 0xA0 to 0xA6. The bridge ids at 0xA8, 0xA9 and 0xAB,
   * declared further down, fill the same range.
   */
  public static final int CmdSerialApiSlaveNodeInfo  = 0xA0;
  public static final int CmdApplicationSlaveCommandHandler = 0xA1;
  public static final int CmdZWaveSendSlaveNodeInfo  = 0xA2;
  public static final int CmdZWaveSendSlaveData      = 0xA3;
  public static final int CmdZWaveSetSlaveLearnMode  = 0xA4;
  public static final int CmdZWaveGetVirtualNodes    = 0xA5;
  public static final int CmdZWaveIsVirtualNode      = 0xA6;

  /**
   * These declarations are not in numeric order (0xD0 before 0xBA, 0xBE before 0xBD), so code that
   * looks ids up must not assume they are sorted.
   */
  public static final int CmdZWaveSetPromiscuousMode = 0xD0;
  public static final int CmdZWaveRFPowerLevelGet    = 0xBA;

  public static final int CmdZWaveSendTestFrame      = 0xBE;
  public static final int CmdZWaveGetLibraryType     = 0xBD;


  public static final int CmdApplicationCommandHandlerBridge = 0xA8;
  public static final int CmdZWaveSendDataBridge             = 0xA9;
  public static final int CmdZWaveSendDataMultiBridge        = 0xAB;
  
  /**
   * 0x5E and 0x28 belong to the earlier 0x5_ and 0x2_ ranges even though they are declared last.
   * Check both ranges for clashes before adding an id.
   */
  public static final int CmdZWaveExploreRequestInclusion = 0x5E;
  public static final int CmdNVRGetValue = 0x28;
}

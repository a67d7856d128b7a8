/*
 * Decodes a frame whose control command is 0x07 (named SERIAL_API_GET_CAPABILITIES in the table
 * below) into a version, a revision, three 16-bit manufacturer fields and a bit set of supported
 * functions, and renders them as text. A static 256-slot table maps a function id to its name. The
 * constructor fills every field once from the frame payload. toString walks the set bits of
 * functionMask and looks each bit index up in that same table. The table is shared by all
 * instances and by cmdIdToString, so a bit index and a function id are treated as the same number.
 */
package com.zalnoren.mbs.impl.services.zwave.serialapi;

import com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.BitSet;

@LogSource
public class CapabilitiesCommandData {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CapabilitiesCommandData.class);  

	//Message types
	public static final String[] CMD_STRINGS = new String[256];
	
	static{
		// Each slot is indexed by a function id. Ids not assigned below stay null, so lookups for
		// gaps such as 0x09 or 0x0F return null.
		CMD_STRINGS[0x02] = "SERIAL_API_GET_INIT_DATA";
		CMD_STRINGS[0x03] = "SERIAL_API_APPL_NODE_INFORMATION";
		CMD_STRINGS[0x04] = "APPLICATION_COMMAND_HANDLER";
		CMD_STRINGS[0x05] = "ZW_GET_CONTROLLER_CAPABILITIES";
		CMD_STRINGS[0x06] = "SERIAL_API_SET_TIMEOUTS";
		CMD_STRINGS[0x07] = "SERIAL_API_GET_CAPABILITIES";
		CMD_STRINGS[0x08] = "SERIAL_API_SOFT_RESET";

		CMD_STRINGS[0x10] = "ZW_SET_RF_RECEIVE_MODE";
		CMD_STRINGS[0x11] = "ZW_SET_SLEEP_MODE";
		CMD_STRINGS[0x12] = "ZW_SEND_NODE_INFORMATION";
		CMD_STRINGS[0x13] = "ZW_SEND_DATA";
		CMD_STRINGS[0x14] = "ZW_SEND_DATA_MULTI";
		CMD_STRINGS[0x15] = "ZW_GET_VERSION";
		CMD_STRINGS[0x16] = "ZW_SEND_DATA_ABORT";
		CMD_STRINGS[0x17] = "ZW_RF_POWER_LEVEL_SET";
		CMD_STRINGS[0x18] = "ZW_SEND_DATA_META";		
		CMD_STRINGS[0x19] = "ZW_SEND_DATA_MR";
		CMD_STRINGS[0x1A] = "ZW_SEND_DATA_META_MR";		
		CMD_STRINGS[0x1B] = "ZW_SET_ROUTING_INFO";		
		
		CMD_STRINGS[0x1C] = "ZW_GET_RANDOM";
		CMD_STRINGS[0x1D] = "ZW_RANDOM";		
		CMD_STRINGS[0x1E] = "ZW_RF_POWER_LEVEL_REDISCOVERY_SET";
		
		CMD_STRINGS[0x20] = "MEMORY_GET_ID";
		CMD_STRINGS[0x21] = "MEMORY_GET_BYTE";
		CMD_STRINGS[0x22] = "MEMORY_PUT_BYTE";
		CMD_STRINGS[0x23] = "MEMORY_GET_BUFFER";
		CMD_STRINGS[0x24] = "MEMORY_PUT_BUFFER";
		
		CMD_STRINGS[0x25] = "SERIAL_API_GET_APPL_HOST_MEMORY_OFFSET";
		
		CMD_STRINGS[0x30] = "CLOCK_SET";
		CMD_STRINGS[0x31] = "CLOCK_GET";
		CMD_STRINGS[0x32] = "CLOCK_CMP";
		CMD_STRINGS[0x33] = "RTC_TIMER_CREATE";
		CMD_STRINGS[0x34] = "RTC_TIMER_READ";
		CMD_STRINGS[0x35] = "RTC_TIMER_DELETE";
		CMD_STRINGS[0x36] = "RTC_TIMER_CALL";
		
		CMD_STRINGS[0x40] = "ZW_SET_LEARN_NODE_STATE";
		CMD_STRINGS[0x41] = "ZW_GET_NODE_PROTOCOL_INFO";
		CMD_STRINGS[0x42] = "ZW_SET_DEFAULT";
		CMD_STRINGS[0x43] = "ZW_NEW_CONTROLLER";
		CMD_STRINGS[0x44] = "ZW_REPLICATION_COMMAND_COMPLETE";
		CMD_STRINGS[0x45] = "ZW_REPLICATION_SEND_DATA";
		CMD_STRINGS[0x46] = "ZW_ASSIGN_RETURN_ROUTE";
		CMD_STRINGS[0x47] = "ZW_DELETE_RETURN_ROUTE";
		CMD_STRINGS[0x48] = "ZW_REQUEST_NODE_NEIGHBOR_UPDATE";
		CMD_STRINGS[0x49] = "ZW_APPLICATION_UPDATE";
		CMD_STRINGS[0x49] = "ZW_APPLICATION_CONTROLLER_UPDATE";
		CMD_STRINGS[0x4A] = "ZW_ADD_NODE_TO_NETWORK";
		CMD_STRINGS[0x4B] = "ZW_REMOVE_NODE_FROM_NETWORK";
		CMD_STRINGS[0x4C] = "ZW_CREATE_NEW_PRIMARY";
		CMD_STRINGS[0x4D] = "ZW_CONTROLLER_CHANGE";
		CMD_STRINGS[0x4E] = "ZW_RESERVED_FN";
		CMD_STRINGS[0x4F] = "ZW_RESERVED_AR";		

		CMD_STRINGS[0x50] = "ZW_SET_LEARN_MODE";
		CMD_STRINGS[0x51] = "ZW_ASSIGN_SUC_RETURN_ROUTE";
		CMD_STRINGS[0x52] = "ZW_ENABLE_SUC";
		CMD_STRINGS[0x53] = "ZW_REQUEST_NETWORK_UPDATE";
		CMD_STRINGS[0x54] = "ZW_SET_SUC_NODE_ID";
		CMD_STRINGS[0x55] = "ZW_DELETE_SUC_RETURN_ROUTE";
		CMD_STRINGS[0x56] = "ZW_GET_SUC_NODE_ID";
		CMD_STRINGS[0x57] = "ZW_SEND_SUC_ID";		
		CMD_STRINGS[0x58] = "ZW_RESERVED_ASR";
		CMD_STRINGS[0x59] = "ZW_REDISCOVERY_NEEDED";
		CMD_STRINGS[0x5A] = "ZW_REQUEST_NODE_NEIGHBOR_UPDATE_OPTION";
		CMD_STRINGS[0x5B] = "ZW_SUPPORT9600_ONLY";		
		CMD_STRINGS[0x5C] = "ZW_REQUEST_NEW_ROUTE_DESTINATIONS";		
		CMD_STRINGS[0x5D] = "ZW_IS_NODE_WITHIN_DIRECT_RANGE";
		CMD_STRINGS[0x5E] = "ZW_EXPLORE_REQUEST_INCLUSION";		
				
		CMD_STRINGS[0x60] = "ZW_REQUEST_NODE_INFO";
		CMD_STRINGS[0x61] = "ZW_REMOVE_FAILED_NODE_ID";
		CMD_STRINGS[0x62] = "ZW_IS_FAILED_NODE_ID";
		CMD_STRINGS[0x63] = "ZW_REPLACE_FAILED_NODE";		

		CMD_STRINGS[0x70] = "TIMER_START";
		CMD_STRINGS[0x71] = "TIMER_RESTART";
		CMD_STRINGS[0x72] = "TIMER_CANCEL";
		CMD_STRINGS[0x73] = "TIMER_CALL";		

		CMD_STRINGS[0x80] = "GET_ROUTING_TABLE_LINE";
		CMD_STRINGS[0x81] = "GET_TX_COUNTER";
		CMD_STRINGS[0x82] = "RESET_TX_COUNTER";
		CMD_STRINGS[0x83] = "STORE_NODEINFO";
		CMD_STRINGS[0x84] = "STORE_HOMEID";

		CMD_STRINGS[0x90] = "LOCK_ROUTE_RESPONSE";
		CMD_STRINGS[0x92] = "ZW_GET_LAST_WORKING_ROUTE";		
		
		CMD_STRINGS[0x95] = "SERIAL_API_TEST";		
		
		CMD_STRINGS[0xA0] = "SERIAL_API_APPL_SLAVE_NODE_INFORMATION";
		CMD_STRINGS[0xA1] = "APPLICATION_SLAVE_COMMAND_HANDLER";
		CMD_STRINGS[0xA2] = "ZW_SEND_SLAVE_NODE_INFORMATION";
		CMD_STRINGS[0xA3] = "ZW_SEND_SLAVE_DATA";
		CMD_STRINGS[0xA4] = "ZW_SET_SLAVE_LEARN_MODE";
		CMD_STRINGS[0xA5] = "ZW_GET_VIRTUAL_NODES";
		CMD_STRINGS[0xA6] = "ZW_IS_VIRTUAL_NODE";		
		CMD_STRINGS[0xA7] = "ZW_RESERVED_SSD";		
		CMD_STRINGS[0xA8] = "APPLICATION_COMMAND_HANDLER_BRIDGE";
		CMD_STRINGS[0xA9] = "ZW_SEND_DATA_BRIDGE";
		CMD_STRINGS[0xAA] = "ZW_SEND_DATA_META_BRIDGE";
		CMD_STRINGS[0xAB] = "ZW_SEND_DATA_MULTI_BRIDGE";		
		
		CMD_STRINGS[0xB0] = "PWR_SETSTOPMODE";
		CMD_STRINGS[0xB1] = "PWR_CLK_PD";
		CMD_STRINGS[0xB2] = "PWR_CLK_PUP";
		CMD_STRINGS[0xB3] = "PWR_SELECT_CLK";
		CMD_STRINGS[0xB4] = "ZW_SET_WUT_TIMEOUT";
		CMD_STRINGS[0xB5] = "ZW_IS_WUT_KICKED";
		CMD_STRINGS[0xB6] = "ZW_WATCHDOG_ENABLE";		
		CMD_STRINGS[0xB7] = "ZW_WATCHDOG_DISABLE";
		CMD_STRINGS[0xB8] = "ZW_WATCHDOG_KICK";
		CMD_STRINGS[0xB9] = "ZW_SET_EXT_INT_LEVEL";		
		CMD_STRINGS[0xBA] = "ZW_RF_POWER_LEVEL_GET";		
		CMD_STRINGS[0xBB] = "ZW_GET_NEIGHBOR_COUNT";		
		CMD_STRINGS[0xBC] = "ZW_ARE_NODES_NEIGHBOURS";
		CMD_STRINGS[0xBD] = "ZW_TYPE_LIBRARY";
		CMD_STRINGS[0xBE] = "ZW_SEND_TEST_FRAME";		
		CMD_STRINGS[0xBF] = "ZW_GET_PROTOCOL_STATUS";
		
		CMD_STRINGS[0xD0] = "ZW_SET_PROMISCUOUS_MODE";
		CMD_STRINGS[0xD1] = "PROMISCUOUS_APPLICATION_COMMAND_HANDLER";		
		CMD_STRINGS[0xD2] = "ZW_WATCHDOG_START";		
		CMD_STRINGS[0xD3] = "ZW_WATCHDOG_STOP";
		CMD_STRINGS[0xD4] = "ZW_SET_ROUTING_MAX";		
		CMD_STRINGS[0xD5] = "ZW_GET_ROUTING_MAX";		

		CMD_STRINGS[0xF0] = "PROPRIETARY_0";
		CMD_STRINGS[0xF1] = "PROPRIETARY_1";
		CMD_STRINGS[0xF2] = "PROPRIETARY_2";
		CMD_STRINGS[0xF3] = "PROPRIETARY_3";
		CMD_STRINGS[0xF4] = "PROPRIETARY_4";
		CMD_STRINGS[0xF5] = "PROPRIETARY_5";
		CMD_STRINGS[0xF6] = "PROPRIETARY_6";
		CMD_STRINGS[0xF7] = "PROPRIETARY_7";
		CMD_STRINGS[0xF8] = "PROPRIETARY_8";
		CMD_STRINGS[0xF9] = "PROPRIETARY_9";
		CMD_STRINGS[0xFA] = "PROPRIETARY_A";
		CMD_STRINGS[0xFB] = "PROPRIETARY_B";

		CMD_STRINGS[0xFC] = "PROPRIETARY_C";
		CMD_STRINGS[0xFD] = "PROPRIETARY_D";
		CMD_STRINGS[0xFE] = "PROPRIETARY_E";
		// The last slot, 0xFF, is named like the others, so every id from 0 to 255 is a valid
		// index even though many slots hold null.
		CMD_STRINGS[0xFF] = "UNKNOWN";
	}
	
	/**
	 * Plain array lookup with no range check. An id outside 0..255 throws
	 * ArrayIndexOutOfBoundsException, so a Java byte must be masked with & 0xff first; for
	 * example, (byte)0xA9 is -87 until masked to 169. An unassigned id returns null.
	 */
	public static final String cmdIdToString(int cmdId) {
		return CMD_STRINGS[cmdId];
	}
	
	public final int serialAPPLVersion;
	
	public final int serialApplRevision;
	
	public final int serialAPIManufacturerId;
	
	public final int serialAPIManufacturerProductType;
	
	public final int serialAPIManufacturerProductId;
	
	public final BitSet functionMask;

	/**
	 * Requires a non-null frame with control command 0x07 and a payload of at least 8 bytes. A
	 * shorter payload fails with ArrayIndexOutOfBoundsException rather than IOException.
	 */
	public CapabilitiesCommandData(ZWaveDataFrame frame) throws IOException {
		if(frame == null || frame.getCtrlCommand() != 0x07) {
			throw new IOException("Invalid data!. The frame: "+frame+" is not CmdSerialApiGetCapabilities frame");
		}
		byte[] data = frame.getPayload();
		
		// Each byte is masked with 0xff so it reads as 0..255 instead of Java's signed -128..127.
		this.serialAPPLVersion = data[0] & 0xff;
		this.serialApplRevision = data[1] & 0xff;
		
		// Two consecutive bytes form a big-endian 16-bit value: data[2]=0x01 and data[3]=0x02 give
		// 0x0102, that is 258. Masking before the shift keeps a high byte such as 0x86 from
		// sign-extending into the upper bits.
		this.serialAPIManufacturerId = (data[2]  & 0xff) << 8 | (data[3]  & 0xff);
		this.serialAPIManufacturerProductType = (data[4]  & 0xff) << 8 | (data[5]  & 0xff);
		this.serialAPIManufacturerProductId = (data[6]  & 0xff) << 8 | (data[7]  & 0xff);
		// The byte range from index 8 to the payload end is handed to Util.byteArrayToBitSet.
		// printFuctions later uses each set bit index directly as a function id.
		this.functionMask  =Util.byteArrayToBitSet(data, 8, data.length, 1);
	}	

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		// Each field goes on its own line, prefixed with a tab and ended with CR LF.
		sb.append("\tSerial Application Version: ").append(serialAPPLVersion).append("\r\n")
		.append("\tSerial Application Revision: ").append(serialApplRevision).append("\r\n")
		.append("\tSerial API Manufacturer Id: ").append(serialAPIManufacturerId).append("\r\n")
		.append("\tSerial API Manufacturer Product Type: ").append(serialAPIManufacturerProductType).append("\r\n")
		.append("\tSerial API Manufacturer Product Id: ").append(serialAPIManufacturerProductId).append("\r\n");
		sb.append("\tFunctions mask: ");
		// The function entries follow the label, and no line break is added after the last one.
		printFuctions(sb);
		
		
		return sb.toString();
	}
	
	private void printFuctions(StringBuffer sb) {
		// nextSetBit returns -1 once no set bit remains at or above the given index, which ends
		// the loop. An empty mask appends nothing after the label.
		for(int i = functionMask.nextSetBit(0); i >= 0; i = functionMask.nextSetBit(i+1)) {
			sb.append("\r\n\t\t");
			// Util.toHexString receives the bit index and the same buffer before the name is
			// appended.
			Util.toHexString(i, sb);
			// The bit index doubles as the table index. An unassigned id appends the text "null",
			// and an index of 256 or more throws ArrayIndexOutOfBoundsException.
			sb.append(CMD_STRINGS[i]);
		}		
	}
}

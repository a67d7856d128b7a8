/*
 * Reads the payload of a frame with control command 0x20 into a 32-bit home id and a one-byte node
 * id.
 */
package com.zalnoren.mbs.impl.services.zwave.serialapi;

import com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public class MemoryIdData {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MemoryIdData.class);

	/**
	 * The home id of the Z-Wave network gateway
	 */
	public final int homeId;
	
	/**
	 * The node id of the Z-Wave network gateway
	 */
	public final int myNodeId;
	
	/**
	 * The payload must hold at least five bytes.
	 */
	public MemoryIdData(ZWaveDataFrame resp) throws IOException {
		if(resp == null || resp.getCtrlCommand() != 0x20) { 
			throw new IOException("Unexpected responce received");
		}
		byte[] frame  = resp.getPayload();
		
		// Bytes 0..3 are joined big-endian. A first byte of 0x80 or above makes homeId negative;
		// for example, 0xC0 0x00 0x00 0x01 gives -1073741823.
		homeId = 
				((frame[0] & 0xFF) << 24) | 
				((frame[1] & 0xFF) << 16) |
				((frame[2] & 0xFF) << 8)  |
				(frame[3] & 0xFF); 
		
		myNodeId = frame[4] & 0xFF;		
	}
}

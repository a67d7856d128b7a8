/*
 * Decodes a node information update. The frame must carry control command 0x49 and status byte
 * 0x84. It yields the node id, three class bytes and, when more bytes follow, class lists parsed
 * by Util; otherwise it throws IOException.
 */
package com.zalnoren.mbs.impl.services.zwave.serialapi;

import com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public class NodeInfoData {	

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(NodeInfoData.class);
  
	public final int nodeId;
	
	public final int type;
	
	public final int generic;
	
	public final int specific;
	
	public final int[] classes;
	public final int[] controlled;
	
	public NodeInfoData(ZWaveDataFrame frame, boolean addBasic) throws IOException {
		byte[] payload = frame.getPayload();
		
		// 0x49: application update
		if(frame.ctrlCmd != 0x49) {
			throw new IOException("Invalid response received");
		}
		
		int updateStatus = payload[0] & 0xff;
		
		// 0x84: node info received
		if(updateStatus != 0x84) {
			throw new IOException("Invalid response received");
		}
		
		nodeId = payload[1] & 0xFF;
		
		
		int flags = payload[2] & 0xFF;
		
		// payload[2] counts the bytes after it. A value of 3 covers type, generic and specific,
		// and anything above 3 is class data starting at index 6. For example, 5 means two class
		// bytes at payload[6] and payload[7]. A value below 3 is rejected.
		if(flags >= 3) {

			type = payload[3] & 0xff;
			generic = payload[4]  & 0xff;
			specific = payload[5] & 0xff;

			if(flags > 3) {
				if(logger.enabled) logger.trace_debug_new("NodeInfoData.java", 58, 0, "before parse classes", new Object[0]);
				classes = Util.parseNodeClassInformation(payload, 6, flags - 3, addBasic);
				controlled = Util.parseNodeControlledClassInformation(payload, 6, flags - 3 );
			} else {
				// With exactly 3, both arrays are null, not empty.
				classes = null;
				controlled = null;
			}
		} else {
			throw new IOException("Invalid response received");
		}
		
		
	}
}

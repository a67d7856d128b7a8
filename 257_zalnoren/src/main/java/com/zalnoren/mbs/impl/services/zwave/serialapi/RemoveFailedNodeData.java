/*
 * Builds a result from one or two frames, each required to carry control command 0x61. The first
 * frame gives nodeRemovalState, and a second frame is read for status only when that state is 0.
 */
package com.zalnoren.mbs.impl.services.zwave.serialapi;

import com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public class RemoveFailedNodeData {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(RemoveFailedNodeData.class);

	public final int nodeRemovalState;
	public final int status;
	
	/**
	 * frames must hold at least one element, and two when the first payload byte is 0.
	 */
	public RemoveFailedNodeData(ZWaveDataFrame [] frames) throws IOException {
		ZWaveDataFrame dac = frames[0];
    if(dac.getCtrlCommand() != 0x61) {
      throw new IOException("Unexpected responce received from controller!");
    }
    
    nodeRemovalState = dac.getPayload()[0] & 0xFF;
    
    if(nodeRemovalState == 0) {
    	dac = frames[1];
      if(dac.getCtrlCommand() != 0x61) {
        throw new IOException("Unexpected responce received from controller!");
      }

      status = dac.getPayload()[1] & 0xFF;  
    } else {
    	// -1 marks that no second frame was read; a status read from a frame is always 0..255.
    	status = -1;
    }	
	}
	
}

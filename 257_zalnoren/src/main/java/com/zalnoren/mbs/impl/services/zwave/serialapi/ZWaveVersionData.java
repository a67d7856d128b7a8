/*
 * Decodes a frame with control command 0x15 into a version text from the first 12 payload bytes
 * and a library type from the last byte.
 */
package com.zalnoren.mbs.impl.services.zwave.serialapi;

import com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public class ZWaveVersionData {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveVersionData.class);
	
	public final byte zWaveLibraryType;
	public final String controllerVersionString;

	public ZWaveVersionData(ZWaveDataFrame resp) throws IOException {
		if(resp == null || resp.getCtrlCommand() != 0x15) { 
			throw new IOException("Unexpected responce received.");
		}
		byte[] frame  = resp.getPayload();
		
		// The byte is kept signed, so values above 0x7F read as negative.
		this.zWaveLibraryType = frame[frame.length - 1];

		// The bytes are decoded with the platform default charset. A payload shorter than 12 bytes
		// throws IndexOutOfBoundsException, and zero bytes within the 12 remain in the string as
		// characters.
		this.controllerVersionString = new String(frame ,0, 12);
		
		
	}
}

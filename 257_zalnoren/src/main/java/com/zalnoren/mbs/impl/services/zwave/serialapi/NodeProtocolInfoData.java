/*
 * Copies five unsigned bytes of a raw protocol info array into fields, so the array needs at least
 * six bytes. No frame or command check is made.
 */
package com.zalnoren.mbs.impl.services.zwave.serialapi;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

@LogSource
public class NodeProtocolInfoData {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(NodeProtocolInfoData.class);

	public final int capability;
	
	public final int security;
	
	public final int genericClass;
	
	public final int basicType;
	
	public final int specificClass;
	
	public NodeProtocolInfoData(byte[] deviceInfo) {		
			capability   = 0xFF & deviceInfo[0];				
			security     = 0xFF & deviceInfo[1];				
			// byte 2 is skipped
			basicType    =  0xFF & deviceInfo[3];			
			genericClass =  0xFF & deviceInfo[4];			
			specificClass  =  0xFF & deviceInfo[5];				
	}
}

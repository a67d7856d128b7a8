/*
 * Lists the Tunneling cluster id, its one attribute id and two sets of command ids: one for
 * commands the server receives and one for commands the client receives. Both sets start at 0x00,
 * so a command id means nothing without its direction.
 */
package com.zalnoren.mbs.services.zigbee.zcl.seprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface defines constants for Tunneling cluster (ZCL Server).
 */
@ProviderType
public interface Tunneling {

	/***************************************************************************/
	/***************************************************************************/
	/************************ Tunneling **************************/
	/****************************** (ZCL Server) *******************************/
	/**************************** Cluster Identifier ***************************/
	public static final int ID = 0x0704;
	
	public static final int CLOSE_TUNNEL_TIMEOUT = 0x0000;
	
	//Command Identifiers
	
	// Commands Called to (Tunneling Server)
		public static final int REQUEST_TUNNEL = 0x00;
		public static final int CLOSE_TUNNEL = 0x01;
		public static final int TRANSFER_DATA = 0x02;
		public static final int TRANSFER_DATA_ERROR = 0x03;
		public static final int ACK_TRANSFER_DATA = 0x04;
		public static final int READY_DATA = 0x05;
		public static final int GET_SUPPORTED_TUNNEL_PROTOCOLS = 0x06;
		
	// Commands Received by Tunneling Client
		public static final int REQUEST_TUNNEL_RSP = 0x00;
		public static final int TRANSFER_DATA_CLIENT_RECEIVED = 0x01;
		public static final int TRANSFER_DATA_ERROR_CLIENT_RECEIVED = 0x02;
		public static final int ACK_TRANSFER_DATA_CLIENT_RECEIVED = 0x03;
		public static final int READY_DATA_CLIENT_RECEIVED = 0x04;
		public static final int SUPPORTED_TUNNEL_PROTOCOLS_RESPONSE_CLIENT_RECEIVED = 0x05;
		public static final int TUNNEL_CLOSURE_NOTIFICATION_CLIENT_RECEIVED = 0x06;
}

/*
 * Gives the Partition cluster number, its attribute IDs 0x0000 to 0x0009 with no gaps, and its
 * command codes. Received commands use 0x0000 to 0x0002 and generated ones 0x0000 and 0x0001.
 * MULTIPLE_ACK therefore shares its value with TRANSFER_PARTITIONED_FRAME, and
 * READ_HANDSHAKE_PARAM_RSP shares its value with READ_HANDSHAKE_PARAM.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface Partition
{
	public static final int	ID						= 0x0016;

	// Attributes
	public static final int	MAXIMUM_INCOMING_TRANSFER_SIZE 			= 0x0000;
	public static final int	MAXIMUM_OUTGOING_TRANSFER_SIZE  		= 0x0001;
	public static final int	PARTITIONED_FRAME_SIZE					= 0x0002;
	public static final int	LARGER_FRAME_SIZE						= 0x0003;
	public static final int	NUMBER_OF_ACK_FRAME						= 0x0004;
	public static final int	NACK_TIMEOUT							= 0x0005;
	public static final int	INTERFRAME_DELAY						= 0x0006;
	public static final int	NUMBER_OF_SEND_RETRIES					= 0x0007;
	public static final int	SENDER_TIMEOUT							= 0x0008;
	public static final int	RECEIVER_TIMEOUT						= 0x0009;
	
	// Commands received
	public static final int TRANSFER_PARTITIONED_FRAME 		= 0x0000;
	public static final int READ_HANDSHAKE_PARAM 		= 0x0001;
	public static final int WRITE_HANDSHAKE_PARAM 		= 0x0002;
	
	// Commands generated
	public static final int MULTIPLE_ACK 		= 0x0000;
	/**
	 * WRITE_HANDSHAKE_PARAM (0x0002) has no generated counterpart in this interface; only
	 * READ_HANDSHAKE_PARAM is paired with a response code.
	 */
	public static final int READ_HANDSHAKE_PARAM_RSP = 0x0001;	
}

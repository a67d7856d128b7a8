package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the Diagnostics cluster metadata.
 * The diagnostics cluster does not have either server or client instances.
 * It is a repository of commonly needed metrics and these attributes can 
 * be implicitly queried using either the ReadAttributes or the NwkCheck. 
 * For more information, refer to the Diagnostics Cluster specification
 * from the Zigbee Standard.
 */
@ProviderType
public interface Diagnostics {
	
	/** Cluster id - 0x0b05 */
	int ID = 0x0b05;
	
	/** Supported A prfl Uns16 Attribute - 0x0000 */
	int NUMBER_OF_RESETS = 0x0000;
	
	/** Supported A prfl Uns16 Attribute - 0x0001 */
	int PERSISTENT_MEMORY_WRITES = 0x0001;
	
	/** Supported A prfl Uns32 Attribute - 0x0100 */
	int MAC_RX_BCAST = 0x0100;
	
	/** Supported A prfl Uns32 Attribute - 0x0101 */
	int MAC_TX_BCAST = 0x0101;
	
	/** Supported A prfl Uns32 Attribute - 0x0102 */
	int MAC_RX_UCAST = 0x0102;
	
	/** Supported A prfl Uns32 Attribute - 0x0103 */
	int MAC_TX_UCAST = 0x0103;
	
	/** Supported A prfl Uns16 Attribute - 0x0104 */
	int MAC_TX_UCAST_RETRY = 0x0104;
	
	/** Supported A prfl Uns16 Attribute - 0x0105 */
	int MAC_TX_UCAST_FAIL = 0x0105;
	
	/** Supported A prfl Uns32 Attribute - 0x0106 */
	int APS_RX_BCAST = 0x0106;
	
	/** Supported A prfl Uns32 Attribute - 0x0107 */
	int APS_TX_BCAST = 0x0107;
	
	/** Supported A prfl Uns32 Attribute - 0x0108 */
	int APS_RX_UCAST = 0x0108;
	
	/** Supported A prfl Uns32 Attribute - 0x0109 */
	int APS_TX_UCAST_SUCCESS = 0x0109;
	
	/** Supported A prfl Uns16 Attribute - 0x010a */
	int APS_TX_UCAST_RETRY = 0x010a;
	
	/** Supported A prfl Uns16 Attribute - 0x010b */
	int APS_TX_UCAST_FAIL = 0x010b;
	
	/** Supported A prfl Uns16 Attribute - 0x010c */
	int ROUTE_DISC_INITIATED = 0x010c;
	
	/** Supported A prfl Uns16 Attribute - 0x010d */
	int NEIGHBOR_ADDED = 0x010d;
	
	/** Supported A prfl Uns16 Attribute - 0x010e */
	int NEIGHBOR_REMOVED = 0x010e;
	
	/** Supported A prfl Uns16 Attribute - 0x010f */
	int NEIGHBOR_STALE = 0x010f;
	
	/** Supported A prfl Uns32 Attribute - 0x0110 */
	int JOIN_INDICATION = 0x0110;
	
	/** Supported A prfl Uns32 Attribute - 0x0111 */
	int CHILD_MOVED = 0x0111;
	
	/** Supported A prfl Uns16 Attribute - 0x0112 */
	int NWK_FC_FAILURE = 0x0112;
	
	/** Supported A prfl Uns16 Attribute - 0x0113 */
	int APS_FC_FAILURE = 0x0113;
	
	/** Supported A prfl Uns16 Attribute - 0x0114 */
	int APS_UNAUTHORIZED_KEY = 0x0114;
	
	/** Supported A prfl Uns32 Attribute - 0x0115 */
	int NWK_DECRYPT_FAILURES = 0x0115;
	
	/** Supported A prfl Uns32 Attribute - 0x0116 */
	int APS_DECRYPT_FAILURES = 0x0116;
	
	/** Supported A prfl Uns16 Attribute - 0x0117 */
	int PACKET_BUFFER_ALLOCATE_FAILURES = 0x0117;
	
	/** Supported A prfl Uns32 Attribute - 0x0118 */
	int RELAYED_UCAST = 0x0118;
	
	/** Supported A prfl Uns16 Attribute - 0x0119 */
	int PHYTO_MAC_QUEUE_LIMIT_REACHED = 0x0119;
	
	/** Supported A prfl Uns16 Attribute - 0x011a */
	int PACKET_VALIDATE_DROP_COUNT = 0x011a;
	
	/** Supported A prfl Uns16 Attribute - 0x011b */
	int AVERAGE_MAC_RETRY_PER_APS_MESSAGE_SENT = 0x011b;
	
	/** Supported A prfl Uns8 Attribute - 0x011c */
	int LAST_MESSAGE_LQI = 0x011c;
	
	/** Supported A prfl Int8 Attribute - 0x011d */
	int LAST_MESSAGE_RSSI = 0x011d;

}

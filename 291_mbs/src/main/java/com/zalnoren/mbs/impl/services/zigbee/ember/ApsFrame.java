package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

/**
 * An ApsFrame specifies the ZigBee level characteristics for the transmitted
 * message: profile, cluster, endpoints, options, group and sequence.
 **/
public class ApsFrame {

	/**
	 * There are no aps options to send with the message.
	 */
	public static final short EMBER_APS_OPTION_NONE = 0x0000;
	/**
	 * Send the message using APS Encryption, using the Link Key shared with the
	 * destination node to encrypt the data at the APS Level.<br>
	 * this is (1<<5)
	 */
	public static final short EMBER_APS_OPTION_ENCRYPTION = 0x0020;
	/**
	 * Resend the message using the APS retry mechanism (made up of APS ACKS,
	 * duplicate rejection, and retransmissions).
	 * 
	 * <p>
	 * this is (1<<6)
	 */
	public static final short EMBER_APS_OPTION_RETRY = 0x0040;
	/**
	 * This option causes a route discovery to be initiated if no route to the
	 * destination is known.<br>
	 * this is (1<<8)
	 */
	public static final short EMBER_APS_OPTION_ENABLE_ROUTE_DISCOVERY = 0x0100;
	/**
	 * This option causes a route discovery to be initiated even if one is known.<br>
	 * this is (1<<9)
	 */
	public static final short EMBER_APS_OPTION_FORCE_ROUTE_DISCOVERY = 0x0200;
	/**
	 * Send the source eui64 (eui64 is optional).<br>
	 * this is (1<<10)
	 */
	public static final short EMBER_APS_OPTION_SOURCE_EUI64 = 0x0400;
	/**
	 * Send the destination eui64 (eui64 is optional).<br>
	 * this is (1<<11)
	 */
	public static final short EMBER_APS_OPTION_DESTINATION_EUI64 = 0x0800;
	/**
	 * Enables address discovery for an outgoing message.<br>
	 * this is (1<<12)
	 */
	public static final short EMBER_APS_OPTION_ENABLE_ADDRESS_DISCOVERY = 0x1000;
	/**
	 * This message is being sent as a ZigBee PollResponse. APS level ACK is not
	 * required, so sender closes its APS retry window after it successfully
	 * transmits the message.<br>
	 * this is (1<<13)
	 */
	public static final short EMBER_APS_OPTION_POLL_RESPONSE = 0x2000;
	/**
	 * This field is set by the stack to indicate that the message contains a
	 * ZigBee zdo response. This is currently used only for Address Discovery. If
	 * the Address Discovery message timesout, stack generates a ZigBee zdo
	 * response to be delivered via ezspIncomingMessageHandler.<br>
	 * this is (1<<14)
	 */
	public static final short EMBER_APS_OPTION_ZDO_RESPONSE_REQUIRED = 0x4000;
	/**
	 * This field is set by the stack to indicate that the message is a
	 * fragment of a larger message. This bit should only ever be set if the
	 * corresponding EmberApsFrame has a valid groupId field. The first fragment
	 * of the message will include a valid EmberApsFrame, and the
	 * remaining fragments will be distinguished by the sequence field of the
	 * EmberApsFrame.<br>
	 * this is (1<<15)
	 */
	public static final short EMBER_APS_OPTION_FRAGMENT = (short) 0x8000;

	/**
	 * All fields are final, so a frame cannot change after construction.
	 */
	private final short profileId;
	private final short clusterId;
	private final byte srcEp;
	private final byte destEp;
	private final short options;
	private final short groupId;
	private final byte sequence;

	public ApsFrame(final short profileId, final short clusterId,
			final byte srcEp, final byte destEp, final short options,
			final short groupId, byte sequence) {
		this.profileId = profileId;
		this.clusterId = clusterId;
		this.srcEp = srcEp;
		this.destEp = destEp;
		this.options = options;
		this.groupId = groupId;
		this.sequence = sequence;
	}

	/**
	 * Gets the profile id of the current frame
	 * 
	 * @return profile id
	 */
	public short getProfileId() {
		return profileId;
	}

	/**
	 * Gets the cluster id
	 * 
	 * @return cluster id
	 */
	public short getClusterId() {
		return clusterId;
	}

	/**
	 * the source endpoint of the message
	 * 
	 * @return source endpoint
	 */
	public byte getSourceEndpoint() {
		return srcEp;
	}

	/**
	 * the destination endpoint of the message
	 * 
	 * @return destination endpoint
	 */
	public byte getDestinationEndpoint() {
		return destEp;
	}

	/**
	 * the options of the message
	 * 
	 * @return options of the msg
	 */
	public short getOptions() {
		return options;
	}

	/**
	 * the group identifier of the message
	 * 
	 * @return group id of the msg
	 */
	public short getGroupId() {
		return groupId;
	}

	/**
	 * the sequence of the frame
	 * 
	 * @return sequence of the frame
	 */
	public byte getSequence() {
		return sequence;
	}
        
	public String toString() {
		StringBuilder sb = new StringBuilder("ApsFrame");
		sb.append("\n");
		sb.append("\tProfileId: 0x");
		// Masking with 0xffff prints the unsigned value; 0x8000 stays 0x8000 instead of a negative
		// number.
		sb.append(ByteUtils.toHexString(getProfileId() & 0xffff));
		sb.append("\n");
		sb.append("\tClusterId: ");
		// Profile id 0 marks a ZDO frame, so the cluster id is also printed as a ZDO cluster name.
		if (getProfileId() == 0) {
			sb.append(ZDOClusterNames.getClusterName(getClusterId() & 0xffff));
		}
		sb.append(" 0x");
		sb.append(ByteUtils.toHexString(getClusterId() & 0xffff));
		sb.append("\n");
		sb.append("\tSource Endpoint: 0x");
		// Endpoints are bytes; masking with 0xff turns -1 into 0xff for printing.
		sb.append(ByteUtils.toHexString(getSourceEndpoint() & 0xff));
		sb.append("\n");
		sb.append("\tDestination Endpoint: 0x");
		sb.append(ByteUtils.toHexString(getDestinationEndpoint() & 0xff));
		sb.append("\n");
		sb.append("\tAps Options: 0x");
		sb.append(ByteUtils.toHexString(getOptions() & 0xffff));
		sb.append("\n");
		sb.append("\tGroupId: 0x");
		sb.append(ByteUtils.toHexString(getGroupId() & 0xffff));
		sb.append("\n");
		sb.append("\tSequence: 0x");
		sb.append(ByteUtils.toHexString(getSequence() & 0xff));
		return sb.toString();
	}
}

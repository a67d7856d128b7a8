package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;

/**
 * A representation of a Command that was delivered by a ZigBee 
 * device.
 * A ZCL Command can be delivered by a remote device and used 
 * by the internal devices' logic or vice versa - a local command
 * is being sent to a remote device using the ZCL communication
 * protocol by the local device's internal logic.
 */
public class ReceivedCommand {
	
	/**
	 * Coordinator Connection for cluster.
	 */
	private final CoordinatorConnection connection;
	/**
	 * Connection PID field.
	 */
	private final String connectionPid;
	
	/**
	 * ProfileDescription field.
	 */
	private final ProfileDescription profile;
	
	/**
	 * ClusterDescription field.
	 */
	private final ClusterDescription cluster;
	
	/**
	 * The source ZigBee device's IEEE address.
	 */
	private final byte[] ieeeAddress;

	/**
	 * The source ZigBee device's Network address.
	 */
	private final byte[] nwkAddress;
	
	/**
	 * The destination Endpoint.
	 * through which the Command should be received.
	 */
	private final int destEndpoint;
	
	/**
	 * Received ADPDE source Endpoint.
	 */
	private final int srcEndpoint;
	
	/**
	 * The command frame.
	 */
	private final ZCLFrame frame;
	

	/**
	 * Shows whether the frame is Frame control
	 * Cluster Specific, Manufacturer Specific, Server Initiator or Default Response is disabled.
	 */
	private final FrameControl frameControl;
	
	
	/**
	 * Octet String Encoding.
	 */
	private final String octetStringEncoding;

	
	/**
	 * Char String Encoding.
	 */
	private final String charStringEncoding;

	
	/**
	 * Constructs a Command representation.
	 * 
	 * @param connection 
	 * 				The CoordinatorConnection connection.
	 * @param profile 
	 * 				The Profile description.
	 * @param cluster 
	 * 				The Cluster description.
	 * 
	 * @param ieeeAddress Device IEEE Address.
	 * @param nwkAddress Device Network Address.
	 * @param destEndpoint The destination Endpoint.
	 * @param srcEndpoint the Endpoint, which sent the command
	 * @param frame 
	 * 				The ZCL frame representation of the ZCL command.
	 */
	public ReceivedCommand(CoordinatorConnection connection, ProfileDescription profile, ClusterDescription cluster, byte[] ieeeAddress, byte[] nwkAddress, int destEndpoint, int srcEndpoint, ZCLFrame frame) {
		this.frame = frame;
		// The frame control is decoded before the checks below, which rely on its
		// manufacturer-specific flag.
		this.frameControl = new FrameControlImpl(frame.getFrameControl());
		
		// Manufacturer code and flag must agree: a manufacturer-specific frame needs a code of 0
		// or more, any other frame must carry a negative code. A mismatch rejects the command
		// before any other field is set.
		if(frameControl.isManufacturerSpecific()) {
			if(getManufacturerCode() < 0) {
				throw new IllegalArgumentException("Manufacturer-code is required for manufacturer specific frames.");
			}
		} else {
			if(getManufacturerCode() >= 0) {
				throw new IllegalArgumentException("Manufacturer-code is redundant for frame which is not manufacturer specific.");
			}
		}
		
		this.connection = connection;
		// The PID is read from the connection's properties under the key "panServicePid" and is
		// null if that key is absent.
		this.connectionPid	= (String)connection.getConnectionProperties()
			.get("panServicePid");
		this.profile = profile;
		this.cluster = cluster;
		this.ieeeAddress = ieeeAddress;
		this.nwkAddress = nwkAddress;
		this.destEndpoint = destEndpoint;
		this.srcEndpoint = srcEndpoint;
		
		String octetStrEncoding = null;
		String charStrEncoding = null;
		
		// Encodings come from the sending device's internal descriptor; if the device is unknown
		// or has no descriptor, both stay null.
		ZigBeeDevice zigBeeDevice = connection.getNodeDiscoveryService().getDeviceByIEEEAddress(ieeeAddress);
		if(zigBeeDevice != null){			
			InternalDescriptor iDescriptor = zigBeeDevice.getInternalDescriptor();
			if(iDescriptor != null){
				octetStrEncoding = iDescriptor.getOctetStringEncoding();
				charStrEncoding = iDescriptor.getCharStringEncoding();
			}			
		}
		this.octetStringEncoding = octetStrEncoding;
		this.charStringEncoding = charStrEncoding;
	}

	/**
	 * Returns the Connection.
	 * @return Connection reference.
	 */
	public CoordinatorConnection getConnection() {
		return connection;
	}
	
	/**
	 * Returns the Connection PID.
	 * @return Connection PID.
	 */
	public String getConnectionPid() {
		return connectionPid;
	}

	/**
	 * Returns the Profile.
	 * @return ProfileDescription reference representing the profile.
	 */
	public ProfileDescription getProfileDescription() {
		return profile;
	}
	
	/**
	 * Returns the Cluster.
	 * @return ClusterDescription reference representing the cluster.
	 */
	public ClusterDescription getClusterDescription() {
		return cluster;
	}
	
	/**
	 * Returns the source IEEE address, from which the command was 
	 * received.
	 * @return the source IEEE address, from which the command was 
	 * received
	 */
	public byte[] getIEEEAddress() {
		return ieeeAddress;
	}

	/**
	 * Returns the source Network address, from which the command was 
	 * received.
	 * @return the source Network address, from which the command was 
	 * received
	 */
	public byte[] getNwkAddress() {
		return nwkAddress;
	}

	/**
	 * Returns the Endpoint value, through which the command was 
	 * received.
	 * @return the Endpoint value, through which the command was 
	 * received
	 */
	public int getDestinationEndpoint() {
		return destEndpoint;
	}
	
	/**
	 * Returns the Source Endpoint identifier.
	 * @return an int - an identifier of the source Endpoint.
	 */
	public int getSourceEndpoint() {
		return srcEndpoint;
	}
	
	/**
	 * Returns the Transaction ID.
	 * @return an int - the Transaction ID of the Command represented
	 * by this ReceivedCommand.
	 */
	public int getTransactionId() {
		return frame.getTransactionId();
	}

	/**
	 * Returns Manufacturer Code.
	 * @return an int - the Manufacturer Code of the Manufacturer whose logic is 
	 * aimed by the frame; -1 if the frame is not manufacturer-specific or if the 
	 * frame is used for a standard task
	 */
	public int getManufacturerCode() {
		return frame.getManufacturerCode();
	}

	/**
	 * Returns the Command Identifier of
	 * the ZCL command represented by this 
	 * ReceivedCommand.
	 * @return an int - the identifier of the Command
	 */
	public int getCommandIdentifier() {
		return frame.getCommandIdentifier();
	}

	/**
	 * Returns the Octet String Encoding
	 * the ZCL command represented by this 
	 * ReceivedCommand.
	 * @return a String - the encoding of the Octet String used in the command.
	 */
	public String getOctetStringEncoding() {
		return octetStringEncoding;
	}

	/**
	 * Returns the Char String Encoding
	 * the ZCL command represented by this 
	 * ReceivedCommand.
	 * @return a String - the encoding of the Char String used in the command.
	 */
	public String getCharStringEncoding() {
		return charStringEncoding;
	}

	/**
	 * Checks whether the command is Cluster specific.
	 * @return true if the command is Cluster specific, 
	 * false otherwise
	 */
	public boolean isClusterSpecific() {
		return frameControl.isClusterSpecificCommand();
	}
	
	/**
	 * Checks whether the command is Manufacturer specific.
	 * @return true if the command is Manufacturer specific, 
	 * false otherwise
	 */
	public boolean isManufacturerSpecific() {
		return frameControl.isManufacturerSpecific();
	}
	
	/**
	 * Checks whether the frame is Server initiated.
	 * @return true if the frame is Server initiated,
	 *  false otherwise
	 */
	public boolean isServerInitiated() {
		return frameControl.isServerInitator();
	}
	
	/**
	 * Reports whether the frame has Default Response disabled.
	 * @return true if the frame has Default Response disabled, 
	 * false otherwise
	 */
	public boolean isDefaultResponseDisabled() {
		return frameControl.disableDefaultResponse();
	}
	
	/**
	 * Returns a String representation of this ReceivedCommand.
	 * @return a String representation of this ReceivedCommand
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ReceivedCommand [");
		sb.append("CoordinatorConnection=").append(getConnectionPid());
		sb.append(", ProfileId=").append(getProfileDescription().getIdentifier());
		sb.append(", ClusterId=").append(getClusterDescription().getIdentifier());
		sb.append(", DestinationEndpoint=").append(getDestinationEndpoint());
		// Addresses are printed as signed decimal bytes, so 0xFF shows as -1; a null address
		// prints nothing after the label.
		append(sb.append(", IEEEAddress="), getIEEEAddress());
		append(sb.append(", NWKAddress="), getNwkAddress());
		// DestinationEndpoint appears twice in the output.
		sb.append(", DestinationEndpoint=").append(getDestinationEndpoint());
		sb.append(", SourceEndpoint=").append(getSourceEndpoint());
		sb.append(", TransactionId=").append(getTransactionId());
		sb.append(", isClusterSpecific=").append(isClusterSpecific());
		sb.append(", isServerInitiated=").append(isServerInitiated());
		sb.append(", isDefaultResponseDisabled=").append(isDefaultResponseDisabled());
		sb.append(", isManufacturerSpecific=").append(isManufacturerSpecific());
		sb.append(", ManufacturerCode=").append(getManufacturerCode());
		sb.append(']');
		
		return sb.toString();
	}
	
	/**
	 * Appends bytes as "[a, b, c]" and returns the same builder so it can be chained.
	 */
	private StringBuilder append(StringBuilder sb, byte[] bytes) {
		if(bytes != null) {
			sb.append('[');
			for (int i = 0; i < bytes.length; i++) {
				if(i > 0) {
					sb.append(", ");
				}
				sb.append(bytes[i]);
			}
			sb.append(']');
		}
		
		return sb;
	}
	
	

}

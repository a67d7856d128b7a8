package com.zalnoren.mbs.services.zigbee.util;

import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.MgmtLqiResponse;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;
import com.zalnoren.mbs.services.zigbee.zdo.NetworkManagementServices;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;
import com.zalnoren.util.time.Time;

/**
 * 
 * Utility methods.
 */
public class ZigBeeUtils{
	
	private static final int ADDRESS_MODE_64_BIT_ADDRESS_AND_ENDPOINT = 0x03;
	private static final int ADDRESS_MODE_16_BIT_ADDRESS_NO_ENDPOINT = 0x01;
	
	/*OS independent line separator*/
	public static final String LINE_SEP = "\n";
	
	private static int nextFrameId = 1;
	
	/**
 * Get device type string.
 */ 	public static final String getDeviceTypeString(int deviceType) {
		String deviceTypeSting;
		
		switch(deviceType) {
			case 0: 
				deviceTypeSting = "Coordinator";
				break;	
			case 1: 
				deviceTypeSting = "Router";
				break;
			case 2: 
				deviceTypeSting = "End Device";
				break;
			default:
				deviceTypeSting = "Unknwon: " + deviceType;
		}		
		
		return deviceTypeSting;
	}
	
	/**
 * Get transmission modes as string.
 */	public static final String getTransmissionModeString(int transmissionMode) {
		String transmissionModeString;
		switch(transmissionMode) {
			case 1: 
				transmissionModeString = "unicast";
				break;	
			case 2: 
				transmissionModeString = "multicast";
				break;
			case 4: 
				transmissionModeString = "broadcast";
				break;
			default:
				transmissionModeString = "Unknown";
		}		
		
		return transmissionModeString;
	}
	
	/**
 * Transforms the binding mode to destination addressing mode.
 * Supports only binding with group address or unicast. 	 */		
	public final static int bindingModeToAddressMode(int bindingMode) {
		int destinationAddressMode;
		switch(bindingMode) {
			case 0:
				destinationAddressMode = ADDRESS_MODE_64_BIT_ADDRESS_AND_ENDPOINT;
				break;
			case 1:
				destinationAddressMode = ADDRESS_MODE_16_BIT_ADDRESS_NO_ENDPOINT;
				break;
			default:
				destinationAddressMode = -1;
		}
		return destinationAddressMode;
	}

	/**
 * Transforms the destination address mode to the binding mode.
 * Supports only binding with group address or unicast.
 */	public final static int addressModeToBindingMode(int addressMode) {
		int bindingMode;
		switch(addressMode) {
			case ADDRESS_MODE_16_BIT_ADDRESS_NO_ENDPOINT:
				bindingMode = 1;
				break;
			case ADDRESS_MODE_64_BIT_ADDRESS_AND_ENDPOINT:
				bindingMode = 0;
				break;
			default:
				bindingMode = -1;
		}
		return bindingMode;
	}		
			
	/**
 * Get the next available frame Id. 	 */		
	public final static synchronized int getNextFrameId() {
		// Ids stay within 1..0xFF and 0 is never returned: e.g. 0xFE becomes 0xFF, then the next
		// call wraps to 1. The method is synchronized so that concurrent requests do not receive
		// the same id.
		if(nextFrameId >= 0xFF) {
			nextFrameId = 0x01;
		} else {
			nextFrameId++;
		}
		return nextFrameId;
	}
	
	/**
 * Reset the transaction id
 */	
	public final static synchronized void resetTransactionId() {
		// Setting 0 rather than 1 makes the next getNextFrameId call return 1, because the counter
		// is incremented before it is returned.
		nextFrameId = 0;
	}	
	
	/**
 * Compares two Simple descriptors
 */	
	public static boolean equals(SimpleDescriptor sd1, SimpleDescriptor sd2) {
		// Two null descriptors count as equal, while a null and a non-null descriptor do not.
		if (sd1 == null || sd2 == null) {
			return sd1 == null && sd2 == null;
		}
		return sd1.getApplicationDeviceId() == sd2.getApplicationDeviceId() &&
				sd1.getApplicationDeviceVersion() == sd2.getApplicationDeviceVersion() &&
				sd1.getApplicationProfileId() == sd2.getApplicationProfileId() &&
				sd1.getApplicationInputClusterCount() == sd2.getApplicationInputClusterCount() &&
				sd1.getApplicationOutputClusterCount() == sd2.getApplicationOutputClusterCount() &&
				ByteUtils.match(sd1.getInputClusterList(), sd2.getInputClusterList()) &&
				ByteUtils.match(sd1.getOutputClusterList(), sd2.getOutputClusterList());
	}
	
	/**
 * Compares two Node descriptors
 */	
	public static boolean equals(NodeDescriptor nd1, NodeDescriptor nd2) {
		if (nd1 == null || nd2 == null) {
			return nd1 == null && nd2 == null;
		}
		return nd1.getFrequencyBand() == nd2.getFrequencyBand() &&
				nd1.getLogicalType() == nd2.getLogicalType() &&
				nd1.getManufacturerCode() == nd2.getManufacturerCode() &&
				nd1.getMaxBufferSize() == nd2.getMaxBufferSize() &&
				nd1.getMaxIncomingTransferSize() == nd2.getMaxIncomingTransferSize() &&
				nd1.getMaxOutgoingTransferSize() == nd2.getMaxOutgoingTransferSize() &&
				nd1.getServerMask() == nd2.getServerMask();
	}
	
	/**
 * Compares two Power descriptors
 */	
	public static boolean equals(PowerDescriptor pd1, PowerDescriptor pd2) {
		if (pd1 == null || pd2 == null) {
			return pd1 == null && pd2 == null;
		}
		return pd1.isConstantMainsPowerAvailable() == pd2.isConstantMainsPowerAvailable() &&
				pd1.isDisposableBatteryAvailable() == pd2.isDisposableBatteryAvailable() &&
				pd1.isRechargableBatteryAvailable() == pd2.isRechargableBatteryAvailable() &&
				pd1.getCurrentPowerMode() == pd2.getCurrentPowerMode() &&
				pd1.getCurrentPowerSource() == pd2.getCurrentPowerSource() &&
				pd1.getCurrentPowerSourceLevel() == pd2.getCurrentPowerSourceLevel();
	}
	
	/**
 * Compares two User descriptors; always returns true.
 */	
	public static boolean equals(UserDescriptor ud1, UserDescriptor ud2) {
		// Always true, so a descriptor comparison never differs on user descriptors.
		return true;
	}
	
	/**
 * Compares two Complex descriptors; always returns true.
 */	
	public static boolean equals(ComplexDescriptor cd1, ComplexDescriptor cd2) {
		// Always true, so a descriptor comparison never differs on complex descriptors.
		return true;
	}		

	
	/**
 * Find entry in Neighbor Table by address
 * 
 * @param transmitService
 * @param networkManagementServices
 * @param entryProvider get entry from this device's neighbor table
 * @param device the device whose entry is searched for
 * @return the matching entry, or null if none was found
 * @throws ZigBeeException
 */	
	
	public static NeighborTableEntry findEntry(TransmitService transmitService, NetworkManagementServices networkManagementServices, ZigBeeDevice entryProvider, ZigBeeDevice device) throws ZigBeeException {

		int startIndex = 0;
		int neighborsRead = 0;
		int neighborsTotal = 0;
		
		// Pages through the neighbor table with Mgmt_Lqi_req, because one response may hold only
		// part of the table.
		do {
			//send Mgmt_Lqi_req and wait for Mgmt_Lqi_rsp
			MgmtLqiResponse mgmtLqiRsp = sendMgmtLqiRequest(transmitService, networkManagementServices, entryProvider.getIEEEAddress(), entryProvider.getNetworkAddress(), startIndex);
			//check response
			neighborsTotal = mgmtLqiRsp.getNeighborTableEntries();
			//check entries count
			NeighborTableEntry[] entries = mgmtLqiRsp.getNeighborTableList();
			// An empty page stops the search even if the reported total has not been reached, so
			// the loop cannot repeat the same start index forever.
			if(entries == null || entries.length == 0) {
				return null;
			} else {
				neighborsRead += entries.length; 
			}
			
			//iterate entries
			for(int i = 0; i < entries.length; i++) {
				//check if entry is the right one
				NeighborTableEntry entry = entries[i];
				byte[] ieeeAddressEntry = entry.getIEEEAddress(); 
				byte[] nwkAddressEntry = entry.getNetworkAddress();
				// An entry matches only when both the IEEE address and the network address match.
				if(ByteUtils.match(ieeeAddressEntry, device.getIEEEAddress()) && ByteUtils.match(nwkAddressEntry, device.getNetworkAddress())) {
					//entry found
					return entry;
				} 
			}
			
			if(neighborsRead < neighborsTotal) {
				// The next start index comes from the start index echoed in the response, not from
				// the local counter. For example, start 0 with 3 entries asks for index 3 next.
				startIndex = mgmtLqiRsp.getStartIndex() + entries.length;
			}
		} while(neighborsRead < neighborsTotal); //iterate while some neighbors
	
		//neighbor not found, return null
		return null;
	}
	
	
	/**
 * Sends synchronously Network management Mgmt_Lqi_req zigbee application message to a device and returns the response.	 * 
 * @param transmitService
 * @param networkManagementServices
 * @param ieeeAddress the destination zigbee application address
 * @param nwkAddress the destination dev nwk address
 * @param startIndex the start index of response 
 * @return MgmtLqiResponse
 * @throws ZigBeeException
 */	
	public static MgmtLqiResponse sendMgmtLqiRequest(TransmitService transmitService, NetworkManagementServices networkManagementServices, byte[] ieeeAddress, byte[] nwkAddress, int startIndex) throws ZigBeeException {
		
        //prepare the request
       
		// Create appropriate ZDO frame
		ZDOFrame zdoFrame = new ZDOFrameImpl(
						networkManagementServices.getMgmt_Lqi_Req_Payload(startIndex),
						ZigBeeUtils.getNextFrameId()); // Transaction id 	
		
		// Create ZigBee message
		ZigBeeMessage request = new ZigBeeMessageImpl(
				ieeeAddress, 						// Destination IEEE address
				nwkAddress, 					// Destination nwk address
				0,
				0,
				0,
				49,
				zdoFrame,                		// Frame
				1);
		
		//send the request to given destination address
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(request);

		// A null reply from the blocking send is reported as error code -6.
		if(response == null) {
			throw new ZigBeeException(-6, "No Mgmt_Lqi_rsp from zbDevice : " + ByteUtils.bytesToHexString(ieeeAddress));
		} else {
			//parse response
			ZDOFrame zdoRspFrame = (ZDOFrame)response.getFrame();
			MgmtLqiResponse mgmtLqiRsp = networkManagementServices.parse_Mgmt_lqi_rsp(zdoRspFrame.getPayloadData());

			int status = mgmtLqiRsp.getStatus();
			//check status
			if(status != 0) {
				throw new ZigBeeException(status, "Unsuccessful transmit status received in Mgmt_Lqi_rsp : " + ZDOStatusEnumeration.getString(status) + " from zbDevice : " + ByteUtils.bytesToHexString(ieeeAddress));
			}	

			return mgmtLqiRsp;
		}
	}
 
    /**
 * Waits on the given lock while the condition holds and the timeout has not expired. The check is made before any wait delay.
 * <p>A null condition means waiting until the timeout expires. The caller must hold the lock's monitor.
 */
    public static void waitFor(WaitCondition waitCondition /* nullable */, Object lock, long timeout) {
        // Elapsed time is measured from a single start tick, so spurious wakeups and notifies only
        // shorten the remaining wait and the total never exceeds the timeout.
        long startTime = Time.getTick();
        long waitTime = 0;
        // The condition is checked before the first wait. With a timeout of 0 or less the method
        // returns without waiting.
        while ( (waitCondition == null || waitCondition.isWaiting()) &&  (waitTime < timeout) ) {
            try {
                // The caller must own the lock's monitor, or Object.wait throws
                // IllegalMonitorStateException. The wait is given only the time that remains.
                lock.wait(timeout - waitTime);
            } catch (InterruptedException e) {
                // Swallowed
            }
            waitTime = Time.getTick() - startTime;
        }
    }
    
    /**
 * Condition used with {@link ZigBeeUtils#waitFor(WaitCondition, Object, long)}
 */
    public interface WaitCondition {
        /**
         * Return true while the caller should keep waiting. It is evaluated while the lock's
         * monitor is held.
         */
        public boolean isWaiting();
    }
}

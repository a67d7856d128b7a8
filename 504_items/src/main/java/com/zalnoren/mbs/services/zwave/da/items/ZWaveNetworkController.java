package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The ZWaveNetworkController functional item allows to manage the network
 * controller of a Z-Wave network, for example to add new devices to the
 * network.
 */
@Item
@Name("Z-Wave Network Controller")
@Version("1.1.0")
@Description("Provides support for managing all Z-Wave defined Network Controller operations, modes, properties.")
@ProviderType
public interface ZWaveNetworkController extends FunctionalItem {
	
	/**
	 * Specifies the mode in which the Z-Wave network controller is adding device
	 * to the network.
	 */
	public static final byte MODE_ADDING = 1;
	
	/**
	 * Specifies the network controller mode in which it is ready to remove devices
	 * from the network.
	 */
	public static final byte MODE_REMOVING = 2;
	
	/**
	 * Specifies the network controller mode in which it is replacing already
	 * included node.
	 */
	public static final byte MODE_REPLACING = 18;
	
	/**
	 * Specifies the network controller mode in which it is shifting the network
	 * control to a new controller.
	 */
	public static final byte MODE_CONTROLLER_SHIFT = 19;
	
	/**
	 * Specifies the network controller learn (replication) mode.
	 */
	public static final byte MODE_LEARN = 20;
	
	/**
	 * Specifies the network controller maintenance mode in which its network node
	 * table may be out of sync with the network.
	 */
	public static final byte MODE_NETWORK_MAINTENANCE = 21;
	
	/**
	 * Specifies the Z-Wave network controller normal mode - it is ready to
	 * transmit and receive network messages but is unable to add or remove
	 * network devices.
	 */
	public static final byte MODE_NORMAL = 0;
	
	/**
	 * Specifies whether the network controller is processing a control event.
	 */
	public static final byte MODE_PROCESSING_CONTROL_EVENT = 22;
	
	/**
	 * Represents the mode of the Z-Wave Network Controller.
	 * 
	 * Note! MODE_PROCESSING_CONTROL_EVENT, MODE_REPLACING cannot be explicitly
	 * set! They are system internal modes that the controller only reports.
	 */
	@Property(access = "RWE") 
	@Description("Represents the mode of the Z-Wave Network Controller.\n" +
		" Note! MODE_PROCESSING_CONTROL_EVENT, MODE_REPLACING cannot be explicitly" +
		" set! They are system internal modes that the controller only reports.")
	@com.zalnoren.mbs.services.fim.annotations.Enum({
		// Each value string must match the numeric value of the MODE_ constant of the same name.
		// For example, "Replacing" is "18", matching MODE_REPLACING. Changing a constant without
		// changing its entry here makes the advertised enum disagree with getMode().
		@EnumConst(name = "Adding", value = "1"),
		@EnumConst(name = "Removing", value = "2"),
		@EnumConst(name = "Replacing", value = "18"),
		@EnumConst(name = "Controller Shift", value = "19"),
		@EnumConst(name = "Learn", value = "20"),
		@EnumConst(name = "Network Maintenance", value = "21"),
		@EnumConst(name = "Normal", value = "0"),
		@EnumConst(name = "Processing Control Event", value = "22"),
	})
	public static final String PROPERTY_MODE = "mode";
	
	/**
	 * Uses infinite timeout with supported mode related operations.
	 */	
	public static final long INFINITE_DURATION = 0;
	
	/**
	 * Supports no timeout for network modes. Suitable for operations mode which
	 * have no timers.
	 */
	public static final long NO_DURATION = -1;
	
	/**
	 * Represents the High Power inclusion or exclusion mode.
	 */
	@Property(access = "RWE") 
	@Description("Represents the High Power inclusion or exclusion mode.")
	public static final String PROPERTY_MODE_OPTION_HIGH_POWER = "highPower";
	
	/**
	 * Represents the Network Wide inclusion mode.
	 */
	@Property(access = "RWE") 
	@Description("Represents the Network Wide inclusion mode.")
	public static final String PROPERTY_MODE_OPTION_NETWORK_WIDE = "networkWide";
	
	/**
	 * Represents the house ID of the Z-Wave Network.
	 */
	@Property(access = "R") 
	@Description("Represents the house ID of the Z-Wave Network.")
	public static final String PROPERTY_HOUSE_ID = "houseId";
	
	/**
	 * Represents the chip version of the Z-Wave Network Controller.
	 */
	@Property(access = "R") 
	@Description("Represents the chip version of the Z-Wave Network Controller.")
	public static final String PROPERTY_CHIP_VERSION = "chipVersion";
	
	/**
	 * Represents the supported by the Z-Wave Network Controller version of the
	 * Z-Wave protocol.
	 */
	@Property(access = "R") 
	@Description("Represents the supported by the Z-Wave Network Controller version" +
		" of the Z-Wave protocol.")
	public static final String PROPERTY_ZWAVE_VERSION = "zwaveVersion";
	
	/**
	 * Represents the string representation of the supported by the Z-Wave Network
	 * Controller version of the Z-Wave protocol.
	 */
	@Property(access = "R") 
	@Description("Represents the string representation of the supported by the" +
		" Z-Wave Network Controller version of the Z-Wave protocol.")
	public static final String PROPERTY_CONTROLLER_VERSION_STRING = "controllerVersionString";
	
	/**
	 * Indicates whether the Z-Wave Network Controller is a real primary
	 * controller.
	 */
	@Property
	@Description("Indicates whether the Z-Wave Network Controller is a real primary" +
		" controller.")
	public static final String PROPERTY_IS_REAL_PRIMARY = "isRealPrimary";
	
	/**
	 * Indicates whether the Z-Wave Network Controller is a secondary controller.
	 */
	@Property
	@Description("Indicates whether the Z-Wave Network Controller is a secondary" +
		" controller.")
	public static final String PROPERTY_IS_SECONDARY = "isSecondary";
	
	/**
	 * Indicates whether SUC is present in the Z-Wave network.
	 */
	@Property
	@Description("Indicates whether SUC is present in the Z-Wave network.")
	public static final String PROPERTY_IS_SUC_PRESENT = "isSUCPresent";
	
	/**
	 * Indicates whether this Z-Wave Network Controller is added in another
	 * network.
	 */
	@Property
	@Description("Indicates whether this Z-Wave Network Controller is added in" +
		" another network.")
	public static final String PROPERTY_IS_ON_OTHER_NETWORK = "isOnOtherNetwork";
	
	/**
	 * Represents the Z-Wave Controller's role in the Z-Wave network.
	 */
	@Property
	@Description("Represents the Z-Wave Controller's role in the Z-Wave network.")
	public static final String PROPERTY_CONTROLLER_ROLE = "role";
	
	/**
	 * Indicates whether this Z-Wave Network Controller is the SUC controller of
	 * the network.
	 */
	@Property
	@Description("Indicates whether this Z-Wave Network Controller is the SUC" +
		" controller of the network.")
	public static final String PROPERTY_IS_SUC = "isSUC";
	
	/**
	 * Contains the node ID of the SUC controller.
	 */
	@Property
	@Description("Contains the node ID of the SUC controller.")
	public static final String PROPERTY_SUC_NODE_ID = "sucNodeId";
	
	/**
	 * Indicates whether the SUC controller is in fact the SIS one.
	 */
	@Property
	@Description("Indicates whether the SUC controller is in fact the SIS one.")
	public static final String PROPERTY_IS_SUC_SIS = "isSUCSIS";
	
	/**
	 * The RF (in kHz of the Z-Wave Controller. <p>
	 * 
	 * The allowed values are:
	 * <p><li>0xFFFFFF(16777215): Unknown radio frequency;
	 * <li>0x000000(0): All radio frequencies pass;
	 * </p><i><ul><li>0x000001-0xFFFFFD(1-16777213): Valid radio frequency values;
	 * <li>0xFFFFFE(16777214): Radio frequency does not work.
	 * </ul></i> The standard used values are:
	 * </p><i><ul><li>Europe: 0x0D3CDE (867550 kHz);
	 * <li>America: 0x0DEB7A (912250 kHz);
	 * <li>Asia: 0x0E1578 (923000 kHz).</ul></i>
	 */
	@Property(access = "R") 
	@Description("The RF (in kHz of the Z-Wave Controller. The allowed values are:" +
		" 0xFFFFFF(16777215): Unknown radio frequency;" +
		" 0x000000(0): All radio frequencies pass;" +
		" 0x000001-0xFFFFFD(1-16777213): Valid radio frequency values;" +
		" 0xFFFFFE(16777214): Radio frequency does not work." +
		" The standard used values are:" +
		" Europe: 0x0D3CDE (867550 kHz);" +
		" America: 0x0DEB7A (912250 kHz);" +
		" Asia: 0x0E1578 (923000 kHz).)")
	public static final String PROPERTY_RADIO_FREQUENCY = "radioFrequency";
	
	/**
	 * The RF Bandwidth (in MHz) of the Z-Wave Controller. The allowed values are:
	 * <p><i><ul><li>0xFF(255): Unknown RF bandwidth;
	 * <li>0x00-0xFE(0-254): Valid RF bandwidth values.
	 */
	@Property(access = "R") 
	@Description("The RF Bandwidth (in MHz) of the Z-Wave Controller. The allowed" +
		" values are: 0xFF(255): Unknown RF bandwidth;" +
		" 0x00-0xFE(0-254): Valid RF bandwidth values.")
	public static final String PROPERTY_RADIO_FREQUENCY_BANDWIDTH = "radioFrequencyBandwidth";
	
	
   	/**
   	 * Backs the read-write property "highPower". This is an option that applies to inclusion or
   	 * exclusion mode.
   	 */
   	public boolean getHighPower();
   	
   	public void setHighPower(boolean enabled);
   	
   	/**
   	 * Backs the read-write property "networkWide". This is an option that applies to inclusion
   	 * mode.
   	 */
   	public boolean getNetworkWide();
   	
   	public void setNetworkWide(boolean enabled);
   	
   	public int getHouseId();

   	public int getChipVersion();

   	public int getZwaveVersion();

   	public String getControllerVersionString();

	@Getter("isRealPrimary")
   	public boolean isRealPrimary();
   	
	@Getter("isSecondary")
   	public boolean isSecondary();
   	
	@Getter("isSUCPresent")
   	public boolean isSUCPresent();

	@Getter("isOnOtherNetwork")
   	public boolean isOnOtherNetwork();

   	/**
   	 * Returns one of the Role constants. Role.getValue() gives its number, from 0 for PRIMARY to 5
   	 * for UNKNOWN.
   	 */
   	public Role getRole();
	
	@Getter("isSUC")
   	public boolean isSUC();
	
   	public int getSucNodeId();

	@Getter("isSUCSIS")
   	public boolean isSUCSIS();
	
   	/**
   	 * Backs the read-only property "radioFrequency". The property's own description lists 0xFFFFFF
   	 * as unknown, 0 as all frequencies pass and 0xFFFFFE as not working. CenterFrequency holds
   	 * only those three plus the three regional values, so any other valid value in range has no
   	 * constant.
   	 */
   	public CenterFrequency getRadioFrequency();
	
   	/**
   	 * Backs the read-only property "radioFrequencyBandwidth". 0xFF maps to UNKNOWN.
   	 */
   	public Bandwidth getRadioFrequencyBandwidth();
   	
	@Operation 
	@Description("Assigns route between two devices.")
   	public void assignReturnRoute(
   			@Description("The device that will generate events.") int sourceNodeId,
   			@Description("The device that will receive events.") int destinationNodeId
   		) throws IOException;

	@Operation 
	@Description("Deletes all routes for a device.")
   	public void deleteReturnRoute(
   			@Description("The device that will generate events.") int myNodeId
   		) throws IOException;

	/**
	 * A sleeping device cannot be told apart from a failed one, so a true result does not prove
	 * failure.
	 */
	@Operation 
	@Description("Checks if the specified node is failed. Note that all sleeping"
        	+ " devices will probably return true.")
   	public boolean isFailedNode(
   			@Description("The node id to check.") int nodeId
   		) throws IOException;

	/**
	 * The removed node is not reset by this call.
	 */
	@Operation 
	@Description("Explicitly remove a failed node from the network. Use with"
        	+ " caution since the removed node will not be reset.")
   	public void removeFailedNode(
   			@Description("The failed node ID of the device to remove.") int nodeId
   		) throws IOException;

	/**
	 * Returns before the reread finishes. Changes are reported only as events, so callers must
	 * listen rather than check state right after this returns.
	 */
	@Operation 
	@Description("Rereads the device table from the Z-Wave controller and fires"
        	+ " events if there are changes. The actual reread is done asynchronously"
        	+ " any changes to the network will be reported as events.")
   	public void forceNetworkUpdate();

	@Operation 
	@Description("Resets the controller to the factory defaults.")
	public void resetController() throws IOException;

	/**
	 * An online, non-sleeping node is never removed by this call. A sleeping node is removed only
	 * when forceRemoveSleepingNode is true.
	 */
	@Operation 
	@Description("Try to remove a node. Internally isFailedNode(int) is used to"
        	+ " check if the node is failed. If the node is failed then"
        	+ " removeFailedNode(int) is used to remove the node. If the node is"
        	+ " sleeping it is impossible to reliably determine if the node is failed"
        	+ " to remove such nodes forceRemoveSleepingNode has to be set to true."
        	+ " However if the device is online i.e. not sleeping at the time this"
        	+ " method is invoked it won't be removed.")
	public boolean removeNode(
			@Description("The target device which is forced to be removed.") int myNodeId,
			@Description("If true, an attempt is made to remove a sleeping node.") boolean forceRemoveSleepingNode
	) throws IOException;

	/**
	 * As with removeNode, an online node is not replaced, and a sleeping node needs
	 * forceReplaceSleepingNode set to true.
	 */
	@Operation 
	@Description("Try to replace a node from the network with a new one. Internally"
        	+ " isFailedNode(int) is used to check if the node is failed. If the node"
        	+ " is sleeping it is impossible to reliably determine if the node is"
        	+ " failed to remove such nodes forceReplaceSleepingNode has to be set to"
        	+ " true. However if the device is online i.e. not sleeping at the time"
        	+ " this method is invoked it won't be replaced.")
	public void replaceFailedNode(
			@Description("The target device which is forced to be replaced.") int nodeId,
			@Description("If true, an attempt is made to replace a sleeping node.") boolean forceReplaceSleepingNode
	) throws IOException;

	/**
	 * When isSIS is true, the node is set as SIS rather than as a plain SUC.
	 */
	@Operation 
	@Description("Changes the SUC node on the network. For optimal performance we"
        	+ " strongly suggest that the controller attached to the gateway is"
        	+ " configured as SIS.")
	public void setSUCNode(
			@Description("The id of the node to be set as SUC.") int nodeId,
			@Description("Specifies that the node should be set as SIS.") boolean isSIS
	) throws IOException;

	/**
	 * The speed argument acts as a filter. Only neighbors that support every lower speed as well
	 * as their advertised highest speed are kept.
	 */
	@Operation 
	@Description("Returns the IDs of neighbor devices for the specified device.")
	public List<Integer> getRoutingInfo(
			@Description("The ID of target device which neighbor routing info is requested.") int nodeId,
			@Description("Specify if to remove bad routes from the routing info.") boolean removeBadLinks,
			@Description("Specify if to remove non-repeaters from the routing info.") boolean removeNonRepeaters,
			@Description("Specify a speed and it work like a filter to include only neighbor nodes supporting all lower speeds in addition to the advertised highest speed.") int speed
	) throws IOException;

	@Operation 
	@Description("Sends Node Information Frame for this Z-Wave Network Controller.")
	public void sendNodeInfoFrame() throws IOException;
	
	@Operation 
	@Description("Sends NOP(No operation) command to the node with specified node ID.")
	public void sendNOP(
			@Description("Node ID of the device to send NOP to.") int nodeId
	) throws IOException;
	
	/**
	 * Returns one of the MODE_ constants. MODE_REPLACING and MODE_PROCESSING_CONTROL_EVENT may be
	 * reported here even though they cannot be set.
	 */
	public byte getMode() throws IOException;

	/**
	 * Per the PROPERTY_MODE note, MODE_REPLACING (18) and MODE_PROCESSING_CONTROL_EVENT (22)
	 * cannot be passed here.
	 */
	public void setMode(byte mode) throws IOException;

	/**
	 * The result is in milliseconds. NO_DURATION (-1) means the mode has no timer, and
	 * INFINITE_DURATION (0) means it never expires. That is why the minimum is -1 here, while the
	 * setter's minimum is 0.
	 */
	@Operation 
	@Numeric(min = "-1")
	@Description("Returns the Z-Wave Network Controller mode duration in milliseconds." +
		" -1 indicates that the mode has no duration. 0 indicates infinite duration.")
	
	public long getModeDuration(
			@Description("The requested mode.") int modeId
	) throws IOException;
	
	/**
	 * Duration must be 0 or more. NO_DURATION cannot be set; 0 requests an infinite duration.
	 */
	@Operation 
	@Description("Sets the Z-Wave Network Controller mode duration.")
	public void setModeDuration(
			@Description("The requested mode.") int modeId,
			@Numeric(min = "0")
			@Description("The new duration in milliseconds. 0 indicates infinite duration.") long duration
	) throws IOException;
	
	/**
	 * The accepted keys of the properties map are defined by the implementation.
	 */
	@Operation 
	@Description("")
	public void addNodeS2(
			@Description("The specific mode properties to be applied for the inclusion.") Map<String, String> properties
	) throws IOException;
	
	/**
	 * The numeric values are 0 to 5 in declaration order and are returned by getValue().
	 * Reordering the constants leaves these numbers unchanged.
	 */
	public static enum Role {
		PRIMARY(0),
		SECONDARY(1),
		INCLUSION(2),
		SUC(3),
		SIS(4),
		UNKNOWN(5);
       
		private int value;

		private Role(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
   	}
   	

   	/**
   	 * UNKNOWN and RF_NOT_WORKING are 24-bit codes from the documented range. The regional values
   	 * are given in kHz, for example EUROPE 867550 equals 0x0D3CDE.
   	 */
   	static enum CenterFrequency {
		UNKNOWN(0x00FFFFFF),
   		DIRECT_CONNECTION(0x0),
   		RF_NOT_WORKING(0x00FFFFFE),
   		EUROPE(867550),
		AMERICA(912250),
		ASIA(923000);
  
   		final int value;
       
   		CenterFrequency(int value) {
   			this.value = value;
   		}

   		public int getValue() {
   			return value;
   		}
   	}
   	
	/**
	 * UNKNOWN 0xFF is the documented unknown-bandwidth code. Bandwidth values are documented in
	 * MHz within 0 to 254.
	 */
	static enum Bandwidth {
		UNKNOWN(0xFF),
		EUROPE(5),
		AMERICA(8),
		ASIA(7);
		
		final int value;
        
		Bandwidth (int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
	}
}

/*
 * Implements an "export"/"ex" console command that writes one ZigBee device's description to an
 * XML file as nested config elements holding key/value/type property entries. export checks the
 * parameters, finds the device on the active coordinator connection and opens the file.
 * exportDevice then walks the node descriptor, the power descriptor and the endpoints, descending
 * through clusters and attributes; every level is wrapped in openConfiguration/closeConfiguration
 * calls that share the fileBW writer and the indent counter. Attribute values are read live by
 * sending a request through the coordinator's TransmitService. A missing power descriptor triggers
 * a device refresh, with this object registered as an OSGi EventHandler only while it waits for
 * the update.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands.sets;

import com.zalnoren.mbs.impl.services.zigbee.commands.CommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.Util;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.datatype.ValidationException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Serves both as a console command set and as the event handler that it registers on itself during
 * a refresh wait.
 */
public class XMLParserCommandSet implements CommandSet, EventHandler {
	private static final String IEEE_ADDRESS = "IEEEAddress";
	private static final String NETWORK_ADDRESS = "networkAddress";
	private static final String ZDO_CAPABILITIES = "zdoCapabilities";
	private static final String HAS_RADIO_CONNECTION = "hasRadioConnection";

	private static final String NODE_DESCRIPTOR = "nodeDescriptor";
	private static final String LOGICAL_TYPE = "logicalType";
	private static final String IS_COMPLEX_DESCRIPTOR_AVAILABLE = "isComplexDescriptorAvailable";
	private static final String IS_USER_DESCRIPTOR_AVAILABLE = "isUserDescriptorAvailable";
	private static final String FREQUENCY_BAND = "frequencyBand";
	private static final String IS_ALTERNATE_PAN_COORDINATOR = "isAlternatePANCoordinator";
	private static final String IS_FULL_FUNCTION_DEVICE = "isFullFunctionDevice";
	private static final String IS_MAINS_POWER = "isMainsPower";
	private static final String IS_RECEIVER_ON_WHEN_IDLE = "isReceiverOnWhenIdle";
	private static final String IS_SECURITY_CAPABLE = "isSecurityCapable";
	private static final String IS_ADDRESS_ALLOCATE = "isAddressAllocate";
	private static final String MANUFACTURER_CODE = "manufacturerCode";
	private static final String MAX_BUFFER_SIZE = "maxBufferSize";
	private static final String MAX_INCOMING_TRANSFER_SIZE = "maxIncomingTransferSize";
	private static final String MAX_OUTGOING_TRANSFER_SIZE = "maxOutgoingTransferSize";
	private static final String SERVER_MASK = "serverMask";
	private static final String IS_EXTENDED_ACTIVE_ENDPOINT_LIST_AVAILABLE = "isExtendedActiveEndpointListAvailable";
	private static final String IS_EXTENDED_SIMPLE_DESCRIPTOR_LIST_AVAILABLE = "isExtendedSimpleDescriptorListAvailable";

	private static final String POWER_DESCRIPTOR = "powerDescriptor";
	private static final String CURRENT_POWER_MODE = "currentPowerMode";
	private static final String IS_CONSTANT_MAINS_POWER_AVAILABLE = "isConstantMainsPowerAvailable";
	private static final String IS_RECHARGABLE_BATTERY_AVAILABLE = "isRechargableBatteryAvailable";
	private static final String IS_DISPOSABLE_BATTERY_AVAILABLE = "isDisposableBatteryAvailable";
	private static final String CURRENT_POWER_SOURCE = "currentPowerSource";
	private static final String CURRENT_POWER_SOURCE_LEVEL = "currentPowerSourceLevel";

	private static final String ENDPOINT_LIST = "endpointList";
	private static final String APPLICATION_PROFILE_ID = "applicationProfileID";
	private static final String APPLICATION_DEVICE_ID = "applicationDeviceID";
	private static final String APPLICATION_DEVICE_VERSION = "applicationDeviceVersion";
	private static final String INPUT_CLUSTER_LIST = "inputClusterList";
	private static final String OUTPUT_CLUSTER_LIST = "outputClusterList";

	/**
	 * CLUSTER_ID and ATTRIBUTE_ID share the key "id"; they are written inside different config
	 * elements, so the entries stay distinct.
	 */
	private static final String CLUSTER_ID = "id";
	private static final String ATTRIBUTE_LIST = "attributeList";
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_VALUE = "value";

	private final BundleContext bc;
	private final CoordinatorConnectionCommandSet ccc;

	private final ZCLMetaDataService zclMD;

	/**
	 * Writer for the current export, assigned by export and used by every open/close/addProperty
	 * helper, so those helpers require export to have opened it first.
	 */
	private BufferedWriter fileBW;
	/**
	 * Current nesting depth: each openConfiguration adds one and each closeConfiguration removes
	 * one, so calls must stay balanced for the indentation to come back to zero.
	 */
	private int indent = 0;
	private static final String INDENT_STEP = "    ";

	/**
	 * Raised before a refresh request and cleared either by handleEvent or by the finally block in
	 * exportPowerDescriptor; waitForEvent loops while it is set.
	 */
	private boolean isWaitingRefresh = false;
	/**
	 * Monitor that pairs the wait in waitForEvent with the notifyAll in handleEvent.
	 */
	private final Object refreshLock;

	public XMLParserCommandSet(BundleContext bc, CoordinatorConnectionCommandSet ccc, ZCLMetaDataService zclMD) {
		this.bc = bc;
		this.ccc = ccc;
		this.zclMD = zclMD;

		refreshLock = new Object();
	}

	@Override
	public CommandInfo[] getCommandsInfo() {
		// Returns the single command description: its two names, its help text and its parameter
		// help.
		return infos;
	}

	/**
	 * Parameter help strings come in name/description pairs; the brackets mark the optional
	 * configuration name.
	 */
	private final CommandInfo[] infos = {
		new CommandInfo(
			new String[]{"export", "ex"},
			"Exports a device configuration to an xml file.",
			new String[]{
				"id/IEEEaddress",
				"An identification property of the device to be exported.",
				"filename",
				"The relative name(path) of the file to write in. Do not include \".xml\".The configuration is named with the file name.",
				"[configName]",
				"The name of the configuration."
			}
		)
	};

	@Override
	public void executeCommand(String command, String[] params, PrintStream writer) {
		// Both spellings run the same export; any other command is ignored without output.
		if("export".equals(command) || "ex".equals(command)) {
			export(params, writer);
		}
	}

	private void export(String[] params, PrintStream writer) {
		// The parameter count is checked against the bounds 2 and 3; on failure nothing is looked
		// up and no file is touched.
		if(!Util.checkParameters(params, writer, 2 ,3)) {
			return;
		}

		// Resets the depth so the new file starts at column zero even if an earlier export stopped
		// between an open and its close.
		indent = 0;

		ZigBeeDevice device = Util.getDevice(writer, params[0], ccc.getActiveCoordinatorConnection());
		if(device == null) {
			writer.println(
				"Specified "
				+ "device not found. Make sure a coordinator is selected "
				+ "and the passed identifier/IEEE address is valid."
			);

			return;
		}

		fileBW = null;
		try {
			// ".xml" is appended to the given path, e.g. "out/dev1" becomes "out/dev1.xml";
			// FileWriter creates the file or truncates an existing one.
			fileBW = new BufferedWriter(new FileWriter(params[1] + ".xml"));
		} catch (Exception e) {
			writer.println("Exception occured while executing the command: " + e.getMessage());
		}

		// fileBW is still null when the constructor threw, so both the exception text and this
		// message are printed.
		if(fileBW == null) {
			writer.println("Specified filepath is incorrect.");

			return;
		}

		// With two parameters the file name doubles as the config name: "export 5 dev1" names it
		// "dev1", while "export 5 dev1 kitchen" names it "kitchen".
		exportDevice(device, params[params.length == 3 ? 2 : 1], writer);

		// Closing flushes the buffer, so whatever exportDevice wrote before any failure still ends
		// up in the file.
		try {
			fileBW.close();
		} catch (IOException e) {
			writer.print("Export exception: " + e.getMessage());
		}

		writer.print("Device exported successfully.\n");
	}

	/**
	 * Writes one top-level config element for the device: addresses, node descriptor, power
	 * descriptor, endpoints, then the capabilities entry. Any exception from these steps is caught
	 * and printed here, which leaves the output written so far in place.
	 */
	void exportDevice(ZigBeeDevice device, String name, PrintStream writer) {
		try {
			openConfiguration(name);
			addProperty(IEEE_ADDRESS, convertAddress(device.getIEEEAddress()), "byte[]");
			addProperty(NETWORK_ADDRESS, convertAddress(device.getNetworkAddress()), "byte[]");
			addProperty(HAS_RADIO_CONNECTION, "true", "boolean");

			exportNodeDescriptor(device);
			exportPowerDescriptor(device, writer);
			exportEndpoints(device, writer);

			// Written as a fixed value after the endpoints and just before the top-level element
			// closes.
			addProperty(ZDO_CAPABILITIES, "393", "int");
			closeConfiguration();
		} catch (Exception e) {
			writer.print("ExportDevice exception: " + e.getMessage());
		}
	}

	/**
	 * Leaves out the nodeDescriptor section entirely when the device has none; unlike the power
	 * descriptor, no refresh is attempted here.
	 */
	void exportNodeDescriptor(ZigBeeDevice device) throws IOException {
		NodeDescriptor nd = device.getNodeDescriptor();
		if(nd == null) {
			return;
		}

		openConfiguration(NODE_DESCRIPTOR);

		// Add node descriptor properties:
		addProperty(LOGICAL_TYPE, Integer.toString(nd.getLogicalType()), "int");
		addProperty(IS_COMPLEX_DESCRIPTOR_AVAILABLE, Boolean.toString(nd.isComplexDescriptorAvailable()), "boolean");
		addProperty(IS_USER_DESCRIPTOR_AVAILABLE, Boolean.toString(nd.isUserDescriptorAvailable()), "boolean");
		addProperty(FREQUENCY_BAND, Integer.toString(nd.getFrequencyBand()), "int");
		addProperty(IS_ALTERNATE_PAN_COORDINATOR, Boolean.toString(nd.isAlternatePANCoordinator()), "boolean");
		addProperty(IS_FULL_FUNCTION_DEVICE, Boolean.toString(nd.isFullFunctionDevice()), "boolean");
		addProperty(IS_MAINS_POWER, Boolean.toString(nd.isMainsPower()), "boolean");
		addProperty(IS_RECEIVER_ON_WHEN_IDLE, Boolean.toString(nd.isReceiverOnWhenIdle()), "boolean");
		addProperty(IS_SECURITY_CAPABLE, Boolean.toString(nd.isSecurityCapable()), "boolean");
		addProperty(IS_ADDRESS_ALLOCATE, Boolean.toString(nd.isAddressAllocate()), "boolean");
		addProperty(MANUFACTURER_CODE, Integer.toString(nd.getManufacturerCode()), "int");
		addProperty(MAX_BUFFER_SIZE, Integer.toString(nd.getMaxBufferSize()), "int");
		addProperty(MAX_INCOMING_TRANSFER_SIZE, Integer.toString(nd.getMaxIncomingTransferSize()), "int");
		addProperty(MAX_OUTGOING_TRANSFER_SIZE, Integer.toString(nd.getMaxOutgoingTransferSize()), "int");
		addProperty(SERVER_MASK, Integer.toString(nd.getServerMask()), "int");
		addProperty(IS_EXTENDED_ACTIVE_ENDPOINT_LIST_AVAILABLE, Boolean.toString(nd.isExtendedActiveEndpointListAvailable()), "boolean");
		addProperty(IS_EXTENDED_SIMPLE_DESCRIPTOR_LIST_AVAILABLE, Boolean.toString(nd.isExtendedSimpleDescriptorListAvailable()), "boolean");

		closeConfiguration();
	}

	/**
	 * Writes the powerDescriptor section. When the device has no descriptor yet, it first requests
	 * a refresh and blocks until the device's update event arrives or ten seconds pass.
	 */
	void exportPowerDescriptor(ZigBeeDevice device, PrintStream writer) throws IOException {
		PowerDescriptor pd = device.getPowerDescriptor();
		if(pd == null) {
			// The flag is raised before the handler is registered and the refresh is sent, so an
			// update that arrives before waitForEvent starts just clears it and the wait ends at
			// once.
			isWaitingRefresh = true;

			ServiceRegistration reg = null;
			try {
				// Registering before the refresh call ensures an "updated" event for this IEEE
				// address can't arrive unobserved.
				reg = open(device.getIEEEAddress(), new String[]{"com/zalnoren/mbs/services/zigbee/updated"});

				device.refresh(8);
				// Returns when handleEvent clears the flag or after 10000 ms, whichever comes
				// first.
				waitForEvent(10000);
			} catch (ZigBeeException zbe) {
				writer.println("Exception occured while executing the command: " + zbe.getMessage());
			} finally {
				// Runs even when refresh throws, so the flag never stays raised and the handler
				// never stays registered after this method.
				isWaitingRefresh = false;

				if(reg != null) {
					reg.unregister();
					reg = null;
				}
			}
		}

		// Reads the descriptor again after the refresh attempt; if it is still missing, the
		// section is left out.
		pd = device.getPowerDescriptor();
		if(pd == null) {
			return;
		}

		openConfiguration(POWER_DESCRIPTOR);

		// Add power descriptor properties:
		addProperty(CURRENT_POWER_MODE, Integer.toString(pd.getCurrentPowerMode()), "int");
		addProperty(IS_CONSTANT_MAINS_POWER_AVAILABLE, Boolean.toString(pd.isConstantMainsPowerAvailable()), "boolean");
		addProperty(IS_RECHARGABLE_BATTERY_AVAILABLE, Boolean.toString(pd.isRechargableBatteryAvailable()), "boolean");
		addProperty(IS_DISPOSABLE_BATTERY_AVAILABLE, Boolean.toString(pd.isDisposableBatteryAvailable()), "boolean");
		addProperty(CURRENT_POWER_SOURCE, Integer.toString(pd.getCurrentPowerSource()), "int");
		addProperty(CURRENT_POWER_SOURCE_LEVEL, Integer.toString(pd.getCurrentPowerSourceLevel()), "int");

		closeConfiguration();
	}

  /**
   * Writes endpointList with one child per active endpoint; a device reporting no endpoint array
   * gets no endpointList element at all.
   */
  void exportEndpoints(ZigBeeDevice device, PrintStream writer) throws IOException {
		int[] endpoints  = device.getActiveEndpoints();
		if(endpoints == null) {
			return;
		}

		openConfiguration(ENDPOINT_LIST);

		for(int i = 0; i < endpoints.length; i ++) {
			// Each endpoint's element is named by its decimal number, e.g. endpoint 1 becomes "1";
			// it is opened and closed even when the simple descriptor is missing, which yields an
			// empty element.
			openConfiguration(Integer.toString(endpoints[i]));

			SimpleDescriptor sd = device.getSimpleDescriptor(endpoints[i]);
			if(sd != null) {
				// Profile and device IDs are written as 4-digit hex text from ByteUtils, while the
				// device version is written in decimal.
				addProperty(APPLICATION_PROFILE_ID, ByteUtils.toHexString(sd.getApplicationProfileId(), 4, true), "int");
				addProperty(APPLICATION_DEVICE_ID, ByteUtils.toHexString(sd.getApplicationDeviceId(), 4, true), "int");
				addProperty(APPLICATION_DEVICE_VERSION, Integer.toString(sd.getApplicationDeviceVersion()), "int");

				int[] clusters = sd.getInputClusterList();
				if(clusters != null && clusters.length > 0) {
					// Input clusters are exported with server=true and so read from the server
					// section; output clusters use false and the client section.
					openConfiguration(INPUT_CLUSTER_LIST);
					for(int j = 0; j < clusters.length; j ++) {
						exportCluster(clusters[j], true, device, endpoints[i], writer);
					}
					closeConfiguration();
				}

				clusters = sd.getOutputClusterList();
				if(clusters != null && clusters.length > 0) {
					openConfiguration(OUTPUT_CLUSTER_LIST);
					for(int j = 0; j < clusters.length; j ++) {
						exportCluster(clusters[j], false, device, endpoints[i], writer);
					}
					closeConfiguration();
				}
			}

			closeConfiguration();
		}

		closeConfiguration();
	}

  /**
   * Looks the cluster up in the ZCL metadata; a cluster without a description is skipped with no
   * element written. The element is named after the metadata's cluster name, and a progress line
   * goes to the console.
   */
  private void exportCluster(int id, boolean server, ZigBeeDevice device, int endpoint, PrintStream writer) throws IOException {
		ClusterDescription cd = zclMD.getGeneralClusterDescription(id, Integer.MAX_VALUE);
		if(cd == null) {
			return;
		}

		openConfiguration(cd.getName());

		writer.println("#### CLUSTER: " + id);

		addProperty(CLUSTER_ID, ByteUtils.toHexString(id, 4, true), "int");

		exportAttributes(cd, server, device, endpoint, writer);

		closeConfiguration();
	}

  /**
   * The server flag selects which section of the cluster description supplies the attribute IDs; a
   * section with no IDs produces no attributeList element.
   */
  private void exportAttributes(ClusterDescription cd, boolean server, ZigBeeDevice device, int endpoint, PrintStream writer) throws IOException {
		ClusterSectionDescription csd;
		if(server) {
			csd = cd.getServerSectionDescription();
		}
		else {
			csd = cd.getClientSectionDescription();
		}

		int[] attributes = csd.getAttributeIds();
		if(attributes == null || attributes.length <= 0) {
			return;
		}

		openConfiguration(ATTRIBUTE_LIST);
		for(int i = 0; i < attributes.length; i ++) {
			// IDs without an attribute description are skipped silently.
			AttributeDescription ad = csd.getAttributeDescription(attributes[i]);
			if(ad != null) {
				exportAttribute(ad, cd, device, endpoint, writer);
			}
		}
		closeConfiguration();
	}

  /**
   * Each attribute element holds its hex id and, when addValue can read one, its current value.
   */
  private void exportAttribute(AttributeDescription ad, ClusterDescription cd, ZigBeeDevice device, int endpoint, PrintStream writer) throws IOException {
		openConfiguration(ad.getName());

		addProperty(ATTRIBUTE_ID, ByteUtils.toHexString(ad.getIdentifier(), 4, true), "int");
		addValue(ad, cd, device, endpoint, writer);

		closeConfiguration();
	}

  /**
   * Reads one attribute from the device and writes it as a value property. It returns without
   * writing when the type has no mapping, the device or transmit service is absent, no response
   * comes back, or the response fails the length and byte checks.
   */
  private void addValue(AttributeDescription ad, ClusterDescription cd, ZigBeeDevice device, int endpoint, PrintStream writer) throws IOException {
  	String type = typeToString(ad.getType());
  	if(type == null || device == null) {
  		return;
  	}

  	// read the attribute from the device:
  	TransmitService service = getService();
  	if(service == null) {
  		return;
  	}

  	// The request is built from command 0 of the general commands' server section in the metadata.
  	ClusterDescription cld = zclMD.getGeneralCommandsDescription();
    ClusterSectionDescription csd = cld.getServerSectionDescription();
    CommandDescription cmd = csd.getReceivedCommandDescription(0);

    FrameControlImpl fc = new FrameControlImpl(false, false, false, false);
    // The attribute id goes in as decimal text inside nested brackets, e.g. identifier 5 becomes
    // "[ [5] ]", and is passed to Util.constructFrame.
    String[] params = new String[]{"[ [" + Integer.toString(ad.getIdentifier()) + "] ]"};
    writer.println("PAPARM: " + params[0]);

    Frame frame = null;
  	try {
  		String octetStringEncoding = null;
			String charStringEncoding = null;
  		// String encodings come from the device's internal descriptor and stay null when it has
  		// none.
  		InternalDescriptor iDescriptor = device.getInternalDescriptor();
  		if(iDescriptor != null) {
  			octetStringEncoding = iDescriptor.getOctetStringEncoding();
  			charStringEncoding = iDescriptor.getCharStringEncoding();
  		}

			frame = Util.constructFrame(zclMD, -1,
				fc.getFrameControlByte(), cmd, params, 0, octetStringEncoding, charStringEncoding
			);
		} catch (ZigBeeException e) {
			writer.println("ERROR### " + e.getMessage());
		} catch (ValidationException ve) {
			writer.println("ERROR### " + ve.getMessage());
		}

    // Addressed to the device's IEEE and network addresses and the given endpoint, with the
    // cluster identifier taken from the metadata.
    ZigBeeMessage zbRequest = new ZigBeeMessageImpl(
    	device.getIEEEAddress(), device.getNetworkAddress(), endpoint, 0, 0x0104, cd.getIdentifier(), frame,
    	1
    );

    ZigBeeMessage response = null;
    try {
			// Blocks until the service returns; an exception is printed and leaves response null,
			// so no value is written.
			response = service.sendZigBeeMessageBlocking(zbRequest);
		} catch (ZigBeeException e) {
			writer.println("ERROR### " + e.getMessage());
		}

		if(response == null) {
			return;
		}

		byte[] rspPayload = ((ZCLFrame)response.getFrame()).getFrameData();
    writer.println(ByteUtils.bytesToHexString(rspPayload));

		// parse:
    if(rspPayload.length < 8 || rspPayload[5] != 0) {
    	return;
    }

    String value = null;
    if("int".equals(type) || "long".equals(type) || "float".equals(type) || "double".equals(type)) {
    	Object[] values = new Object[1];
    	// parseValue stores the decoded value in values[0], which is then turned into text.
    	DataTypes.parseValue(ad.getType(), rspPayload, 7, values, 0);

    	value = values[0].toString();
    }
    else if("boolean".equals(type)) {
    	if(rspPayload[7] == 0) {
    		value = "false";
    	}
    	else {
    		value = "true";
    	}
    }
    else if("string".equals(type)) {
    	StringBuilder sb = new StringBuilder();
    	for(int i = 8; i < rspPayload.length; i ++) {
    		// Each byte becomes one char, e.g. bytes 0x41 0x42 give "AB".
    		sb.append((char)rspPayload[i]);
    	}

    	value = sb.toString();
    }
    else if("byte[]".equals(type)) {
    	// Copies everything after index 7; a payload of exactly 8 bytes gives an empty array and
    	// therefore an empty string.
    	byte[] arr = new byte[rspPayload.length - 8];
    	System.arraycopy(rspPayload, 8, arr, 0, arr.length);
    	value = convertAddress(arr);
    }

    writer.println("VVV: " + value);

  	// Written with the mapped type name, e.g. "long" or "boolean".
  	addProperty(ATTRIBUTE_VALUE, value, type);
	}

	// Maps a ZCL data type id to the type name used in the exported configuration.
	private String typeToString(int type) {
    // Any id not listed returns null, and addValue then skips the attribute's value.
    switch (type) {
    	case 8:
    	case 9:
    	case 10:
    	case 11:
    	case 24:
    	case 25:
    	case 26:
    	case 27:
    	case 32:
    	case 33:
    	case 34:
    	case 40:
    	case 41:
    	case 42:
    	case 43:
    	case 48:
    	case 49:
    	case 232:
    	case 233:
    	case 234:
    		return "int";

    	case 12:
    	case 13:
    	case 14:
    	case 15:
    	case 28:
    	case 29:
    	case 30:
    	case 31:
    	case 35:
    	case 36:
    	case 37:
    	case 38:
    	case 39:
    	case 44:
    	case 45:
    	case 46:
    	case 47:
    	case 226:
    		return "long";

    	case 16:
    		return "boolean";

    	case 56:
    	case 57:
    		return "float";

    	case 58:
    		return "double";

    	case 65:
    	case 66:
    	case 67:
    	case 68:
    		return "string";

    	case 240:
    	case 241:
    		return "byte[]";

    	default:
    		return null;
    }
	}

	/**
	 * Masks each byte with 0xFF so negative bytes format as 0..255 instead of being sign-extended,
	 * and joins the hex entries with ", "; an empty array gives "".
	 */
	String convertAddress(byte[] address) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < address.length; i ++) {
			sb.append(ByteUtils.toHexString(0xFF & address[i], 2, true));

			if(i < address.length - 1) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	/**
	 * Joins values with ", " and then trims the trailing separator, e.g. {1, 2, 3} gives "1, 2,
	 * 3"; an empty array gives "" because the buffer is shorter than 2.
	 */
	String convertIntArray(int[] arr) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < arr.length; i ++) {
			sb.append(arr[i]).append(", ");
		}

		if(sb.length() >= 2) {
			sb.delete(sb.length() - 2, sb.length());
		}

		return sb.toString();
	}

	/**
	 * Writes the opening tag at the current depth, then deepens so that children indent one step
	 * further.
	 */
	private void openConfiguration(String name) throws IOException{
		fileBW.write(indent() + "<" + "config" + " name=\"" + name + "\">\n");
		indent ++;
	}

	/**
	 * Decrements before writing so the closing tag lines up with its opening tag.
	 */
	private void closeConfiguration() throws IOException{
		indent --;

		fileBW.write(indent() + "</config>\n");
	}

	/**
	 * Key, value and type are inserted into the attribute text as given.
	 */
	private void addProperty(String key, String value, String type) throws IOException{
		fileBW.write(indent() + "<property key=\"" + key + "\" value=\"" + value + "\" type=\"" + type + "\"/>\n");
	}

	/**
	 * Builds the prefix from the current depth, e.g. depth 2 gives eight spaces.
	 */
	private String indent() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < indent; i ++) {
			sb.append(INDENT_STEP);
		}

		return sb.toString();
	}

  /**
   * Returns null when no coordinator connection is active, which makes addValue skip the value.
   */
  private TransmitService getService() {
  	CoordinatorConnection cc = ccc.getActiveCoordinatorConnection();
  	if(cc == null) {
  		return null;
  	}

  	return cc.getTransmitService();
  }

  /**
   * Formats each byte as two lowercase hex digits followed by a backslash, e.g. {0x0A, 0xFF} gives
   * "0a\ff\" and the filter "(ieee.address=0a\ff\)". This object is then registered with those
   * topics and that filter, so EventAdmin only delivers matching events to handleEvent.
   */
  private ServiceRegistration open(byte[] ieeeAddress, String[] eventTopics) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < ieeeAddress.length; i ++) {
			String s = Integer.toHexString(0xFF & ieeeAddress[i]);
			sb.append(s.length() < 2 ? "0" + s : s);

			sb.append('\\');
		}

		Dictionary props = new Hashtable(eventTopics.length + 1);
		props.put(EventConstants.EVENT_FILTER, "(ieee.address=" + sb.toString() + ")");
		props.put(EventConstants.EVENT_TOPIC, eventTopics);

		return bc.registerService(EventHandler.class.getName(), this, props);
	}

	/**
	 * The wait time is recomputed on each pass, and the loop condition keeps it positive, because
	 * wait(0) would wait with no limit. E.g. with a 10000 ms timeout and a wakeup at 3000 ms while
	 * the flag is still set, it waits up to 7000 ms more; interrupts are swallowed and the loop
	 * continues.
	 */
	private void waitForEvent(int timeout) {
		long start = System.currentTimeMillis();
		long elapsed = 0;

		synchronized(refreshLock) {
			while(isWaitingRefresh && ((elapsed = System.currentTimeMillis() - start) < timeout)) {
				try {
					refreshLock.wait(timeout - elapsed);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/**
	 * Any delivered event ends the wait: it clears the flag under the lock and wakes every thread
	 * waiting on it.
	 */
	public void handleEvent(Event event) {
		synchronized(refreshLock) {
			isWaitingRefresh = false;
			refreshLock.notifyAll();
		}
	}
}

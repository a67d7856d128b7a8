package com.zalnoren.mbs.impl.services.zigbee.commands.sets;

import com.zalnoren.mbs.impl.services.zigbee.commands.CommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.MessageBuilder;
import com.zalnoren.mbs.impl.services.zigbee.commands.Parser;
import com.zalnoren.mbs.impl.services.zigbee.commands.Util;
import com.zalnoren.mbs.impl.services.zigbee.commands.ZCLDeviceValidator;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeAdmin;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeStatus;
import com.zalnoren.mbs.services.zigbee.zdo.BindingEntry;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.security.SecurityDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Implements commands that are related with a zigbee device.
 * 
 */
public class ZigBeeDeviceCommandSet implements CommandSet {
	
    @Override
	public CommandInfo[] getCommandsInfo() {
		return infos;
	}

	private final CoordinatorConnectionCommandSet ccc;
	private final BundleContext bc;
	private static final String OTA_PARAMETERS = "{upgrade.time:@J" + (2 * 60) +
	        	",delay.time:@J" + 0 +
	        	",maximum.data.size:" + 48 +
	        	",overwrite.manufacturer.id:false" +
	        	",overwrite.image.type:false}";
	
	private static final String CMD_FIRMWARE_UPGRADE_EXAMPLES = "\n Basic OTA Upgrade command\n" +
			"otaUpgrade 2 1 \"file:///firmware.bin\"\n" +
			" OTA Upgrade command with all suported start parameters\n" +
			"otaUpgrade 2 1 \"file:///firmware.bin\" " + OTA_PARAMETERS;
	
	private static final String CMD_FIRMWARE_UPDATE_PARAMETERS_EXAMPLE =
			"\notaUpdateParameters 2 1 " + OTA_PARAMETERS;
	
	private final CommandInfo[] infos = {
			new CommandInfo(new String[] {"nodeDescriptor", "nd"}, 
					"Gets a device's node descriptor and prints all the information it contains.",
					new String[] {"id/IEEE address", "The identifier of the zigbee device from the list of discovered devices or IEEE address of "
							+ "the device you want to perform the command on."}),
			new CommandInfo(new String[] {"powerDescriptor", "pd"}, 
					"Gets a device's power descriptor and prints the information.",
					new String[] {"id/IEEE address", "The identifier of the zigbee device from the list of discovered devices or IEEE address of "
							+ "the device you want to perform the command on."}),
			new CommandInfo(new String[] {"endpoints", "ep"}, 
					"Gets a device's active endpoints and prints them.",
					new String[] {"[-d]", "Prints detailed info for the active endpoints.", "id/IEEE address", "The identifier of the zigbee device from "
							+ "the list of discovered devices or IEEE address of the device you want to perform the command on."}),
			new CommandInfo(new String[] {"simpleDescriptor", "sd"}, 
					"Gets the simple descriptor of the specified device and endpoint and prints it.",
					new String[] {"id/IEEE address", "The identifier of the zigbee device from the list of discovered devices or IEEE address of the "
							+ "device you want to perform the command on.", "ep", "The endpoint whose simple descriptor you wish to view."}),
			new CommandInfo(new String[] {"ping", "pn"}, 
					"Checks the radio connection with the device by sending a command.",
					new String[] {"id/IEEE address", "The identifier of the zigbee device from the list of discovered devices or IEEE address of the device"
							+ " you want to ping."}),
			new CommandInfo(new String[] {"bindingEntries", "be"}, 
					"Prints the binding entries.",
					new String[] {"id/IEEE address", "The identifier of a zigbee device from the list of discovered devices or IEEE address of the "
							+ "device whose binding entries are to be got."}),
			new CommandInfo(new String[] {"bind", "b"}, 
					"Tries to bind two devices using a ZDP binding request.",
					new String[] {"[-g]", "Sets the destination address mode to group addressing. A 16bit group address should be specified instead"
							+ "of destination device id/IEEE address and destination endpoint id must be omitted. If the address"
							+ "mode is default (no \"-g\"), the binding command is unicast and a"
							+ "destination device id/IEEE address is specified. Destination endpoint id must be present.",
							"source device id/IEEE address", "The identifier of the zigbee device from the list of discovered devices or IEEE address of the "
							+ "device to initiate the bind request.", "source endpoint id", "The identifier of the endpoint on the source device you wish "
									+ "to bind.", "cluster id", "The identifier of the cluster on the source device that is to be bound to the destination.",
									"destination device id/IEEE address/group address", "The identifier of the zigbee device from the list of discovered devices or "
											+ "IEEE address of the destination device or group address of the destination group to be bound."
											+ ""
										,"[destination endpoint id]", "The identifier of the destination endpoint on the target device to be bound. " +
										"Used only with IEEE addressing mode."}),
			new CommandInfo(new String[] {"unbind", "unb"}, 
					"Tries to unbind two devices using a ZDP unbind request.",
					new String[] {"[-g]", "Sets the destination address mode to group addressing. A 16bit group address should be specified instead"
							+ "of destination device id/IEEE address and destination endpoint id must be omitted. If the address"
							+ "mode is default (no \"-g\"), the binding command is unicast and a"
							+ "destination device id/IEEE address is specified. Destination endpoint id must be present.",
							"source device id/IEEE address", "The identifier of the zigbee device from the list of discovered devices or IEEE address of the "
							+ "device to initiate the unbind request.", "source endpoint id", "The identifier of the endpoint on the source device you "
							+ "wish to unbind.", 
							"cluster id", 
							"The identifier of the cluster on the source device that is to be unbound from the destination.", 
							"destination device id/IEEE address/group address", "The identifier of the zigbee device from the list of discovered devices "
							+ "or IEEE address of the destination device or group address of the destination group to be unbound.", 
							"[destination endpoint id]", "The identifier of the destination endpoint on the target device to be unbound. " +
							"Used only with IEEE addressing mode."}),
			new CommandInfo(new String[] {"otaUpgrade", "ou"}, 
					"Upgrade device firmware via OTA Upgrade cluster."
							+ CMD_FIRMWARE_UPGRADE_EXAMPLES,
					new String[] {"id/IEEE address", "The identifier or the IEEE address of the device you want to upgrade.",
							"endpoint", "The identifier of the target endpoint.",
							"lcoation", "Location for firmware file. Accept locations compatible with URL class.",
							"parameters", "Firmware upgrade start parameters. They should be written in JSON format, without spaces."}),
			new CommandInfo(new String[] {"otaListener", "ol"}, 
					"Add or remove firmware upgrade listener.",
					new String[] {"[-a]", "Add firmware upgrade listener.", 
							"[-r]", "Remove firmware upgrade listener."}),
			new CommandInfo(new String[] {"otaUpdateParameters", "oup"}, 
					"Update parameters of running firmware upgrade."
							+ CMD_FIRMWARE_UPDATE_PARAMETERS_EXAMPLE,
					new String[] {"id/IEEE address", "The identifier or the IEEE address of the device you want to update firmware upgrade parameters.",
							"[-e]", "Apply provided parameters during Upgrade End command.",
							"parameters", "Firmware upgrade start parameters. They should be written in JSON format, without spaces."}),
			new CommandInfo(new String[] {"otaCancel", "oc"}, 
					"Cancel device firmware upgrade.",
					new String[] {"-a", "Abort on Upgrade End Request.",
							"id/IEEE address", "The identifier or the IEEE address of the device you want to cancel its firmware upgrade."}),
			new CommandInfo(new String[] {"validate","val"}, 
					"Validates the device according to the cluster info in the metadata provider. Optional commands/attributes are expected to "
					+ "either work or return \"unsupported\" status.", 
					new String[] {"id/IEEE address", "The identifier of a zigbee device from the list of discovered devices or IEEE address of the device which will be validated.",
							"[-f]", "Writes the output to a text file. Creates the file if file not found. " +
										"You must specify a filepath (without extension).",
							"[-w]", "Validate attributes write operation.",
							"[-ex]", "Validate command execution.",
							"[-r]", "Validate reporting configuration for NOT eventable attributes.",
							"[-m]", "Validate manufacturer specific extensions.",
							"[-dl]", "Detail Level. Sets the level of details provided for any issues found with this device. \n"
										 + "Level 0: only prints \"FAILED\" instead of \"OK\" for the malfunctioning module. \n"
										 + "Level 1: Prints a short description of the issue. \n"
										 + "Level 2: Level 1 and exception cause/message if an exception occurred.\n"
										 + "Level 3: Level 2 and exception stack trace.\n"
										 + "An integer in the range [0-3] must be provided after this parameter. By default detail level is set to 0.",
							"[-v]", "If this parameter is present then the values returned by the/passed to the "
										+ "commands used for validating the device are printed (this includes payloads "
										+ "for the command validation)."})
	};
	private final ZCLMetaDataService zclMD;

	/**
	 * @param bc_
	 * @param ccc_ 
	 * @param zclMD
	 */
	public ZigBeeDeviceCommandSet(BundleContext bc_, CoordinatorConnectionCommandSet ccc_, ZCLMetaDataService zclMD) {
		bc = bc_;
		ccc = ccc_;
		this.zclMD = zclMD;
	}

    @Override
	public void executeCommand(String command, String[] params, PrintStream writer) {
		// Commands are grouped by their first character, so the command must not be empty. A name
		// that matches its first letter but none of the listed names in that group prints nothing,
		// while an unknown first letter prints "Unknown command".
		switch (command.charAt(0)) {
			case 'n':
				if ("nodeDescriptor".equals(command) || "nd".equals(command)) {
					this.nodeDescriptor(params, writer);
				}
				break;
			case 'p':
				if ("powerDescriptor".equals(command) || "pd".equals(command)) {
					this.powerDescriptor(params, writer);
				}
				if ("ping".equals(command) || "pn".equals(command)) {
					this.ping(params, writer);
				}
				break;
			case 'e':
				if ("endpoints".equals(command) || "ep".equals(command)) {
					this.endpoints(params, writer);
				}
				break;
			case 's':
				if ("simpleDescriptor".equals(command) || "sd".equals(command)) {
					this.simpleDescriptor(params, writer);
				}
				break;
			case 'b':
				if ("bind".equals(command) || "b".equals(command)) {
					this.bindingCommand(params, writer, true);
				}
				if ("bindingEntries".equals(command) || "be".equals(command)) {
					this.bindingEntries(params, writer);
				}
				break;
			case 'u':
				if ("unbind".equals(command) || "unb".equals(command)) {
					this.bindingCommand(params, writer, false);
				}
				break;
			case 'o': // otaUpgrade otaListener otaUpdateParameters otaCancel
				if ("otaUpgrade".equals(command) || "ou".equals(command)) {
					this.otaUpgrade(params, writer);
				}
				if ("otaListener".equals(command) || "ol".equals(command)) {
					this.otaListener(params, writer);
				}
				if ("otaUpdateParameters".equals(command) || "oup".equals(command)) {
					this.otaUpdateParameters(params, writer);
				}
				if ("otaCancel".equals(command) || "oc".equals(command)) {
					this.otaCancel(params, writer);
				}
				break;
			case 'v': // validate
				if ("validate".equals(command) || "val".equals(command)) {
					this.validateDevice(params, writer);
				}
				break;
			default:
				writer.println("Unknown command: " + command);
		}
		
	}
	
	/**
	 * Remove previous unexecuted upgrade end options.
	 */
	public void clean() {
		// Drops every queued abort and parameter update and removes the event listener, so nothing
		// left from earlier commands runs on a later Upgrade End.
		fAbortOnUpgradeEnd.clear();
		fApplyOnUpgradeEnd.clear();
		otaListenerRemove();
	}

    /**
     * Checks the radio connection with the specified device. Requires one parameter.
     * @param params  Array containing only one string containing the id or IEEE address of the specified device.
     * @param writer Printer used to print messages.
     */
	private void ping(String[] params, PrintStream writer) {
		//command should receive one parameter
		if (!Util.checkParameters(params, writer, 1, 1)) {
			return;
		}
		
		//get the specified device
		ZigBeeDevice device = Util.getDevice(writer, params[0], ccc.getActiveCoordinatorConnection());
		// Util.getDevice resolves either a list identifier or an IEEE address on the active
		// coordinator connection and returns null when neither matches or no coordinator is
		// selected.
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		
		//print ping result
		if (device.hasRadioConnection()) {
			writer.println("The device has radio connection.");
		} else {
			writer.println("The device does not have radio connection.");
		}
	}

	/**
	 * Gets a device's power descriptor and prints the information.
	 * @param params
	 * @param writer
	 */
	private void powerDescriptor(String[] params, PrintStream writer) {
		if (!Util.checkParameters(params, writer, 1, 1)) {
			return;
		}
		
		ZigBeeDevice device = Util.getDevice(writer, params[0], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		
		PowerDescriptor pd = device.getPowerDescriptor();
		// Descriptors are only those cached during device initialization; nothing is requested
		// from the device here, so a null value means a refresh is needed.
		if (pd == null) {
			writer.println("Requested descriptor was not read during initialization. Try to refresh the device.");
		} else {
			writer.println(MessageBuilder.buildPowerDescriptorString(pd));
		}
	}

	/**
	 * Gets a device's node descriptor and prints all the information it contains.
	 * @param params
	 * @param writer
	 */
	private void nodeDescriptor(String[] params, PrintStream writer) {
		if (!Util.checkParameters(params, writer, 1, 1)) {
			return;
		}
		
		ZigBeeDevice device = Util.getDevice(writer, params[0], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}

		NodeDescriptor nd = device.getNodeDescriptor();
		if (nd == null) {
			writer.println("Requested descriptor was not read during initialization. Try to refresh the device.");
		} else {
			writer.println(MessageBuilder.buildNodeDescriptorString(nd));
		}
	}

	/**
	 * Gets a device's active endpoints and prints them.
	 * Requires one parameter or two if detailed output is needed.
	 * 
	 * @param params Accepts parameter '-d' for detailed output and one parameter -
	 * a device identifier or IEEE address.
	 * @param writer Printer used to print messages.
	 */
	private void endpoints(String[] params, PrintStream writer) {
		//command requires at least one and maximum two parameters
		if (!Util.checkParameters(params, writer, 1, 2)) {
			return;
		}
		
		boolean detailed = false;
		
		//check detail parameter
		if ("-d".equals(params[0])) {
			// With "-d" exactly two parameters are needed and the device is params[1]. Otherwise
			// only the device may be given.
			detailed = true;
			if (!Util.checkParameters(params, writer, 2, 2)) {
				return;
			}
		} else if (params.length > 1) {
			writer.println("The passed parameter could not be recognized: " + params[0]);
			return;
		}
		
		//get specified device
		ZigBeeDevice device = Util.getDevice(writer, params[detailed? 1 : 0], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		
		//get active endpoint list and check if it was read during device initialization
		int[] activeEP = device.getActiveEndpoints();
		if (activeEP == null) {
			writer.println("The device's list of active endpoints was not read during initialization. Try to refresh the device.");
			return;
		}
		
		//print endpoints in either detailed or compact format
		writer.println(detailed ? MessageBuilder.buildDetailedEndpointsString(device, activeEP, zclMD) : 
			"Active endpoints of the device: " + MessageBuilder.arrayToString(activeEP));
	}
	
	/**
	 * Upgrade device firmware via OTA Upgrade cluster.
	 * 
	 * @param params Accepts three mandatory parameters -
	 * (String) device address, (Integer) endpoint and (String) location of new firmware,
	 * and optional JSON firmware upgrade parameters.
	 * @param writer
	 */
	private void otaUpgrade(String[] params, PrintStream writer) {
		// command require at least three parameters
		if (!Util.checkParameters(params, writer, 3, 4)) {
			return;
		}
		// get specified device
		ZigBeeDevice device = Util.getDevice(writer, params[0], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		int endpoint;
		try {
			endpoint = Parser.parseInt(params[1]);
		} catch (NumberFormatException nfe) {
			writer.println("Failed to parse parameter: " + params[1]);
			return;
		}
		
		Map<String, Object> sParams = null;
		// Start parameters are optional. Without a fourth argument null is passed to start.
		if (4 == params.length) {
			sParams = new HashMap<String, Object>();
			try {
				JSONObject json = new JSONObject(params[3]);
				Iterator i = json.keys();
				while (i.hasNext()) {
					String jkey = (String) i.next();
					Object jval = json.get(jkey);
					// Integer, Long and Boolean JSON values are passed as they are. Any other
					// value, such as a decimal number or a string, is read back as text and
					// converted by Util.convertStringToObject.
					if (!(jval instanceof Integer)
							&& !(jval instanceof Long)
							&& !(jval instanceof Boolean)) {
						jval = Util.convertStringToObject(json.getString(jkey));
					}
					sParams.put(jkey, jval);
				}
			} catch (JSONException e) {
				writer.println("Could not parse OTAU start parameters. " + e.getMessage());
				return;
			}
		}

		// The OTA admin service is looked up on every call rather than cached, so the command
		// always uses whatever service is currently registered.
		ServiceReference sRef = bc.getServiceReference(OTAUpgradeAdmin.class.getName());
		if (null == sRef) {
			writer.println("Missing OTAUpgradeService service!");
			return;
		}

		// Every successful getService is matched by ungetService on each exit path, including when
		// the service was unregistered between the two lookups.
		OTAUpgradeAdmin ota = (OTAUpgradeAdmin) bc.getService(sRef);
		if (null == ota) {
			bc.ungetService(sRef);
			writer.println("OTAUpgradeService service was unregistered!");
			return;
		}

		try {
			// The firmware location must be a string that java.net.URL accepts; a malformed one is
			// reported through the generic exception message below.
			ota.start(device.getIEEEAddress(), endpoint, new URL(params[2]), sParams);
		} catch (Exception e) {
			writer.println("Could not start OTAU. " + e.getMessage());
		}

		bc.ungetService(sRef);
	}
	
	/**
	 * Cancel current firmware upgrade on Upgrade End Request.
	 * 
	 * @param ieeeAddress Device address on which process to be aborted.
	 * @param writer
	 */
	private void doAbortOnUpgradeEnd(byte[] ieeeAddress, PrintStream writer) {
		// Called from the event handler, so the messages go to the console stream that was
		// captured when the listener was added.
		ServiceReference sRef = bc.getServiceReference(OTAUpgradeAdmin.class.getName());
		if (null == sRef) {
			writer.println("Missing OTAUpgradeService service!");
			return;
		}

		OTAUpgradeAdmin ota = (OTAUpgradeAdmin) bc.getService(sRef);
		if (null == ota) {
			bc.ungetService(sRef);
			writer.println("OTAUpgradeService service was unregistered!");
			return;
		}

		try {
			ota.cancel(ieeeAddress);
		} catch (Exception e) {
			writer.println("Could not cancel OTAU on Upgrade End Request. " + e.getMessage());
		}

		bc.ungetService(sRef);
	}
	
	/**
	 * Update firmware running parameters on Upgrade End Request.
	 * 
	 * @param ieeeAddress Device address on which process to be updated.
	 * @param params map of firmware upgrade updatable parameters.
	 * @param writer
	 */
	private void doApplyOnUpgradeEnd(byte[] ieeeAddress, Map<String, ?> params, PrintStream writer) {
		// Uses the parameter map exactly as it was stored by otaUpdateParameters with "-e".
		ServiceReference sRef = bc.getServiceReference(OTAUpgradeAdmin.class.getName());
		if (null == sRef) {
			writer.println("Missing OTAUpgradeService service!");
			return;
		}

		OTAUpgradeAdmin ota = (OTAUpgradeAdmin) bc.getService(sRef);
		if (null == ota) {
			bc.ungetService(sRef);
			writer.println("OTAUpgradeService service was unregistered!");
			return;
		}

		try {
			ota.updateParamters(ieeeAddress, params);
		} catch (Exception e) {
			writer.println("Could not update OTAU parameters. " + e.getMessage());
		}

		bc.ungetService(sRef);
	}
	
	/**
	 * Actions pending until the next Upgrade End Request, keyed by device IEEE address.
	 */
	private final List<String> fAbortOnUpgradeEnd = new ArrayList<String>();
	private final Map<String, Map<String, ?>> fApplyOnUpgradeEnd = new HashMap<String, Map<String,?>>();
	private ServiceRegistration sRegOTA;
	
	/**
	 * Download progress arrives as a value from 0 to 100, is divided by 100 first and the percent
	 * pattern multiplies it back, so a progress of 42 prints as "042.00%". The zero-padded pattern
	 * keeps every progress line the same width for the carriage-return overwrite in the listener.
	 */
	private static final DecimalFormat DF = new DecimalFormat("000.00%");
	/**
	 * Add or remove firmware upgrade listener.
	 * 
	 * @param params accepts single option parameter.
	 * <ul>
	 * <li>
	 * '-a' parameter for adding event listener which prints firmware upgrade state during process
	 * </li>
	 * <li>
	 * '-r' parameter for removing already added event listener
	 * </li>
	 * </ul>
	 * Default action is add event listener which prints upgrade state and progress.
	 * @param writer
	 */
	private void otaListener(String[] params, PrintStream writer) {
		// command requires none or one argument
		if (!Util.checkParameters(params, writer, 0, 1)) {
			return;
		}
		// do action from parameters
		if (0 == params.length || "-a".equals(params[0])) {
			otaListenerAdd(writer);
		} else if ("-r".equals(params[0])) {
			otaListenerRemove();
		} else {
			writer.println("Unknown parameter: " + params[0]);
		}
	}

	private void otaListenerAdd(final PrintStream writer) {
		// A non-null registration means a listener is already active. Repeated "-a" calls are
		// therefore ignored and never register a second handler that would print every event
		// twice.
		if (null != sRegOTA) {
			// OTAU events listener is already activated
			return;
		}
		// OTAU state and progress change events listener
		Dictionary properties = new Hashtable(2,1.0f);
		// state changed and upgrade end events only
		properties.put(EventConstants.EVENT_TOPIC, new String[] {
				"com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/STATUS_CHANGED",
				"com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/UPGRADE_END"
		});
		sRegOTA = bc.registerService(EventHandler.class.getName(), SecurityDelegate
				.wrap(EventHandler.class, new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				// Both subscribed topics are expected to carry the device address as a byte array
				// under this key. Either branch turns it into a hex string before printing or
				// looking up pending actions.
				byte[] ieeeAddress = (byte[]) event.getProperty("ieee.address");
				if("com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/STATUS_CHANGED".equals(event.getTopic())) {
					String ieee = ByteUtils.bytesToHexStringAsIs(ieeeAddress);
					OTAUpgradeStatus.State state = (OTAUpgradeStatus.State) event.getProperty("state");

					switch (state) {
					case DOWNLOADING:
						Number percent = (Number) event.getProperty("download.progress");
						// The line starts with a carriage return and uses print, not println, so
						// each progress update overwrites the previous one on the same console
						// line.
						writer.print("\r  [OTAUpgrade: " + ieee + "] Downlaod progress: " +
						        DF.format(percent.doubleValue()/100));
						break;

					case WAITING_TO_UPGRAGE:
						// The leading newline ends the progress line, which was printed without a
						// line break, so this state message does not overwrite it.
						writer.println("\n  [OTAUpgrade: " + ieee + "] State changed to " + state.name());
						break;
						
					default:
						writer.println("  [OTAUpgrade: " + ieee + "] State changed to " + state.name());
						break;
					}
				} else if("com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/UPGRADE_END".equals(event.getTopic())) {
				    String ieee = ByteUtils.bytesToHexStringAsIs(ieeeAddress);
				    // Pending actions are keyed by the hex string of the IEEE address, the same
				    // form that otaCancel and otaUpdateParameters store. Removing the key means
				    // each stored request fires on one Upgrade End only. A pending abort is
				    // handled before any pending parameter update for the same device.
				    if(fAbortOnUpgradeEnd.remove(ieee)) {
				        doAbortOnUpgradeEnd(ieeeAddress, writer);
				    }
				    // The map entry is removed before it is applied, so a stored parameter set is
				    // used at most once even if applying it fails.
				    Map<String, ?> params = fApplyOnUpgradeEnd.remove(ieee); 
				    if(null != params) {
				        doApplyOnUpgradeEnd(ieeeAddress, params, writer);
				    }
				}
			}
		}, null, bc), properties);
	}

	private void otaListenerRemove() {
		// The registration is cleared after unregistering, so a later add can register a new
		// handler and repeated removes do nothing.
		if (null != sRegOTA) {
			// already registered
			sRegOTA.unregister();
			sRegOTA = null;
		}
	}
	
	/**
	 * Cancel current on-flight firmware upgrade.
	 * 
	 * @param params Accepts one mandatory parameter -
	 * (String) device address and optional parameter:
	 * <br>
	 * '-a' for canceling upgrade on next Upgrade End Request
	 * @param writer
	 */
	private void otaCancel(String[] params, PrintStream writer) {
		// command require at least one parameter
		if (!Util.checkParameters(params, writer, 1, 2)) {
			return;
		}
		
		int offset = 0;
		// An optional "-a" comes first and moves the device argument to index 1. With two
		// parameters where the first is not "-a", the second one is ignored.
		boolean abortOnUpgradeEnd = "-a".equals(params[offset]);
		if (abortOnUpgradeEnd) {
			++offset;
		}
		ZigBeeDevice device = Util.getDevice(writer, params[offset], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		
		// abort on next Upgrade End Request
		if(abortOnUpgradeEnd) {
		    // In this case nothing is cancelled now. The device is queued by its hex IEEE address
		    // and cancelled only when the listener sees its next Upgrade End. Queuing the same
		    // device twice adds two list entries, and each Upgrade End removes only one of them.
		    fAbortOnUpgradeEnd.add(ByteUtils.bytesToHexStringAsIs(device.getIEEEAddress()));
		    return;
		}

		ServiceReference sRef = bc.getServiceReference(OTAUpgradeAdmin.class.getName());
		if (null == sRef) {
			writer.println("Missing OTAUpgradeService service!");
			return;
		}

		OTAUpgradeAdmin ota = (OTAUpgradeAdmin) bc.getService(sRef);
		if (null == ota) {
			bc.ungetService(sRef);
			writer.println("OTAUpgradeService service was unregistered!");
			return;
		}

		try {
			ota.cancel(device.getIEEEAddress());
		} catch (Exception e) {
			writer.println("Could not cancel OTAU. " + e.getMessage());
		}

		bc.ungetService(sRef);
	}

	/**
	 * Update firmware upgrade parameters for current ongoing process 
	 * @param params accepts following parameters:
	 * <ul>
	 * <li>
	 * String device address on which firmware upgrade is running. Required parameter!
	 * </li>
	 * <li>
	 * '-e' optional parameter for updating parameters on Upgrade End Request
	 * </li>
	 * <li>
	 * String JSON parameters
	 * </li>
	 * </ul>
	 * @param writer where messages will be printed
	 */
	private void otaUpdateParameters(String[] params, PrintStream writer) {
		// command require at least two parameters
		if (!Util.checkParameters(params, writer, 2, 3)) {
			return;
		}

		// The device is always params[0]. With three parameters params[1] must be "-e" and the
		// JSON is params[2]; with two, the JSON is params[1]. The pre-increment below selects the
		// right index in both cases.
		int offset = 0;

		// get Device by first parameter
		ZigBeeDevice device = Util.getDevice(writer, params[offset], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		// check for console only parameters
		boolean applyOnUpgradeEnd = false;
		if (3 == params.length) {
			++offset;
			if ("-e".equals(params[offset])) {
				applyOnUpgradeEnd = true;
			} else {
				writer.println("Unknown parameter: " + params[offset]);
				return;
			}
		}

		Map<String, Object> sParams = new HashMap<String, Object>();
		try {
			JSONObject json = new JSONObject(params[++offset]);
			Iterator i = json.keys();
			while (i.hasNext()) {
				String jkey = (String) i.next();
				Object jval = json.get(jkey);
				if (!(jval instanceof Integer)
						&& !(jval instanceof Long)
						&& !(jval instanceof Boolean)) {
					jval = Util.convertStringToObject(json.getString(jkey));
				}
				sParams.put(jkey, jval);
			}
		} catch (JSONException e) {
			writer.println("Could not parse OTAU parameters. " + e.getMessage());
			return;
		}
        
		// update parameters on next upgrade end
		if(applyOnUpgradeEnd) {
			// A later "-e" call for the same device replaces the earlier stored map rather than
			// merging with it.
			fApplyOnUpgradeEnd.put(ByteUtils.bytesToHexStringAsIs(device.getIEEEAddress()), sParams);
			return;
		}
		
		ServiceReference sRef = bc.getServiceReference(OTAUpgradeAdmin.class.getName());
		if (null == sRef) {
			writer.println("Missing OTAUpgradeService service!");
			return;
		}

		OTAUpgradeAdmin ota = (OTAUpgradeAdmin) bc.getService(sRef);
		if (null == ota) {
			bc.ungetService(sRef);
			writer.println("OTAUpgradeService service was unregistered!");
			return;
		}

		try {
			ota.updateParamters(device.getIEEEAddress(), sParams);
		} catch (Exception e) {
			writer.println("Could not update OTAU parameters. " + e.getMessage());
		}

		bc.ungetService(sRef);
	}
	
	/**
	 * Gets the simple descriptor of the specified device and it's specified endpoint and prints it. 
	 * @param params
	 * @param writer
	 */
	private void simpleDescriptor(String[] params, PrintStream writer) {
		//command requires two mandatory parameters
		if (!(Util.checkParameters(params, writer, 2, 2))) {
			return;
		}
		
		//get the device specified by it's id or IEEE address
		ZigBeeDevice device = Util.getDevice(writer, params[0], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		
		//get the endpoint id from the second parameter
		int endpointID;
		try {
			endpointID = Parser.parseInt(params[1]);
		} catch (NumberFormatException nfe) {
			writer.println("Failed to parse parameter: " + params[1]);
			return;
		}
		
		//get the list of active endpoints from the device
		int[] endpointIDs = device.getActiveEndpoints();
	    // The endpoint must appear in the active endpoint list before its simple descriptor is
	    // requested; a missing list means the device was not fully read.
	    if (endpointIDs == null) {
			writer.println("The device's list of active endpoints was not read during initialization. Try to refresh the device.");
			return;
	    }
	    
	    //check if the given endpoint ID is active on the given device
		boolean endpointFound = false;
		for (int i = 0; i < endpointIDs.length; i++) {
			if (endpointIDs[i] == endpointID) {
				endpointFound = true;
				break;
			}
		}
		
		if (!endpointFound) {
			writer.println("There is no active endpoint with the specified id on the specified device.");
			return;
		}
		
	    //get the simple descriptor
	    SimpleDescriptor simpleDescriptor = device.getSimpleDescriptor(endpointID);
	    if (simpleDescriptor == null) {
			writer.println("Requested descriptor was not read during initialization. Try to refresh the device.");
	    } else {
			writer.println(MessageBuilder.buildSimpleDescriptorString(simpleDescriptor, zclMD));
	    }
	}
	
	/**
	 * Tries to bind two devices using a ZDP binding request.
	 * 
	 * @param params
	 * @param writer
	 * @param bind if true, bind, else unbind.
	 */
	private void bindingCommand(String[] params, PrintStream writer, boolean bind) {
		//command requires five parameters
		if (!Util.checkParameters(params, writer, 5, 5)) {
			return;
		}
		
		int offset = 0;
		
		//get addressing mode: 1 - group address, 0 - IEEE address
		int mode;
		// The mode value is passed straight to addBindingEntry/removeBindingEntry: 1 selects group
		// addressing and 0 selects device (IEEE) addressing.
		if ("-g".equals(params[offset])) {
			mode = 1;
			offset++;
		} else {
			mode = 0;
		}
		
		//get the source device specified by it's id or IEEE address
		ZigBeeDevice device = Util.getDevice(writer, params[offset++], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			// By now offset has already moved past the source parameter, so offset - 1 names the
			// value that failed. The same pattern is used in the parse error messages below.
			writer.println("Source device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid. Device id/IEEEAddress: " + params[offset - 1]);
			return;
		}
		
		//get the source endpoint from the parameter
		int srcEP;
		try {
			srcEP = Parser.parseInt(params[offset++]);
		} catch (NumberFormatException nfe) {
			writer.println("Failed to parse parameter: " + params[offset - 1]);
			return;
		}
		
		//get the source cluster from the parameter
		int srcCluster;
		try {
			srcCluster = Parser.parseInt(params[offset++]);
		} catch (NumberFormatException nfe) {
			writer.println("Failed to parse parameter: " + params[offset - 1]);
			return;
		}

		//get the destination address
		byte[] destIEEE = null;
		
		switch (mode) {
			case 0:
				//get destination device
				ZigBeeDevice zbd2 = Util.getDevice(writer, params[offset++], ccc.getActiveCoordinatorConnection());
				if (zbd2 == null) {
					writer.println("Destination device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
					return;
				}
				//get destination device IEEE address
				destIEEE = zbd2.getIEEEAddress();
				
				break;
			case 1:
				//get destination group address as int
				//if it contains a comma, parse address as string
				try {
					// A group address containing a comma is parsed by Parser.parseAddress into
					// exactly 2 bytes. Otherwise it is read as a decimal integer and split high
					// byte first, for example 4660 gives 0x12, 0x34. Only the low 16 bits of
					// larger numbers are kept.
					if (params[offset].indexOf(',') != -1) {
						destIEEE = Parser.parseAddress(params[offset++], 2);
					} else {
						//else parse address as int
						destIEEE = new byte[] {
								(byte)((Integer.parseInt(params[offset]) >> 8) & 0xFF),
								(byte)((Integer.parseInt(params[offset])) & 0xFF)
							};
						offset++;
					}
				} catch (NumberFormatException nfe) {
					writer.println("Failed to parse parameter: " + params[offset]);
					return;
				}
				break;
		}
		
		//if the destination address is IEEE, get the destination endpoint
		int destEP = -1;
		if (mode == 0) {
			try {
				destEP = Parser.parseInt(params[offset++]);
			} catch (NumberFormatException nfe) {
				writer.println("Failed to parse parameter: " + params[offset - 1]);
				return;
			}
		}
		
		//try to bind or unbind the devices
		try {
			// The same parsed arguments serve both operations; only this flag chooses between
			// adding and removing the entry.
			if (bind) {
				device.addBindingEntry(srcEP, mode, destIEEE, destEP, srcCluster);
			} else {
				device.removeBindingEntry(srcEP, mode, destIEEE, destEP, srcCluster);
			}
		} catch (ZigBeeException e) {
			writer.println("Exception occured while executing the command: " + e.getMessage());
			return;
		}
		
		writer.println(bind ? "Devices bound successfully." : "Devices unbound successfully.");
	}
	
	/**
	 * Gets the binding entries of the specified device. Prints an error if more than one
	 * parameter is used.
	 * @param params
	 * @param writer
	 */
    private void bindingEntries(String[] params, PrintStream writer) {
		//command requires one parameter
		if (!Util.checkParameters(params, writer, 1, 1)) {
			return;
		}
		
		//get the device specified by it's id or IEEE address
		ZigBeeDevice device = Util.getDevice(writer, params[0], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		
		//get the binding entries from the device
		BindingEntry[] entries = null;
		try {
			entries = device.getBindingEntries();
		} catch (ZigBeeException e) {
			writer.println("Exception occured while executing the command: " + e.getMessage());
			return;
		}
		// A null result is reported separately from an exception, which aborts with the exception
		// message.
		if (entries == null) {
			writer.println("The device returned no binding entries.");
			return;
		}
		
		writer.println(MessageBuilder.buildBindingEntriesString(entries));
	}
    
    /**
     * Validates the given device according to the device's cluster metadata.
     * 
     * @param params
     * @param consoleWriter
     */
    private void validateDevice(String[] params, PrintStream consoleWriter) {
    	// command requires at least one and maximum eight parameters
  		if (!Util.checkParameters(params, consoleWriter, 1, 8)) {
  			return;
  		}
  		// detail level init
  		int detailLevel = 1;
  		
  		// check for optional parameters
  		String filePath = null;
  		boolean printValues = false;
  		boolean sendReporting = false;
  		boolean validateAttribitesWrite = false;
  		boolean executeCommands = false;
  		boolean validateManufacturerExt = false;
  		// params[0] is always the device, so options are scanned from index 1. "-f" and "-dl"
  		// consume the following value as well; a repeated option simply overwrites the earlier
  		// value.
  		int currentParam = 1;
  		while(currentParam <= params.length-1){
			if ("-f".equals(params[currentParam])){
				if(params.length >= currentParam+2){
					filePath = params[currentParam+1];
					currentParam += 2;
				}else{
					consoleWriter.println("Wrong number of arguments provided!");
		  			return;
				}
			}else if ("-dl".equals(params[currentParam])){
				if(params.length >= currentParam+2){
					try {
						// Integer.decode also accepts hex or octal forms such as "0x2". The range
						// is not checked here.
						detailLevel = Integer.decode(params[currentParam+1]);
					} catch (NumberFormatException e) {
						consoleWriter.println("The passed parameter could not be recognized: " + params[currentParam+1]);
						return;
					}
					currentParam += 2;
				}else{
					consoleWriter.println("Wrong number of arguments provided!");
		  			return;
				}
			}else if ("-v".equals(params[currentParam])){
				printValues = true;
				currentParam += 1;
			}else if ("-w".equals(params[currentParam])){
				validateAttribitesWrite = true;
				currentParam += 1;
			}else if ("-ex".equals(params[currentParam])){
				executeCommands = true;
				currentParam += 1;
			}else if ("-r".equals(params[currentParam])){
				sendReporting = true;
				currentParam += 1;
			}else if ("-m".equals(params[currentParam])){
				validateManufacturerExt = true;
				currentParam += 1;
			}else{
				consoleWriter.println("The passed parameter could not be recognized: " + params[currentParam]);
	  			return;
			}
		}

		// get specified device
		ZigBeeDevice device = Util.getDevice(consoleWriter, params[0], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			consoleWriter.println("Specified device not found. Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}
		
		// if there is a file specified create a file writer 
		PrintStream fileWriter = null;
		if(filePath != null){
			// ".txt" is always appended to the given path.
			File file = new File(filePath + ".txt");
			
			// if not in the same directory create the directory
			int index = filePath.lastIndexOf('\\');
			if(index != -1){
				File dir = new File(filePath.substring(0, index));
				if(!dir.isDirectory() && !dir.mkdir()) {
					consoleWriter.println("Failed to create file path: " + dir.getAbsoluteFile());
					return;
				}
			}
			
			try {
				// create file
				if(!file.createNewFile()) {
					consoleWriter.println("Failed to create file: " + file.getAbsoluteFile() );
					return;
				}
				// create fileWriter
				fileWriter = new PrintStream(new FileOutputStream(file));
			} catch (FileNotFoundException e) {
				consoleWriter.println("FileNotFoundException occured when trying to create file!");
			} catch (IOException e) {
				consoleWriter.println("IOException occured when trying to open file writer!" );
			}
		}
		// do the validation
		try{
			// The three-space string is passed to the validator as an indent; the empty string
			// passed to validateDevice starts at the top level.
			ZCLDeviceValidator deviceValidator = new ZCLDeviceValidator(ccc, zclMD, consoleWriter, fileWriter,
					detailLevel, printValues, sendReporting, validateAttribitesWrite,
					executeCommands, validateManufacturerExt, "   ");
			deviceValidator.validateDevice(device, "");
		}finally{
			if(fileWriter != null){
				fileWriter.close();
			}
		}
    }
}

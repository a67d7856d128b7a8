/*
 * Runs three console commands against the transmit service of the coordinator connection that ccc
 * reports as active. sendCommand builds a ZCL frame for one endpoint of a known device and blocks
 * for the reply; sendInterPan sends an inter-PAN frame to an IEEE address and lets a callback
 * print the reply; transmitModes prints the supported modes bit by bit. Both send commands look up
 * the command in the ZCL metadata as one the cluster's server side receives, and take an optional
 * JSON payload as fifth parameter.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands.sets;

import com.zalnoren.mbs.impl.services.zigbee.commands.CommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.Messages;
import com.zalnoren.mbs.impl.services.zigbee.commands.Parser;
import com.zalnoren.mbs.impl.services.zigbee.commands.TransmitServiceCommandCallback;
import com.zalnoren.mbs.impl.services.zigbee.commands.Util;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpan;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpanImpl;
import com.zalnoren.mbs.services.zigbee.datatype.ValidationException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

/**
 * Commands that send ZCL cluster commands through the transmit service of the selected
 * coordinator connection: to a device endpoint, as an inter-PAN message, and the listing of the
 * transmit modes the connection supports.
 */
public class TransmitServiceCommandSet implements CommandSet {

	/**
	 * The same value is passed to the blocking send in sendCommand and to the callback send in
	 * sendInterPan.
	 */
	private static final long DEFAULT_TIMEOUT = 10000;

	/**
	 * Used as the PAN field of each inter-PAN request built by sendInterPan.
	 */
	private static final byte[] BROADCAST_PAN = new byte[] {(byte) 0xFF, (byte) 0xFF};

	/**
	 * Asked for its active connection on each command, so a change of selection applies from the
	 * next command on.
	 */
	private final CoordinatorConnectionCommandSet ccc;

	private final ZCLMetaDataService zclMD;

	/**
	 * Each parameter array alternates a parameter name with its help text.
	 */
	private final CommandInfo[] infos = new CommandInfo[] {
		new CommandInfo(new String[] {"sendCommand", "scmd"},
			"Sends a cluster command to a device endpoint and prints the response.",
			new String[] {
				"id/IEEEAddress", "The device index or its IEEE address.",
				"endpoint", "The destination endpoint.",
				"clusterId", "The cluster identifier.",
				"commandId", "The identifier of the command the cluster receives.",
				"payload", "Optional JSON array with the command parameters, e.g. [1,\"@[B0102\"]."}),
		new CommandInfo(new String[] {"sendInterPan", "sip"},
			"Sends a cluster command as an inter-PAN message to a device IEEE address.",
			new String[] {
				"IEEEAddress", "The IEEE address of the device (8 bytes separated with commas).",
				"profileId", "The profile identifier.",
				"clusterId", "The cluster identifier.",
				"commandId", "The identifier of the command the cluster receives.",
				"payload", "Optional JSON array with the command parameters."}),
		new CommandInfo(new String[] {"transmitModes", "tm"},
			"Prints the transmit modes supported by the selected coordinator connection.",
			new String[0])
	};

	/**
	 * The bundle context is not kept.
	 */
	public TransmitServiceCommandSet(BundleContext bc, CoordinatorConnectionCommandSet ccc, ZCLMetaDataService zclMD) {
		this.ccc = ccc;
		this.zclMD = zclMD;
	}

	public CommandInfo[] getCommandsInfo() {
		return infos;
	}

	/**
	 * A name matching none of the three commands does nothing and prints nothing.
	 */
	public void executeCommand(String command, String[] params, PrintStream writer) {
		if ("sendCommand".equals(command) || "scmd".equals(command)) {
			sendCommand(params, writer);
		} else if ("sendInterPan".equals(command) || "sip".equals(command)) {
			sendInterPan(params, writer);
		} else if ("transmitModes".equals(command) || "tm".equals(command)) {
			transmitModes(params, writer);
		}
	}

	private void sendCommand(String[] params, PrintStream writer) {
		// The bounds 4 and 5 match the four required parameters plus the optional payload that
		// payload() reads from index 4.
		if (!Util.checkParameters(params, writer, 4, 5)) {
			return;
		}
		TransmitService ts = transmitService(writer);
		if (ts == null) {
			return;
		}
		// The first parameter is resolved as a device index or an IEEE address on the active
		// connection.
		ZigBeeDevice device = Util.getDevice(writer, params[0], ccc.getActiveCoordinatorConnection());
		if (device == null) {
			writer.println(params[0] + Messages.MESSAGE_DEVICE_NOT_FOUND);
			return;
		}
		// A negative parse result is taken as no endpoint and skips the descriptor lookup, so both
		// cases print the same message.
		int endpoint = Parser.parseIntSave(params[1]);
		SimpleDescriptor sd = endpoint < 0 ? null : device.getSimpleDescriptor(endpoint);
		if (sd == null) {
			writer.println(Messages.MESSAGE_INCORRECT_ENDPOINT);
			return;
		}
		int clusterId = Parser.parseIntSave(params[2]);
		int commandId = Parser.parseIntSave(params[3]);
		// receivedCommand also rejects negative cluster or command ids, so unparsable numbers end
		// here with a message.
		CommandDescription cmd = receivedCommand(clusterId, commandId, writer);
		if (cmd == null) {
			return;
		}
		// The device's own octet and char string encodings are used for the frame; a device
		// without an internal descriptor gets null for both.
		InternalDescriptor iDescriptor = device.getInternalDescriptor();
		try {
			Frame frame = Util.constructFrame(zclMD, -1, new FrameControlImpl(true, false, false, false).getFrameControlByte(),
				cmd, payload(params), 0, iDescriptor == null ? null : iDescriptor.getOctetStringEncoding(),
				iDescriptor == null ? null : iDescriptor.getCharStringEncoding());
			ZigBeeMessage request = new ZigBeeMessageImpl(device.getIEEEAddress(), device.getNetworkAddress(), endpoint,
				sd.getApplicationProfileId(), clusterId, frame, Constants.TRANSMISSION_MODE_UNICAST);
			// Printed before the blocking call, so the user sees it while the console waits for
			// the response.
			writer.println(Messages.MESSAGE_MESSAGE_SENT);
			// Blocks until a response arrives or DEFAULT_TIMEOUT passes; null means no response
			// came in time.
			ZigBeeMessage response = ts.sendZigBeeMessageBlocking(request, DEFAULT_TIMEOUT);
			if (response == null) {
				writer.println(Messages.MESSAGE_NO_RESPONSE_FROM_DEVICE);
			} else {
				// The reply is printed through the same callback class that sendInterPan
				// registers, so both commands show replies the same way.
				new TransmitServiceCommandCallback(writer, zclMD).received(response);
			}
		} catch (ValidationException | ZigBeeException e) {
			writer.println(Messages.MESSAGE_EXCEPTION + e.getMessage());
		}
	}

	private void sendInterPan(String[] params, PrintStream writer) {
		if (!Util.checkParameters(params, writer, 4, 5)) {
			return;
		}
		TransmitService ts = transmitService(writer);
		if (ts == null) {
			return;
		}
		// Null from the parse means the text is not a usable 8-byte address; nothing is sent.
		byte[] ieee = Parser.parseAddressSave(params[0], 8);
		if (ieee == null) {
			writer.println(Messages.MESSAGE_FAILED_PARAMETER + params[0]);
			return;
		}
		int profileId = Parser.parseIntSave(params[1]);
		int clusterId = Parser.parseIntSave(params[2]);
		int commandId = Parser.parseIntSave(params[3]);
		CommandDescription cmd = receivedCommand(clusterId, commandId, writer);
		if (cmd == null) {
			return;
		}
		try {
			// No device is known for an inter-PAN target, so null is given for both string
			// encodings.
			Frame frame = Util.constructFrameInterPan(zclMD, -1,
				new FrameControlImpl(true, false, false, true).getFrameControlByte(), cmd, payload(params), 0, null, null);
			// The target is addressed by its IEEE address alone, with BROADCAST_PAN as PAN field.
			ZigBeeMessage request = new ZigBeeMessageInterpanImpl(ZigBeeMessageInterpan.ADDRESS_MODE_IEEE, ieee, null,
				BROADCAST_PAN, profileId, clusterId, frame, Constants.TRANSMISSION_MODE_UNICAST);
			// Does not wait: the callback prints the reply when it comes, and the sent message is
			// printed right after the hand-over.
			ts.sendZigBeeMessage(request, new TransmitServiceCommandCallback(writer, zclMD), DEFAULT_TIMEOUT);
			writer.println(Messages.MESSAGE_MESSAGE_SENT);
		} catch (ValidationException | ZigBeeException e) {
			writer.println(Messages.MESSAGE_EXCEPTION + e.getMessage());
		}
	}

	private void transmitModes(String[] params, PrintStream writer) {
		if (!Util.checkParameters(params, writer, 0, 0)) {
			return;
		}
		TransmitService ts = transmitService(writer);
		if (ts == null) {
			return;
		}
		// Each mode is its own bit, e.g. a value with only the unicast bit set prints the unicast
		// line and the no-multicast line.
		int modes = ts.getSupportedTransmitModes();
		if ((modes & Constants.TRANSMISSION_MODE_UNICAST) != 0) {
			writer.println(Messages.MESSAGE_SUPPORTS_UNICAST);
		}
		// Only multicast has an else branch; a missing unicast or broadcast bit prints nothing.
		if ((modes & Constants.TRANSMISSION_MODE_MULTICAST) != 0) {
			writer.println(Messages.MESSAGE_SUPPORTS_MULTICAST);
		} else {
			writer.println(Messages.MESSAGE_NO_MULTICAST_FUNCTIONALITY);
		}
		if ((modes & Constants.TRANSMISSION_MODE_BROADCAST) != 0) {
			writer.println(Messages.MESSAGE_SUPPORTS_BROADCAST);
		}
	}

	/** The transmit service of the selected coordinator connection, or null with a message. */
	private TransmitService transmitService(PrintStream writer) {
		// No active connection and a connection without a transmit service give the same message.
		CoordinatorConnection cc = ccc.getActiveCoordinatorConnection();
		TransmitService ts = cc == null ? null : cc.getTransmitService();
		if (ts == null) {
			writer.println(Messages.MESSAGE_NO_SELECTED_COORDINATOR);
		}
		return ts;
	}

	/** The description of a command the cluster's server side receives, or null with a message. */
	private CommandDescription receivedCommand(int clusterId, int commandId, PrintStream writer) {
		// Negative ids are rejected before any metadata lookup.
		if (clusterId < 0 || commandId < 0) {
			writer.println(Messages.MESSAGE_INCORRECT_PARAMETERS);
			return null;
		}
		// Only the general cluster descriptions are searched.
		ClusterDescription cld = zclMD.getGeneralClusterDescription(clusterId);
		if (cld == null) {
			writer.println(Messages.MESSAGE_NO_CLUSTER_DESCRIPTION);
			return null;
		}
		// The command must be one that the cluster's server section lists as received; null prints
		// a message and is returned as is.
		CommandDescription cmd = cld.getServerSectionDescription().getReceivedCommandDescription(commandId);
		if (cmd == null) {
			writer.println(Messages.MESSAGE_NO_COMMAND_DESCRIPTION);
		}
		return cmd;
	}

	/** The JSON payload of the command, an empty array when none was given. */
	private static String[] payload(String[] params) {
		// The whole JSON text is wrapped as one element; "[]" stands for a command without
		// parameters.
		return new String[] {params.length > 4 ? params[4] : "[]"};
	}
}

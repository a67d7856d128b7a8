/*
 * Provides a shell command for the MultiChannel command class of one Z-Wave node, reached through
 * one shared instance. execute parses params[1] as a hexadecimal node id, resolves the device and
 * its MultiChannel class on channel 0, and only then dispatches on params[0] with an exact
 * argument count per subcommand. The encap, capep and findep handlers parse their own hexadecimal
 * arguments again from the same array and print results or errors to the stream. getep is answered
 * inline, and anything else prints the usage text.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Controls end points in a device that supports MultiChannel command class by
 * encapsulating application level commands, gets number of end points in a
 * device and capabilities of a specific end point.
 */
@LogSource
public class CommandExMULTICHANNEL implements CommandEx {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExMULTICHANNEL.class);
	
	/**
	 * The encapsulate command.
	 */
	private static final String CMD_ENCAP = "encap";
	
	/**
	 * The end points get command.
	 */
	private static final String CMD_GET_EP = "getep";
	
	/**
	 * The end point capability command.
	 */
	private static final String CMD_CAP_EP = "capep";
	
	/**
	 * The find end points command.
	 */
	private static final String CMD_FIND_EP = "findep";
	
	/**
	 * Minimal span of the encapsulate request that should be passed by the user.
	 */
	private static final int MIN_ENCAP_PARAMS_COUNT = 6;
	
	/**
	 * The singleton instance of the MultiChannel command.
	 */
	private static CommandEx in = new CommandExMULTICHANNEL();
	
	/**
	 * Gets the singleton instance of the MultiChannel command.
	 * 
	 * @return the multi channel command instance.
	 */
	public static CommandEx getInstance () {
		return in;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#execute(com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands, java.lang.String[], java.io.PrintStream)
	 */
	public void execute (ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		try {
			// Both the subcommand and the node id must be present before params[0] and params[1]
			// are read below.
			if(params.length < 2) {
				printUsage(pStream);
				return;
			}
			
			int nodeid = 0;
			try {
				// Parsed here as hexadecimal to look up the device, matching the subcommand
				// handlers that reparse params[1] as hexadecimal.
				nodeid = Integer.parseInt(params[1], 16);
			} catch (NumberFormatException e) {
				pStream.println("Node id is not a number");
				printUsage(pStream);
				return;
			}
			
			// The device and its command class are resolved before the subcommand is checked, so
			// even a misspelled subcommand first needs a known node with MultiChannel support.
			ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
			if(null == dev) {
				pStream.println("No device with id: " + nodeid);
				printUsage(pStream);
				return;
			}
			
			// The command class is asked for with channel 0; the cast assumes the
			// returned class is a CCMultiChannel.
			CCMultiChannel ccMC = (CCMultiChannel) self.getZWaveCommandClass(dev, CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, 0);
			if(null == ccMC) {
				pStream.println("Device with id: " + nodeid + " does not support MultiChannel command class.");
				printUsage(pStream);
				return;
			}
			
			// Each branch needs both the name and its argument count: getep takes only the node
			// id, capep one end point, findep two device classes, and encap at least six entries.
			// For example "capep 5", with two entries, falls through to the usage text.
			if (params[0].equals(CMD_ENCAP) && params.length >= MIN_ENCAP_PARAMS_COUNT) {
				execEncap(params, pStream, ccMC);
			} else if(params[0].equals(CMD_GET_EP) && params.length == 2){
				CCMultiChannel.EndPointGetReport report = ccMC.getEndpoints();
				pStream.println(report.toString());
			} else if(params[0].equals(CMD_CAP_EP) && params.length == 3){
				execCapture(params, pStream, ccMC);
			} else if(params[0].equals(CMD_FIND_EP) && params.length == 4){
				execFind(params, pStream, ccMC);
			} else {
				printUsage(pStream);
			}
		} catch (Throwable t) {
			// Anything the handlers leave uncaught, runtime errors included, is printed as a stack
			// trace to the stream instead of reaching the caller.
			t.printStackTrace(pStream);
		}
	}

	/**
	 * Gets the command info of the MultiChannel command.
	 * 
	 * @return the command info of the MultiChannel command.
	 */
	public CommandInfo getCommandInfo () {
		// The names come first (the command and its alias), then the one-line description, then
		// alternating parameter name and help entries.
		return new CommandInfo(
				new String[]{"multichannel", "mc"},
				"Control end points in a device that supports Multi Channel CC.",
				new String[]{
						CMD_ENCAP, "Encapsulates commands that are sent to a Multi Channel device so it can address one or several end points in a Z-Wave node.",
						CMD_GET_EP, "Gets the number of end points embedded in the target node.",
						CMD_CAP_EP, "Gets the capabilities of the specified end point in the target node.",
						CMD_FIND_EP, "Finds end points in a device with a given set of generic and specific device class.",
						"nodeId", "ZWave node to send the command to. All input parameters(including this one) are in hexadecimal format.",
						"sourceEPAddr", "Source End Point: Indicates the end point from where the command was send."
								+ "If the sending device does not support multiple channels the Source End Point MUST be set to 0." + 
								"This filed is used in 'encapsulate' command.",
						"destEPAddr", "The destination end point(s) that receive the command."
								+ "This filed is used in 'encapsulate' command.",
						"cmdClassId", "Command class identifier of embedded command class."
								+ "This filed is used in 'encapsulate' command.",
						"cmdId", "Command identifier of embedded command class."
								+ "This filed is used in 'encapsulate' command.",
						"[parameters...]", "A list with parameters(in hexadecimal format) attached to embedded command class."
								+ "The number of parameters transmitted can be determined from the length field in the frame."
								+ "It is an optional field that migth be used in 'encapsulate' command.",
						"[r] [number]", "The expected number of response messages. If no response is expected then this field could be missed.",
					    "endPointNumb", "End Point number to get capabilities from. This filed is used in 'capability' command.",
					    "genDeviceClass", "The generic device class that should be found in the device. This filed is used in combination with 'specDeviceClass' in 'find' command.",
					    "specDeviceClass", "The specific device class that should be found in the device. If the value is 0xFF then all devices with the specified generic class "
								+ "in 'genDeviceClass' field of 'find' command will be returned."			
				});
	}
	
	private void printUsage(PrintStream ps){
		StringBuffer buff = new StringBuffer();
		buff.append("USAGE:\r\n");
		buff.append("\tmultichannel " + CMD_ENCAP + " nodeId sourceEPAddr destEPAddr cmdClassId cmdId [parameters...] [r  number]");
		buff.append("\r\n\tmultichannel " + CMD_GET_EP + " nodeId");
		buff.append("\r\n\tmultichannel " + CMD_CAP_EP + " nodeId endPointNumb");
		buff.append("\r\n\tmultichannel " + CMD_FIND_EP + " nodeId genDeviceClass specDeviceClass");
		ps.println(buff.toString());
	}
	
	/**
	 * The six fixed entries are subcommand, node, source end point, destination end point, command
	 * class and command. Any later entries are command bytes, optionally ending in an "r count"
	 * pair.
	 */
	private void execEncap(String[] params, PrintStream pStream, CCMultiChannel ccMC){
		int nodeid = 0;
		
		try {
			nodeid = Integer.parseInt(params[1], 16);
			int srcEndPoint = Integer.parseInt(params[2], 16);
			int dstEndPoint = Integer.parseInt(params[3], 16);
			int cmdClassId = Integer.parseInt(params[4], 16);
			int cmdId = Integer.parseInt(params[5], 16);
			
			ZWaveMessage[] resp = null;
			int respMsgCount = 0;
			// The last entry is read as the hexadecimal response count only when the second to
			// last entry is "r", and only a positive count allocates the response array.
			if(params[params.length - 2].equals("r")){
				respMsgCount = Integer.parseInt(params[params.length - 1], 16);
				if(respMsgCount > 0){
					resp = new ZWaveMessage[respMsgCount];
				}
			}
			
			// Example: "encap 5 0 1 25 1 ff r 1" has nine entries, three of them optional. With a
			// response array the two "r" entries are dropped, which leaves one command byte.
			// Without "r", every optional entry is a command byte.
			int optionalParamsCount = params.length - MIN_ENCAP_PARAMS_COUNT;
			int commandParamsCount = 0;
			
			if(optionalParamsCount > 0) {
				if(resp != null && optionalParamsCount - 2 >= 0){
					commandParamsCount = optionalParamsCount - 2; //we need to take care not to get the two 'r' numbers.
				} else {
					commandParamsCount = optionalParamsCount;
				}
			}
			
			// No command bytes gives null rather than an empty array, and null is what gets passed
			// on and printed.
			byte[] cmdParams = commandParamsCount != 0 ? new byte[commandParamsCount] : null;
			
			if(cmdParams != null) {
				for(int i = 0; i < commandParamsCount; i++) {
					// Each hex value is parsed as an int and narrowed to a byte, so "ff"
					// is sent as 0xff.
					cmdParams[i] = (byte) Integer.parseInt(params[MIN_ENCAP_PARAMS_COUNT + i], 16);
				}
			}
			
			pStream.println("[MultiChannel][" + CMD_ENCAP + "] nodeid= " + nodeid + ", source EndPoint= " + srcEndPoint + ", destination EndPoint= " 
					+ dstEndPoint + ", cmdClass= " + cmdClassId + ", command= " + cmdId + ", params= " + printArr(cmdParams) + ", expectResponse=" + (resp != null));
			ccMC.encapsulateAndSend(srcEndPoint, dstEndPoint, cmdClassId, cmdId, cmdParams, resp);
			if(resp != null){
				// Only the first response slot is printed, after encapsulateAndSend returns,
				// whatever count was requested.
				byte[] respParams = resp[0].getParameters();
				pStream.println("response= " + printArr(respParams));
			}
		} catch (NumberFormatException nfe) {
			pStream.println("Incorrect input number parameters.. Error: " + nfe.getMessage());
		} catch (IOException ioe){
			pStream.println("Communication error with node: " + nodeid + ". Error: " + ioe.getMessage());
		}
		
	}
	
	/**
	 * Prints the end point numbers of the find report in hex. The usage text calls 0xFF the
	 * specific class that matches every device of the given generic class.
	 */
	private void execFind(String[] params, PrintStream pStream, CCMultiChannel ccMC){
		int nodeid = 0;
		
		try {
			nodeid = Integer.parseInt(params[1], 16);
			int dcGeneric = Integer.parseInt(params[2], 16);
			int dcSpecific = Integer.parseInt(params[3], 16);
			
			CCMultiChannel.EndPointFindReport report = ccMC.findEndpoints(dcGeneric, dcSpecific);
			pStream.println("endPoints= " + Util.toHexString(report.endPoints));
		} catch (NumberFormatException nfe) {
			pStream.println("Incorrect input number parameters.. Error: " + nfe.getMessage());
		} catch (IOException ioe){
			pStream.println("Communication error with node: " + nodeid + ". Error: " + ioe.getMessage());
		}
		
	}
	
	/**
	 * The end point is declared outside the try block so that the I/O error message can name it.
	 */
	private void execCapture(String[] params, PrintStream pStream, CCMultiChannel ccMC){
		int nodeid = 0;
		int endPoint = 0;
		
		try {
			nodeid = Integer.parseInt(params[1], 16);
			endPoint = Integer.parseInt(params[2], 16);
			CCMultiChannel.CapabilityReport report = ccMC.getCapability(endPoint);
			pStream.println(report.toString());
		} catch (NumberFormatException nfe) {
			pStream.println("Incorrect input number parameters.. Error: " + nfe.getMessage());
		} catch (IOException ioe){
			pStream.println("Communication error with endPoint id: " + endPoint + " of device id: " + nodeid + ". Error: " + ioe.getMessage());
		}
		
	}
	
	/**
	 * Joins the bytes with ", " as signed decimals, so 0xff prints as -1. A null input returns
	 * null, which string concatenation shows as "null".
	 */
	private String printArr(byte[] commands){
		if(commands == null){
			return null;
		}
		
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < commands.length; i++) {
			buff.append(commands[i]);
			if(i != commands.length - 1){
				buff.append(", ");
			}
		}
		
		return buff.toString();
	}

}

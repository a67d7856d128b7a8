/*
 * Handles the avcontrol console command for Simple AV Control. It reads a subcommand, node id and
 * item id, then resolves the device and the command class registered for that item. It then reads
 * the supported AV command list, sends AV command numbers, or reads how many reports the device
 * needs. Argument or lookup problems print the text from printUsage, execSet parses the set form
 * itself, and printArr formats the supported list. Any Throwable escaping execute is printed to
 * the output stream instead of being thrown.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSimpleAVControl;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Work with AV devices
 * 
 * USAGE: 
 * avcontrol(avc) get|set|repnumb nodeId itemId ...
 * 
 * Usage for get:
 * avcontrol(avc) get nodeId itemId
 * 
 * Usage for set:
 * avcontrol(avc) set nodeId itemId seqNumb keyAttr commandNumbersList
 * 
 * Usage for repnumb:
 * avcontrol(avc) repnumb nodeId itemId
 * 
 */
@LogSource
public class CommandExSIMPLEAVCONTROL implements CommandEx {

	/**
	 * instance of the class (this will be used by CommandExFactory)
	 */
	private static CommandEx instance = new CommandExSIMPLEAVCONTROL();

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExSIMPLEAVCONTROL.class); 
	
	private static final String GET = "get";
	
	private static final String SET = "set";
	
	private static final String GET_REP_NUMB = "repnumb";

	/**
	 * Get instance of the class (this will be used by CommandExFactory)
	 * 
	 */
	public static CommandEx getInstance() {
		return instance;
	}

	/**
	 * Gets an instance of ZWavePluggableCommands and PrintStream and parameters
	 * of the command. Gets or sets the Simple AV Control commands of a media item.
	 * 
	 */
	@SuppressWarnings("boxing")
	public void execute(final ZWavePluggableCommands commands, final String[] params, final PrintStream pStream) {
		try {
			// Every form needs at least the subcommand, node id and item id, so shorter input
			// prints usage before any parsing.
			if (params.length < 3) {
				printUsage(pStream);
				return;
			}
			
			int nodeid = 0, itemid = 0;
			// Both ids are parsed as decimal in one try block, so a bad value in either one gives
			// the same message.
			try {
				nodeid = Integer.parseInt(params[1]);
				itemid = Integer.parseInt(params[2]);
			} catch (NumberFormatException e) {
				pStream.println("Specified nodeID and/or itemID are not correct numbers.");
				printUsage(pStream);
				return;
			}
			
			ZWaveDevice dev = commands.ctrl.getDeviceById(nodeid);
			if (dev == null) {
				pStream.println("No device with id: " + nodeid);
				printUsage(pStream);
				return;
			}
			
			// The lookup is keyed by item id as well as device. A result of another type would
			// fail the cast with ClassCastException, which the outer Throwable handler prints.
			@SuppressWarnings("deprecation")
			CCSimpleAVControl ccAVControl = (CCSimpleAVControl)commands.getZWaveCommandClass(dev, CCSimpleAVControl.COMMAND_CLASS_SIMPLE_AV_CONTROL, itemid);
			if ( ccAVControl == null ) {
				pStream.println("The item id: " + itemid + " of device with id: " + nodeid + " does not support Simple AV Controll Command class");
				printUsage(pStream);
				return;
			}
						
			// The subcommand must match exactly and its argument count is checked with it, so "get
			// 5 1 extra" falls through to usage. The set form needs at least six values, meaning
			// at least one command number after seqNumb and keyAttr.
			if (params[0].equals(GET) && params.length == 3) { // GET
				try {
					// parseSupportedAVCommands turns the raw bytes from the device into command
					// numbers, which printArr then joins.
					byte[] tmp = ccAVControl.getSupportedAVCommands();
					pStream.println("supported AV Commands: " + printArr(ccAVControl.parseSupportedAVCommands(tmp)));
				} catch (IOException ioe) {
					pStream.println("Unable to get supported AV Control Commands of item " + itemid + ". Error: " + ioe.getMessage());
				}
				
			} else if (params[0].equals(SET) && params.length >= 6) { // SET
				execSet(params, pStream, ccAVControl);
				
			} else if (params[0].equals(GET_REP_NUMB) && params.length == 3) { // GET_REP_NUMB
				try {
					pStream.println("reportsNumber: " + ccAVControl.getReportsNumber());
				} catch (IOException ioe) {
					pStream.println("Unable to get the necessary number of reports from the item " + itemid + ". Error: " + ioe.getMessage());
				}
			} else {
				printUsage(pStream);
			}
			
		} catch (Throwable t) {
			t.printStackTrace(pStream);
		}
	}

	/**
	 * Get CommandInfo for the command
	 * 
	 */
	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] { "avcontrol", "avc" }, "Operate on AV devices control.", new String[] {
				"nodeId", "The ID of 'Z-Wave-to-AV' zwave device. It translates ZWave Simple AV Commands to IR control codes.", 
				"itemId", "The ID of the media item the AV commands should relate to.", 
				GET, "Gets the supported AV Control Commands by the node.",
				SET, "Sets the specified commands in the target node.",
				GET_REP_NUMB, "Reports the necessary number of reports to report the supported AC Commands from the device.", 
				"seqNumb", "The sequence number is incremented each time an AV Control Set Command is issued. The receiving device uses it to ignore duplicates. This field is a byte.", 
				"keyAttr", "The key attributes specifies the state of the key. The currently defined attributes are: Key Down(0x00), Key Up(0x01), Keep Alive(0x02).",
				"commandNumbers...", "List with AV commands numbers that will be send to target media item. At least one command number is necessary to set. Hexadecimal format is used!"
		});
	}
	
	private void printUsage(PrintStream ps) {
		StringBuffer buff = new StringBuffer();
		buff.append("USAGE:\r\n\tavcontrol get nodeId itemId ");
		buff.append("\r\n\tavcontrol set nodeId itemId seqNumb keyAttr commandNumbers... ");
		buff.append("\r\n\tavcontrol repnumb nodeId itemId");
		ps.println(buff.toString());
	}
	
	/**
	 * Re-parses every value from the full parameter array instead of reusing the ids from execute.
	 * Number errors and communication errors are reported on the stream and not rethrown.
	 */
	private void execSet(String[] params, PrintStream pStream, CCSimpleAVControl ccAVControl) {
		int itemid = 0;
		try {
			@SuppressWarnings("unused")
			int nodeid = Integer.parseInt(params[1]);
			itemid = Integer.parseInt(params[2]);
			// Byte.parseByte only accepts decimal -128 to 127, so a sequence number such as 200
			// ends in the number-error message.
			byte seqNumb = Byte.parseByte(params[3]);
			int keyAttr = Integer.parseInt(params[4]);
			// Every parameter after the first five is a command number read as hexadecimal, while
			// keyAttr above is read as decimal. For "set 5 1 3 0 1A 2B" the array is {26, 43}.
			int[] commands = new int[params.length - 5];
			for (int i = 0; i < commands.length; i++) {
				commands[i] = Integer.parseInt(params[5 + i], 16);
			}
			// execute set commands
			ccAVControl.setCommands(seqNumb, keyAttr, itemid, commands);
		} catch (NumberFormatException e) {
			pStream.println("Some incorrect number input argument(s) when set the AV Control Commands.");
			
		} catch (IOException ioe) {
			pStream.println("Unable to set AV Control Commands to item " + itemid + ". Error: " + ioe.getMessage());
		}
	}

	/**
	 * Joins the values in decimal with ", " between them, so {26, 43} becomes "26, 43" and an
	 * empty array gives an empty string.
	 */
	private String printArr(int[] commands) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < commands.length; ++i) {
			buff.append(commands[i]);
			if (i != commands.length - 1) {
				buff.append(", ");
			}
		}
		return buff.toString();
	}

}

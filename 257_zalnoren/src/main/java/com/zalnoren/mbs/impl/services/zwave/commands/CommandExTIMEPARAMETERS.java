/*
 * Reads or writes a Z-Wave node's UTC date and time through the Time Parameters command class.
 * execute takes the operation from params[0] and the node id from params[1], resolves the device
 * and then its command class object. Only after that does it check the operation and argument
 * count: "get" prints the DateTime the device returns, and "set" parses six numbers and sends
 * them. Bad node ids, missing devices and wrong argument shapes print usage, while I/O errors
 * print a message naming the node. Any other Throwable is printed as a stack trace to the same
 * stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCTimeParameters;
import com.zalnoren.mbs.services.zwave.commandclasses.DateTime;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Implements 'timeparams' command for the pluggable commands shell.
 * Supports 'get' and 'set' operations.
 */
@LogSource
public class CommandExTIMEPARAMETERS implements CommandEx {
		
	/** Logging settings. */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExTIMEPARAMETERS.class);
	
	/** Get date and time pareameters operation. */
	private static final String GET = "get";
	
	/** Set date and time pareameters operation. */
	private static final String SET = "set";
	
	/**
	 * Shared instance created when the class loads and handed out unchanged by getInstance;
	 * execute holds no state between calls.
	 */
	private static CommandEx in = new CommandExTIMEPARAMETERS();
	
	/**
	 * Gets the instance of the class.
	 */
	public static CommandEx getInstance() {
		return in;
	}
	
	/**
	 * @see CommandEx#execute(ZWavePluggableCommands, String[], PrintStream)
	 */
	@Override
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		try {
			// At least the operation and node id must be present. The exact count for each
			// operation is checked only after the device lookup, so a wrong count for a valid node
			// still costs a lookup.
			if (params.length < 2) {
				printUsage(pStream);
				return;
			}
			int nodeid = 0;
			try {
				nodeid = Integer.parseInt(params[1]);
			} catch (NumberFormatException e) {
				pStream.println("Node id is not a number.");
				printUsage(pStream);
				return;
			}
			ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
			if (dev == null) {
				pStream.println("No device with id: " + nodeid);
				printUsage(pStream);
				return;
			}
			// 139 = Time Parameters command class
			CCTimeParameters ccTimeParameters = (CCTimeParameters) self.getZWaveCommandClass(dev, 139, 0);
			// Unlike the other early exits, an unsupported command class prints only the message
			// and no usage text.
			if (ccTimeParameters == null) {
				pStream.println("Device with id: " + nodeid + " does not support 'TimeParameters' command class.");
				return;
			}
			// Check the cmd params
			if (params[0].equals(GET) && params.length == 2) {
				// "get" needs exactly two arguments, so for example "get 5 x" falls through to the
				// usage branch.
				try {
					DateTime dateTime = ccTimeParameters.getUTCDateTime();
					pStream.println(dateTime);
				} catch (IOException ioe) {
					pStream.println("Unable to get dateTime from node: " + nodeid + ". Error: " + ioe.getMessage());
				}
			} else if (params[0].equals(SET) && params.length == 8) {
				// "set" needs exactly eight arguments: the operation, the node id, then year,
				// month, day, hour, minute and second at indexes 2 to 7. Java parses every
				// argument before the call, so one bad value throws before setUTCDateTime runs and
				// nothing is sent to the device.
				try {
					ccTimeParameters.setUTCDateTime(
							Integer.parseInt(params[2]), 
							Integer.parseInt(params[3]), 
							Integer.parseInt(params[4]), 
							Integer.parseInt(params[5]), 
							Integer.parseInt(params[6]), 
							Integer.parseInt(params[7])
							);
				} catch (NumberFormatException nfe) {
					// The exception message contains the text that failed to parse, which tells
					// the user which value was wrong.
					pStream.println("Some incorrect number argument. Error message: " + nfe.getMessage());
					printUsage(pStream);
				} catch (IOException ioe) {
					pStream.println("Unable to set date and time to node: " + nodeid + ". Error: " + ioe.getMessage());
				}
			} else {
				// Reached for an unknown operation or a known one with the wrong argument count.
				printUsage(pStream);
			}
		} catch (Throwable t) {
			// Catch-all that prints any other failure to the shell stream instead of propagating
			// it.
			t.printStackTrace(pStream);
		}
	}
	
	/**
	 * @see CommandEx#getCommandInfo()
	 */
	@Override
	public CommandInfo getCommandInfo() {
		// The third array alternates a parameter name with its description, so it must keep an
		// even length.
		return new CommandInfo(
				new String[] {"timeparameters", "timeparams"},
				"set date and time in a device.",
				new String[] {
						GET, "Gets date and time parameters from node.",
						SET, "Sets date and time parameters to node.",
						"nodeId", "ZWave node to send the command to.",
						"year", "The year in the usual Gregorian calendar.",
						"month", "The month of the year between 01(January) and 12(December).",
						"day", "The day of the month between 01 and 31.",
						"hour", "The number of complete hours that have passed since midnight (00-23) in UTC.",
						"minute", "The number of complete minutes that have passed since the start of the hour (00-59) in UTC.",
						"second", "The number of complete seconds since the start of the minute (00-59) in UTC.",
				});
	}
	
	/**
	 * Prints one usage line for each operation, both built from the same constants that execute
	 * compares against.
	 */
	private void printUsage(PrintStream ps) {
		StringBuffer sb = new StringBuffer();
		sb.append("USAGE:\r\n\ttimeparams " + GET + " nodeId");
		sb.append("\r\n\ttimeparams " + SET + " nodeId year month day hour minute second");
		ps.println(sb.toString());
	}
}

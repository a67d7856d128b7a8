/*
 * Manages the user codes stored on a Z-Wave node through its User Code command class. execute
 * takes the operation from params[0] and the node id from params[1], resolves the device and its
 * command class object, and then chooses a branch by operation name and argument count. "get"
 * prints the report for one user id, "set" sends a code either as a plain string or as hex bytes,
 * and "getn" prints how many codes the device can hold. Parse errors print usage, and device I/O
 * errors print a message naming the node. Any other Throwable is printed as a stack trace to the
 * same stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCUserCode;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Implements 'usercode' command for the pluggable commands shell.
 * Supports 'get', 'set' and 'getn' operations.
 */
@LogSource
public class CommandExUSERCODE implements CommandEx {
	
	/** Logging settings. */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExUSERCODE.class);

	/**
	 * Shared instance created when the class loads; getInstance returns it unchanged, and execute
	 * uses only locals.
	 */
	private static CommandEx in = new CommandExUSERCODE();
	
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
			// At least the operation and node id must be present; each operation's exact argument
			// count is checked further down.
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
			// 99 = User Code command class
			CCUserCode ccUserCode = (CCUserCode) self.getZWaveCommandClass(dev, 99, 0);
			// A null return means the device does not expose the User Code command class.
			if (ccUserCode == null) {
				pStream.println("Device with id: " + nodeid + " does not support 'User Code' command class.");
				printUsage(pStream);
				return;
			}
			if (params[0].equals("get") && params.length == 3) {
				// Get user code report from supporting device
				try {
					// "get" needs exactly three arguments, with the user id at index 2. Parsing
					// inside the try sends a non-numeric id to the NumberFormatException handler,
					// which prints usage.
					int userId = Integer.parseInt(params[2]);
					CCUserCode.UserCodeReport report = ccUserCode.getUserCode(userId);
					pStream.println(report.toString());
				} catch (NumberFormatException nfe) {
					pStream.println("Incorrect number format of 'userId' argument. Error message: " + nfe.getMessage());
					printUsage(pStream);
				} catch (IOException ioe) {
					pStream.println("Unable to get user code report from node: " + nodeid + ". Error: " + ioe.getMessage());
				}
			} else if (params[0].equals("set") && (params.length >= 5 && params.length <= 15)) {
				// Set user code to supporting device
				try {
					// "set" accepts 5 to 15 arguments: the operation, node id, userId and
					// userIdStatus, then either one code string at index 4 or "-hex" followed by
					// up to ten hex tokens. For example, "set 3 1 1 -hex 31 32 33 34" has nine
					// elements.
					int userId = Integer.parseInt(params[2]);
					int userIdStatus = Integer.parseInt(params[3]);
					// The marker is matched exactly and with case intact. In string mode only
					// params[4] is used, and any further tokens are ignored.
					if (params[4].equals("-hex")) {
						// set user code as a byte array to the device
						byte[] binaryCode =  Util.hexStringToByteArray(params, 5);
						ccUserCode.setUserCode(userId, userIdStatus, binaryCode);
					} else {
						// Set user code to the device as String
						String userCode = params[4];
						// The code text is passed to the device exactly as typed.
						ccUserCode.setUserCode(userId, userIdStatus, userCode);
					}
				} catch (NumberFormatException nfe) {
					// Reached when userId or userIdStatus is not a valid integer; no command has
					// been sent at that point.
					pStream.println("Incorrect input number argument(s). Error: " + nfe.getMessage());
					printUsage(pStream);
				} catch (IOException ioe) {
					pStream.println("Unable to set user code to node: " + nodeid + ". Error: " + ioe.getMessage());
				}
			} else if (params[0].equals("getn") && params.length == 2) {
				// Get the number of user codes that supporting device can store
				try {
					// "getn" needs exactly two arguments, the operation and the node id.
					int userCodesNumb = ccUserCode.getUserCodesNumber();
					// A count of 0 is shown as the not-supported text; otherwise the number is
					// printed as is, so 30 gives "Result: 30".
					String res = userCodesNumb == 0 ? "Not Supported User Codes." : userCodesNumb + "";
					pStream.println("Result: " + res);
				} catch (IOException ioe) {
					pStream.println("Unable to get the number of user codes of node: " + nodeid + ". Error: " + ioe.getMessage());
				}
			} else {
				// Reached for an unknown operation or a known one with an argument count outside
				// its allowed range.
				printUsage(pStream);
			}
		} catch (Throwable t) {
			// Catch-all that prints any other failure to the shell stream.
			t.printStackTrace(pStream);
		}
	}

	/**
	 * @see CommandEx#getCommandInfo()
	 */
	@Override
	public CommandInfo getCommandInfo() {
		// The third array alternates a parameter name with its description, so names and texts
		// must stay paired.
		return new CommandInfo(
				new String[] {"usercode", "uc"},
				"Manages user codes.",
				new String[] {
						"get", "Gets the user code of a specific user identifier.",
						"set", "Sets a user code in the device. set nodeId userId userIdStatus [-hex] userCodeString or bytes as hex",
						"getn", "Gets the number of user codes that this node supports.",
						"nodeId", "ZWave node to send the command to.",
						"userId", "Used to recognise the user identity. " +
						"The values must be a sequence starting from 1. " +
						"Setting the value '0' will address all User Identifiers available in the device. " +
						"For 'set' and 'getn' operations only.",
						"userIdStatus", "Indicates the state of the User Identifier. For 'set' operation only.",
						"userCode", "Represents a user code. Minimum code length is 4 and maximum 10 ASCII digits." +
						" If set to zero's then the User Identifier has not been set. For 'set' operation only.",
				});
	}
	
	/**
	 * Lists the three operation forms in the order set, get, getn.
	 */
	private void printUsage(PrintStream ps) {
		StringBuffer sb = new StringBuffer();
		sb.append("USAGE:\r\n\t");
		sb.append("usercode set nodeId userId userIdStatus [-hex] userCodeString or bytes as hex");
		sb.append("\r\n\tusercode get nodeId userId");
		sb.append("\r\n\tusercode getn nodeId");
		ps.println(sb.toString());
	}
}

/*
 * Queries version information from a Z-Wave node through its Version command class. execute takes
 * the operation from params[0] and the node id from params[1], resolves the device and its command
 * class object, and then branches. "getv" prints the firmware and protocol version report, and
 * "getccv" prints the version the node reports for one command class given in hex. Parse and
 * lookup failures print usage, and I/O errors print a message naming the node. This execute has no
 * catch-all, so runtime exceptions not caught here propagate to the caller.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCVersion;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Implements 'version' command for the pluggable commands shell.
 * Supports 'getv' and 'getccv' operations.
 */
@LogSource
public class CommandExVERSION implements CommandEx {
	
	/** Logging settings. */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExVERSION.class);
	
	/** Get version info operation. */
	private static final String GETV = "getv";
	
	/** Get command class version operation. */
	private static final String GETCCV = "getccv";
	
	/**
	 * Shared instance created when the class loads and returned unchanged by getInstance.
	 */
	private static CommandEx in = new CommandExVERSION();
	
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
	
		// At least the operation and node id must be present; the exact count per operation is
		// checked after the device lookup.
		if (params.length < 2) {
			printUsage(pStream);
			return;
		}
		int nodeid = 0;
		try {
			nodeid = Integer.parseInt(params[1]);
		} catch (NumberFormatException e) {
			pStream.println("Node id is not a number");
			printUsage(pStream);
			return;
		}
		ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
		if (dev == null) {
			pStream.println("No device with id: " + nodeid);
			printUsage(pStream);
			return;
		}
		// 134 = Version command class
		CCVersion ccVersion = (CCVersion) self.getZWaveCommandClass(dev, 134, 0);
		// A null return means the node lacks the Version command class.
		if (ccVersion == null) {
			pStream.println("Device with id: " + nodeid + " does not support Version command class.");
			printUsage(pStream);
			return;
		}
		// Check the operation and its parameters
		if (params[0].equals(GETV) && params.length == 2) {
			try {
				// The cached report is tried first, and getFirmwareVersions is called only when
				// the cache yields null.
				CCVersion.VersionReport rep = ccVersion.getCachedFirmwareVersions();
				if (rep == null) {
					rep = ccVersion.getFirmwareVersions();
				}
				pStream.println("Version Information:\r\n" + rep.toString());
			} catch (IOException ioe) {
				pStream.println("Unable to get version info of node: " + nodeid + ". Error: " + ioe.getMessage());
			}
		} else if (params[0].equals(GETCCV) && params.length == 3) {
			try {
				// Radix 16 means "86" gives 134 and "20" gives 32. A "0x" prefix is not accepted
				// by parseInt and lands in the NumberFormatException handler.
				int cmdClass = Integer.parseInt(params[2], 16);
				int classVer = ccVersion.getClassVersion(cmdClass);
				pStream.println("Version:\t" + classVer);
			} catch (NumberFormatException e) {
				// Only the hint is printed here, not the usage text.
				pStream.println("You have to specify a valid command class identifier in HEX format.");
			} catch (IOException ioe) {
				pStream.println("Unable to get CC version from node: " + nodeid + ". Error: " + ioe.getMessage());
			}
		} else {
			// Reached for an unknown operation or a known one with the wrong argument count.
			printUsage(pStream);
		}
	}
	
	/**
	 * @see CommandEx#getCommandInfo()
	 */
	@Override
	public CommandInfo getCommandInfo() {
		// The parameter array alternates names and descriptions and lists commandClass before
		// nodeId, unlike the order on the command line.
		return new CommandInfo(
				new String[] {
						"version",
						"ver"
				},
				"Obtain information about individual command class versions, Z-Wave " +
						"library type, Z-Wave protocol version and the vendor specific " +
						"application version.",
				new String[] {
					"getv", "Gets the library type, protocol version and application version from the device.",
					"getccv", "Gets the individual command class versions from the device.",
					"commandClass", "Specifies which command class identifier is being requested (in HEX format).",
					"nodeId", "ZWave node to send the version command to.",
				});
	}

	/**
	 * Each line, including the last, ends with "\r\n\t", so the output ends in an indented empty
	 * line.
	 */
	private void printUsage(PrintStream ps) {
		StringBuffer sb = new StringBuffer();
		sb.append("USAGE:\r\n\t");
		sb.append("version " + GETV + " nodeId \r\n\t");
		sb.append("version " + GETCCV + " nodeId commandClass \r\n\t");
		ps.println(sb.toString());
	}
}

/*
 * Reads or sets the wake-up interval of a Z-Wave node through its Wake Up command class. execute
 * parses the node id, fetches the command class object through getCCWakeUp and then sends "set" to
 * execSet and "get" to execGet. execGet chooses its output by the version of the returned report:
 * version 2 and above adds minimum, maximum, default and step values. execSet parses the interval
 * and the node to notify and sends both in one call. Argument errors print usage, and
 * communication errors print the exception message.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Implements 'wakeup' command for the pluggable commands shell.
 * Supports 'get' and 'set' operations related to the Wake-up class.
 */
@LogSource
public class CommandExWAKEUP implements CommandEx {
	
	/** Logging settings. */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExWAKEUP.class);
	
	/**
	 * Shared instance created when the class loads; getInstance returns it, and the helpers
	 * receive everything they need as parameters.
	 */
	private static CommandEx in = new CommandExWAKEUP();
	
	/**
	 * Gets the instance of the class.
	 */
	public static CommandEx getInstance() {
		return in;
	}
	
	/**
	 * @see CommandEx#getCommandInfo()
	 */
	@Override
	public CommandInfo getCommandInfo() {
		return new CommandInfo(
			new String[] {
				"wakeup",
				"wu"
			},
			"Wake-up class access.",
			new String[] {
				"get/set", "what operation to perform",
				"nodeId", "ZWave node to send the command to.",
				"interval", "for set operation only the wake up inteval to set",
				"targetNodeId", "for set operation only the node id to be notified when the device wakes up"
			}
		);
	}
	
	/**
	 * @see CommandEx#execute(ZWavePluggableCommands, String[], PrintStream)
	 */
	@Override
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream ps) {
		// Declared outside the branch so the not-supported message can include it.
		int nodeid = 0;
		
		if (params.length >= 2) {
			// The operation is read here but compared only after the command class lookup, so an
			// unknown operation on a supported node prints usage only after that lookup.
			String op = params[0];
			
			try {
				nodeid = Integer.parseInt(params[1]);
			} catch (NumberFormatException e) {
				ps.println("You have to specify a valid node.");
				printUsage(ps);
				return;
			}
			
			// A null result leads to the not-supported message followed by usage.
			CCWakeUp wu = getCCWakeUp(self, nodeid);
			if (wu != null) {
				if ("set".equals(op)) {
					execSet(params, ps, wu);
				} else if ("get".equals(op)) {
					execGet(ps, wu);
				} else {
					printUsage(ps);
				}
			} else {
				ps.println("Device with id: " + nodeid + " does not support Wakeup class");
				printUsage(ps);
			}
		} else {
			printUsage(ps);
		}
	}
	
	/**
	 * Resolves the node id to a device and returns its Wake Up command class object, cast from the
	 * generic lookup; execute treats a null result as unsupported.
	 */
	private CCWakeUp getCCWakeUp(ZWavePluggableCommands self, int nodeid) {
		ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
		// 132 = Wake Up command class
		CCWakeUp wu = (CCWakeUp) self.getZWaveCommandClass(dev, 132, 0);
		return wu;
	}
	
	private void printUsage(PrintStream ps) {
		ps.println("USAGE:\r\n\twakeup get nodeId\r\n\twakeup set nodeId interval targetNodeId");
	}

	/**
	 * Reports with version above 1 are cast to the V2 subclass, which carries min, max, def and
	 * step in addition to interval and node. A version 1 report prints only the current interval
	 * and the notified node.
	 */
	private void execGet(PrintStream ps, CCWakeUp wu) {
		try {
			CCWakeUp.WakeUpIntervalReport r = wu.getWakeUpInterval();
			StringBuffer sb = new StringBuffer();
			if (r.version > 1) {
				CCWakeUp.WakeUpIntervalReportV2 rr = ((CCWakeUp.WakeUpIntervalReportV2) r);
				sb.append("WakeUp info: ").append("\r\n\tMinumum interval: ").append(
						rr.min).append("\r\n\tMaxumum interval: ").append(rr.max)
							.append("\r\n\tDefault interval: ").append(rr.def).append(
							"\r\n\tStep: ").append(rr.step).append("\r\n\tCurrent interval: ").append(rr.interval)
							.append("\r\n\tNotified Node: ").append(rr.node);
			} else {
				sb.append("WakeUp info: ").append("\r\n\tCurrent interval: ").append(r.interval).append(
						"\r\n\tNotified Node: ").append(r.node);
			}
			ps.println(sb);
		} catch (IOException e) {
			// Only IOException is handled here; other exceptions propagate to the caller of
			// execute.
			ps.println("Communication error: " + e.getMessage());
		}
	}

	/**
	 * Needs at least four arguments, and tokens after index 3 are ignored. Both numbers are parsed
	 * before setWakeUpInterval runs, so "set 7 3600 1" sends interval 3600 with node 1 as the
	 * target, while a bad token sends nothing.
	 */
	private void execSet(String[] params, PrintStream ps, CCWakeUp wu) {
		if (params.length < 4) {
			printUsage(ps);
			return;
		}
		int interval, targetnode;
		try {
			interval = Integer.parseInt(params[2]);
			targetnode = Integer.parseInt(params[3]);
			wu.setWakeUpInterval(interval, targetnode);
		} catch (NumberFormatException e) {
			// The message does not say which of the two values failed to parse.
			ps.println("Invalid interval or target node");
			printUsage(ps);
		} catch (IOException e) {
			ps.println("Communication error: " + e.getMessage());
		}
	}
}

/*
 * Sends Meter command class requests to a node from the console. params[0] picks get, supp or
 * reset, and params[1] is the node id. "get" accepts an optional scale in params[2]. Before
 * running the sub-command, the node id is parsed, the device is resolved and its Meter class is
 * fetched, and a failed step prints a message and usually the usage text. I/O errors from the
 * device are printed per sub-command. Any other Throwable is caught at the outer level and its
 * stack trace written to the stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMeter;
import com.zalnoren.mbs.services.zwave.commandclasses.Measure;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExMETER implements CommandEx {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExMETER.class);
	private static final String GET = "get";

	private static final String SUPPORTED = "supp";

	private static final String RESET = "reset";

	private static CommandEx in = new CommandExMETER();

	public static CommandEx getInstance() {
		return in;
	}

	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		try {
			// A sub-command and a node id are always required; ["get"] alone prints usage.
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

			// A null result means the device does not expose the Meter class; this returns without
			// printing usage, unlike the parse and lookup failures above.
			CCMeter ccMeter = (CCMeter) self.getZWaveCommandClass(dev, CCMeter.COMMAND_CLASS_METER, 0);
			if (ccMeter == null) {
				pStream.println("Device with id: " + nodeid + " does not support 'Meter' command class.");
				return;
			}
			
			// "get" accepts two or three arguments; more than three falls to the usage branch.
			if (params[0].equals(GET) && params.length <= 3) {
				try {
					// ["get", "5", "2"] requests status with scale 2 parsed as a short, while
					// ["get", "5"] calls the scale-less status(); a scale like "kwh" or "70000"
					// fails to parse and is reported below.
					Measure measure = params.length == 3 ? ccMeter.status(Short.parseShort(params[2])) : ccMeter.status();
					pStream.println(measure);
				} catch (NumberFormatException nfe) {
					pStream.println("Incorrect 'scale' argument. It must be a short number.");
					printUsage(pStream);
					return;
				} catch (IOException ioe) {
					pStream.println("Unable to get meter report of node: " + nodeid + ". Error: " + ioe.getMessage());
				}
			} else if (params[0].equals(SUPPORTED) && params.length == 2) {
				try {
					CCMeter.MeterSupportedReport msr = ccMeter.getSupportedMeterScales();
					pStream.println(msr);
				} catch (IOException ioe) {
					pStream.println("Unable to get info for supported scales in a meter node: " + nodeid + ". Error: " + ioe.getMessage());
				}
			} else if (params[0].equals(RESET) && params.length == 2) {
				try {
					ccMeter.reset();
				} catch (IOException ioe) {
					pStream.println("Unable to reset of meter node: " + nodeid + ". Error: " + ioe.getMessage());
				}
			} else {
				printUsage(pStream);
			}
		} catch (Throwable t) {
			t.printStackTrace(pStream);
		}
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(
			new String[] {"meter", "mtr"},
			"Request the accumulated consumption in physical units from a metering device. There are differences in the separate versions of this command class. Before execute some command see (with 'zw.ls') the version of CC 'Meter' that device supports.",
			new String[] {
				GET, "Requests the accumulated consumption in physical units from a metering device.",
				SUPPORTED, "Requests the supported scales in a sub meter. This command is supported by version 2 and above.",
				RESET, "Resets ALL accumulated values stored in the meter device. This command is supported by version 2 and above. Some devices do not support this command. Execute the 'SUPP' command to see if the device supports 'RESET' command.",
				"nodeId", "ZWave node to send the command to.",
				"scale", "It is an obligatory parameter only for version 2 and above of 'GET' command while the version 1 of 'GET' command has not such parameter. The 'GET' command is backward compatible, so the default/implemented scale will be reported.",
			}
		);
	}

	private void printUsage(PrintStream ps) {
		StringBuffer sb = new StringBuffer();
		sb.append("USAGE:\r\n\tmeter get nodeId [scale]");
		sb.append("\r\n\tmeter supp nodeId");
		sb.append("\r\n\tmeter reset nodeId");
		ps.println(sb.toString());
	}

}

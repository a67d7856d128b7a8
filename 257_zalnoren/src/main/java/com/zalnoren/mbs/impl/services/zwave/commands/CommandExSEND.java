package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * SENDS A CUSTOM MESSAGE TO A ZWAVE DEVICE.
 * 
 * USAGE:
 * send(s) [r(resp)(response) [number]] nodeId cmd_class cmd [datahex]
 * 
 */
@LogSource
public class CommandExSEND implements CommandEx {

	/**
	 * instance of the class (this will be used by CommandExFactory)
	 */
	private static CommandEx instance = new CommandExSEND();
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExSEND.class);

	/**
	 * Get instance of the class (this will be used by CommandExFactory)
	 * 
	 */
	public static CommandEx getInstance() {
		return instance;
	}

	/**
	 * Get CommandInfo for the command
	 * 
	 */
	@Override
	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] { "send", "s" }, "Sends a custom message to a ZWave device.",
				new String[] { "[r] [number]", "Optional the expected number of response messages.", "nodeId",
						"ZWave node to send the command to.", "cmd_class", "Command class for the message.", "cmd",
						"Command to send.", "[data_hex]", "Optional command parameters as HEX string." });
	}

	/**
	 * Gets an instance of ZWavePluggableCommands and PrintStream and parameters
	 * of the command. Executes the command (send or post) and prints the
	 * responses by the PrintStream.
	 * 
	 */
	@Override
	public void execute(final ZWavePluggableCommands commands, final String[] params, final PrintStream pStream) {
		if (params.length < 3) {
			printSendUsage(pStream);
			return;
		}

		int respCount = 0;
		ZWaveMessage[] resp = null;
		int frameStart = 0;
		// An optional leading "r", "resp" or "response" followed by a count asks for that many
		// response messages; without it, resp stays null and the message is only posted.
		if ("r".equals(params[0]) || "resp".equals(params[0]) || "response".equals(params[0])) {
			try {
				respCount = Integer.parseInt(params[1]);
				resp = new ZWaveMessage[respCount];
				frameStart = 2;
			} catch (final NumberFormatException nfe) {
				// When the count cannot be parsed, usage is printed and execution continues with
				// frameStart 0, so "r" is then read as the node id and fails below.
				printSendUsage(pStream);
			}
		}

		// Three fields must follow the optional prefix: for example "r 2 5 25 01" needs at least 5
		// arguments.
		if (params.length < frameStart + 3) {
			printSendUsage(pStream);
			return;
		}

		try {
			// The node id is read as decimal, while the command class and command are read as hex.
			final int nodeId = Integer.parseInt(params[frameStart]);
			final int cmdClass = Integer.parseInt(params[frameStart + 1], 16);
			final int cmd = Integer.parseInt(params[frameStart + 2], 16);

			byte[] param = null;
			if (params.length > frameStart + 3) {
				// All arguments after cmd are handed to the hex converter starting at index
				// frameStart + 3.
				param = Util.hexStringToByteArray(params, frameStart + 3);
			}
			try {
				commands.send(pStream, nodeId, cmdClass, cmd, param, resp);
				// Each of the respCount slots is printed, including any slots that the send call
				// left null.
				if (resp != null) {
					for (int i = 0; i < resp.length; ++i) {
						pStream.println(i + ". " + resp[i]);
					}
				}
			} catch (final IOException e) {
				pStream.println("Unable to " + (resp != null ? "send" : "post") + " message. Error: " + e.getMessage());
			}
		} catch (final NumberFormatException ex) {
			printSendUsage(pStream);
			return;
		}
	}

	// private methods

	private void printSendUsage(final PrintStream pStream) {
		pStream.println("Usage: send [<r>] [<number] <nodeId> <cmd_class> <dmd> [<params>]");
		pStream.println("All parameters except <node id> are HEX values.");
		pStream.println("<params> is a HEX string and all bytes are 2 symbols. Example: 020DAAB0.");
	}
}

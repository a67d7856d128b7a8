/*
 * Handles the replace-failed-node console command. It parses an optional "-f" flag and a node id,
 * checks that the controller knows the device, and reads the controller state. Depending on that
 * state it either stops, or cancels a pending add or remove, before asking the controller to
 * replace the node. Messages go to the supplied stream, and exceptions from the cancel and replace
 * calls also go to the debug logger when it is enabled. The nested runnable wraps the same replace
 * call.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * INSTRUCTS THE CONTROLLER TO replace a failed node in the network.
 * 
 * USAGE:
 * replacefailednode [-f] nodeId
 * 
 * The -f flag requests an attempt to replace a sleeping device as well.
 */
@LogSource
public class CommandExREPLACEFAILEDNODE implements CommandEx {

	/**
	 * instance of the class (this will be used by CommandExFactory)
	 */
	private static CommandEx instance = new CommandExREPLACEFAILEDNODE();
	private static final String USAGE_INFO = "USAGE:\treplacefailednode [-f] nodeId";
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExREPLACEFAILEDNODE.class);

	/**
	 * Get instance of the class (this will be used by CommandExFactory)
	 * 
	 */
	public static CommandEx getInstance() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#execute
	 * (com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands, java.lang.String[], java.io.PrintStream)
	 */
	@Override
	public void execute(final ZWavePluggableCommands commands, final String[] params, final PrintStream pStream) {
		boolean forceSleepingReplace = false;
		int nodeId = -1;
		// Only one or two parameters are accepted; any other count, including none, prints the
		// usage text.
		if (params.length > 0 && params.length < 3) {
			String nodeString = null;
			// Each "-f" sets the flag and any other token becomes the node string. With two
			// non-flag tokens the last one wins, and with only "-f" the node string stays null.
			for (int i = 0; i < params.length; i++) {
				if (params[i].equals("-f"))
					forceSleepingReplace = true;
				else
					nodeString = params[i];
			}

			// A null or non-numeric node string makes Integer.parseInt throw
			// NumberFormatException, so "-f" given alone ends here with the "valid node" message.
			try {
				nodeId = Integer.parseInt(nodeString);
			} catch (NumberFormatException e) {
				pStream.println("You have to specify a valid node.");
				return;
			}
			ZWaveDevice dev = commands.ctrl.getDeviceById(nodeId);
			if (dev == null) {
				pStream.println("No device with node id " + nodeId + "!\r\n");
				pStream.println(USAGE_INFO);
				return;
			}

			// States 18 and 20 end the command. For states 1 and 2 the pending add or remove is
			// cancelled first, and any other state goes straight to the replace request.
			final int state = commands.controller.getControllerState();
			switch (state) {
			case 18: // Replacing
				pStream.println("Controler already in state: Replacing");
				return;
			case 20: // Learn
				pStream.println("Replacing canceled. Controler state: Learn");
				return;
			case 1: // Add mode on
				// A failed cancel is only logged, and the code still goes on to request the
				// replacement.
				try {
					commands.controller.cancelAddNode();
				} catch (final Exception e) {
					if (logger.enabled) {
						logger.trace_debug_new("CommandExREPLACEFAILEDNODE.java", 83, 1, e,
								"Exception while cancel adding", new Object[0]);
					}
				}
				break;
			case 2: // Remove mode on
				try
				{
					commands.controller.cancelRemoveNode();
				}
				catch (final Exception e)
				{
					if (logger.enabled) {
						logger.trace_debug_new("CommandExREPLACEFAILEDNODE.java", 91, 1, e,
								"Exception while cancel removing", new Object[0]);
					}
				}
				break;
			}
			
			pStream.println("Checking if the node is failed...");
			try {
				// The first argument, 300000, is the duration the next message reports as 5
				// minutes. A failure from the controller is printed with its exception message and
				// is not propagated.
				commands.controller.replaceFailedNode(300000, nodeId, forceSleepingReplace);
				pStream.println("Switching to replace mode for 5 minutes or until device is replaced.\r\nType \"zw.gs\" command periodically to check the controller state.");
			} catch (Exception e) {
				pStream.println("Cannot replace node " + nodeId + " : " + e.getMessage());
				if (logger.enabled) {
					logger.trace_debug_new("CommandExREPLACEFAILEDNODE.java", 117, 1, e,
							"Exception while trying to replace device", new Object[0]);
				}
			}
		} else {
			pStream.println("Invalid options specified!");
			pStream.println(USAGE_INFO);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#getCommandInfo()
	 */
	@Override
	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] { "replacefailednode", "rpfn" }, "Instructs the controller to replace a failed node in the network.",
				new String[] { "nodeId", "ZWave node to replace.", "[-f]", "If an attpempt to replace a sleeping device should be made." });
	}

	/**
	 * Makes the same replace request with the same 300000 timeout from a Runnable and logs
	 * failures without any output stream. As a non-static inner class it needs an enclosing
	 * command instance.
	 */
	final class RunnableReplaceFailedNode implements Runnable {
		final ZWaveController controller;
		final int nodeId;
		final boolean forceSleepingReplace;

		RunnableReplaceFailedNode(ZWaveController controller, int nodeId, boolean forceSleepingReplace) {
			this.controller = controller;
			this.nodeId = nodeId;
			this.forceSleepingReplace = forceSleepingReplace;
		}

		@Override
		public void run() {
			try {
				this.controller.replaceFailedNode(300000, this.nodeId, this.forceSleepingReplace);
			} catch (Exception e) {
				if (logger.enabled) {
					logger.trace_debug_new("CommandExREPLACEFAILEDNODE.java", 160, 5, e,
							"Exception while replacing device", new Object[0]);
				}
			}
		}
	}
}

/*
 * Starts remove-node mode from the console: state 2 is reported as already removing, an add
 * operation (state 1) is cancelled first, and states 18 and 20 end without entering remove mode.
 * Unlike the add command there is no wait for state 0; allowRemoveNode is started at once on a
 * pooled worker thread and the console thread then sleeps 1 s.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.Activator;
import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExALLOWREMOVENODE implements CommandEx{
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExALLOWREMOVENODE.class);

	private static CommandEx instance = new CommandExALLOWREMOVENODE();

	public static CommandEx getInstance() {
		return instance;
	}

	public void execute(final ZWavePluggableCommands self, String[] params, PrintStream ps) {
		int state = self.controller.getControllerState();
		switch (state) {
		case 2:
			ps.println("Controller already in state: Removing");
			return;
		case 1:
			try {
				self.controller.cancelAddNode();
			}catch (Exception e){
				if(logger.enabled) logger.trace_debug("An exception was thrown while cancellation of adding mode!", e);
			}
			break;
		case 18:
			try {
				self.controller.cancelReplaceNode();
			}catch (Exception e){
				if(logger.enabled) logger.trace_debug("An exception was thrown while cancellation of replacing a failed node!", e);
			}
			// falls through
		case 20:
			ps.println("Removing canceled. Controller state: Learn");
			return;
		}

		Runnable r = new Runnable() {
			public void run() {
				try {
					self.controller.allowRemoveNode(300000);
				} catch (IOException e) {
					// Failures are logged at error level whether or not logger.enabled is set,
					// unlike the cancel paths above.
					logger.trace_error("An exception was thrown while removing device", e);
				}
			}
		};

		// The worker carries the 5-minute wait; execute returns after its own 1 s sleep while
		// allowRemoveNode may still be running.
		Activator.threads.execute(r, "Console command AllowRemoveNode Thread");

		ps.println("Switching to remove mode for 5 minutes or until the device is removed." +
				"\r\nType \"zw.gs\" command periodically to check the controller state.");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
			logger.trace_error("An InterruptedException was thrown while switching to remove mode!", ie);
		}
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] {"allowremovenode","arn"},
				"Instructs the controller to allow removing nodes from the network.",
				new String[]{});
	}
}

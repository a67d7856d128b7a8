package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * INSTRUCTS THE CONTROLLER TO ENTER state in which it can be added to the
 * preexisting network.
 * 
 * USAGE: setlearnmode(slm)
 * 
 */
@LogSource
public class CommandExSETLEARNMODE implements CommandEx {

	/**
	 * instance of the class (this will be used by CommandExFactory)
	 */
	private static CommandEx instance = new CommandExSETLEARNMODE();
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExSETLEARNMODE.class);

	/**
	 * Get instance of the class (this will be used by CommandExFactory)
	 * 
	 */
	public static CommandEx getInstance() {
		return instance;
	}

	/**
	 * Gets an instance of ZWavePluggableCommands and PrintStream and parameters
	 * of the command. Switches the controller to learn mode and disables the
	 * learn mode afterwards.
	 * 
	 */
	public void execute(final ZWavePluggableCommands commands, final String[] params, final PrintStream pStream) {
		// Learn mode can change which network the controller belongs to, so the command only runs
		// once unsafe commands have been enabled.
		if (ZWavePluggableCommands.enableUnsafe) {
			final int state = commands.controller.getControllerState();

			switch (state) {
			// A pending add or remove mode is cancelled before learn mode is entered, and an
			// existing learn mode aborts the command instead.
			case 1: // Add mode on
				try {
					commands.controller.cancelAddNode();
				} catch (final Exception e) {
					if (logger.enabled)
						logger.trace_debug_new("CommandExSETLEARNMODE.java", 63, 1, e,
								"An exception was thrown while cancellation of adding mode!", new Object[0]);
				}
				break;
			case 2: // Remove mode on
				try {
					commands.controller.cancelRemoveNode();
				} catch (final Exception e) {
					if (logger.enabled)
						logger.trace_debug_new("CommandExSETLEARNMODE.java", 50, 1, e,
								"An exception was thrown while cancellation of removing mode!", new Object[0]);
				}
				break;
			case 20: // Learn
				pStream.println("Learn mode canceled. Controller state: Learn");
				return;
			}
			try {
				// Learn mode is turned on with mode 2 and a value of 30; the call returns or
				// throws before the disabling step below runs.
				commands.ctrl._setLearnMode(2, 30, pStream);
				pStream.println("Learn mode successful!");
			} catch (final IOException e) {
				pStream.println("Learn mode unsuccessfull!");
				e.printStackTrace(pStream);
				logger.trace_error_new("CommandExSETLEARNMODE.java", 78, 1, e, "Learn mode unsuccessful!",
						new Object[0]);
			}

			// Learn mode is always switched off afterwards, even when enabling it failed, so the
			// controller is not left in learn mode.
			try {
				commands.ctrl._setLearnMode(0, 0, pStream);
			} catch (final IOException e) {
				logger.trace_error_new("CommandExSETLEARNMODE.java", 86, 1, e,
						"Communication error while learn mode is disabled", new Object[0]);
			}
		} else {
			pStream.println("To enable this command please read the help of enableunsafe command!");
		}
	}

	/**
	 * Get CommandInfo for the command
	 * 
	 */
	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] { "setlearnmode", "slm" },
				"Instructs the controller to enter state in which it can be added to preexisting network.", new String[] {});
	}
}

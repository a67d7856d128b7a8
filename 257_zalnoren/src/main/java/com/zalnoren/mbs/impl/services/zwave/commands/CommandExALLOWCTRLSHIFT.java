/*
 * Starts controller-shift mode from the console, but only while the static
 * ZWavePluggableCommands.enableUnsafe flag is set; otherwise it prints a pointer to the
 * enableunsafe help. With the flag set it cancels an add (state 1) or remove (state 2) operation,
 * stops at state 20, waits up to about 5 s for state 0, and then runs allowControllerShift on a
 * pooled worker thread.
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
public class CommandExALLOWCTRLSHIFT implements CommandEx {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExALLOWCTRLSHIFT.class);
	private static CommandEx instance = new CommandExALLOWCTRLSHIFT();

	public static CommandEx getInstance() {
		return instance;
	}

	public void execute(final ZWavePluggableCommands self, String[] params, PrintStream ps) {
		int state;
		if (ZWavePluggableCommands.enableUnsafe ){

			state = self.controller.getControllerState();

			// States not listed, including 18, reach the wait loop without any cancel.
			switch (state) {
			case 1:
				try {
					self.controller.cancelAddNode();
				} catch (Exception e) {
					if (logger.enabled)	logger.trace_debug("Exception while cancel adding",e );				
				}
				break;
			case 2:
				try {
					self.controller.cancelRemoveNode();
				} catch (Exception e) {
					if (logger.enabled)	logger.trace_debug("Exception while cancel removing",e );				
				}
				break;
			case 20:
				ps.println("ControllerShift canceled. Controler state: Learn");
				return;
			default:
			}

			// Up to five 1 s sleeps, ending early once the state is 0; interrupts are ignored, so
			// the loop keeps counting.
			for (int i = 5; i-- > 0 && self.controller.getControllerState()
			!= 0;) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
			}

			Runnable r = new Runnable(){
				public void run() {
					try {
						// Same 300000 value as the add and remove commands, matching the announced
						// 5 minutes in milliseconds.
						self.controller.allowControllerShift(300000);
					} catch (IOException ioex) {
						if (logger.enabled) logger.trace_debug("Exception while adding device", ioex );
					}
				}
			};

			Activator.threads.execute(r,"Console command AllowControllerShift Thread");

			ps.println("Switching to adding Controller Shift mode for 5 minutes or until" +
			" device is added.\r\nUse \"getstate\" command to monitor the controller mode.");

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		} else ps.println("To enable this command please read the help of " +
				"enableunsafe command!");
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[]{"allowctrlshift","acs"},
				"Instructs the controller to allow controller shift operation.",
				new String[]{});
	}
}

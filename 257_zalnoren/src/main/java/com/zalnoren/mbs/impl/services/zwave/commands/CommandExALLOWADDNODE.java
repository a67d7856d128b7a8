/*
 * Puts the controller into add-node mode from the console: it first clears a conflicting remove or
 * replace operation, waits briefly for the controller state to reach 0, then starts allowAddNode
 * on a pooled worker thread so the console returns while the controller waits. States 1 and 20 end
 * the command with a message instead.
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
public class CommandExALLOWADDNODE implements CommandEx{
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExALLOWADDNODE.class);

	private static CommandEx instance = new CommandExALLOWADDNODE();

	public static CommandEx getInstance() {
		return instance;
	}

	public void execute(final ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		int state = self.controller.getControllerState();
		// Other states, including 0, fall straight through to the wait loop with nothing
		// cancelled.
		switch (state) {
		case 1:
			pStream.println("Controller already in state: Adding");
			return;
		case 2:
			try {
				self.controller.cancelRemoveNode();
			}catch (Exception e){
				if(logger.enabled) logger.trace_debug("An exception was thrown while cancellation of removing mode!", e);
			}
			break;
		case 18:
			try {
				self.controller.cancelReplaceNode();
			}catch (Exception e){
				if(logger.enabled) logger.trace_debug("An exception was thrown while cancellation of replacing a failed node!", e);
			}
			break;
		case 20:
			pStream.println("Adding canceled. Controller state: Learn");
			return;
		}
		// Wait for the controller to change it's state.
		for(int i = 5; i-- > 0 && self.controller.getControllerState()!=0;){
			try{
				// Each pass sleeps 1 s; the loop ends when the state reads 0 or after five passes
				// (i counts 5 down to 0), so the wait is at most about 5 s.
				Thread.sleep(1000);
			}catch (Exception e){
				logger.trace_error("The current thread is interrupted", e);
			}	
		}

		Runnable r = new Runnable(){
			public void run() {
				try{
					// 300000 = 5 × 60 × 1000, the 5 minutes the message below announces, expressed
					// in milliseconds.
					self.controller.allowAddNode(300000);
				}catch(IOException ioex){
					if(logger.enabled) logger.trace_debug("An IOException was thrown while allowing default adding of a new device!", ioex);
				}
			}
		};
		Activator.threads.execute(r, "Console command AllowAddNode Thread");
		pStream.println("Switching to add mode for 5 minutes or until device is added.\r\n" +
				"Type \"zw.gs\" command periodically to check the controller state.");
		// Wait for the controller to change it's state.
		try{
			Thread.sleep(1000);
		}catch (InterruptedException ie){
			logger.trace_error("The current thread is interrupted", ie);
		}		
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] {"allowaddnode","aan"},
				"Instructs the controller to allow adding of nodes to the network.",
				new String[]{});
	}
}

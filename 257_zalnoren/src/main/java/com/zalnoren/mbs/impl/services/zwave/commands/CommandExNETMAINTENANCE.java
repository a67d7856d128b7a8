package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A command that activates the network maintenance mode of the controller.
 */
@LogSource
public class CommandExNETMAINTENANCE implements CommandEx {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExNETMAINTENANCE.class);
	
	/**
	 * A singleton instance of this class.
	 */
	private static CommandEx in = new CommandExNETMAINTENANCE();

	/**
	 * Provides the singleton instance of this class.
	 * @return A singleton instance of this class.
	 */
	public static CommandEx getInstance(){
		return in;
	}
	
	/**
	 * 
	 * @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#execute(com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands, java.lang.String[], java.io.PrintStream)
	 */
	public void execute (ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		// Runs only when unsafe commands are enabled globally.
		if(ZWavePluggableCommands.enableUnsafe){
			int state = self.controller.getControllerState();

			// controller states: 1 - adding, 2 - removing, 40 - maintenance
			switch(state){
			case 1:
				try{
					self.controller.cancelAddNode();
				}catch(Exception e){
					if(logger.enabled){
                        logger.trace_debug_new(
                        "CommandExNETMAINTENANCE.java", 63, 1, e,
                        "Exception while cancel adding",
                        new Object[0]);
                    }
				}
				break;
			case 2:
				try{
					self.controller.cancelRemoveNode();
				}catch(Exception e){
					if(logger.enabled){
                        logger.trace_debug_new(
                        "CommandExNETMAINTENANCE.java", 50, 1, e,
                        "Exception while cancel removing",
                        new Object[0]);
                    }
				}
				break;
			// Returns early instead of restarting maintenance.
			case 40:
				pStream.println("Controller already in maintenance state!");
				return;
			}
			
			try {
				// A failure here is only logged, so the console shows no message.
				self.controller.startNetworkMaintenance();
				pStream.println("Network maintenance started!");
			} catch (IOException e) {
				if(logger.enabled){
                    logger.trace_debug_new(
                    "CommandExNETMAINTENANCE.java", 74, 1, e,
                    "Exception while adding device",
                    new Object[0]);
                }
			}
		}else{
			pStream.println("To enable this command please read the help of enableunsafe command!");
		}

	}

	/**
	 * Gets command info object that holds the name and usage
	 * of this command
	 * 
	 * @return the information for this command.
	 * 
	 * @see com.zalnoren.util.pcommands.CommandInfo
	 */
	public CommandInfo getCommandInfo () {
		return new CommandInfo(
				new String[]{"netmaintain", "nm"},
				"Instructs the controller to start network maintenance.",
				new String[]{});
	}

}

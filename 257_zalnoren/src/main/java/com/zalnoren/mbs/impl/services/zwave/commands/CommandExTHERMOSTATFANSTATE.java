/*
 * Handles the "thermostatfanstate" console command, which takes exactly one node id. It checks in
 * turn that the id is numeric, that the device exists and that the device has a fan-state class at
 * endpoint 0, and prints the usage text after any failure. It then prints the fan state the class
 * returns. Every outcome, including an unexpected Throwable as a stack trace, is written to the
 * given PrintStream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatFanState;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
* Provides ability to the user to get the fan state of a zwave thermostat.
*/
@LogSource
public class CommandExTHERMOSTATFANSTATE implements CommandEx
{
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExTHERMOSTATFANSTATE.class);
  /**
   * Shared singleton handed out by getInstance.
   */
  private static CommandEx instance = new CommandExTHERMOSTATFANSTATE();

  /**
   * Return single instance of this class.
   * @return The single instance of this class 
   */
  public static CommandEx getInstance() {
    return instance;
  }
  
  public void execute(ZWavePluggableCommands self, final String[] params, PrintStream ps)
  {
    try{
      // Unlike the mode commands, this one has no subcommand, so the node id is the only argument.
      if (params.length != 1) {
        printUsage(ps);
        return;
      }
      
      int nodeid = 0;
      try {
        nodeid = Integer.parseInt(params[0]);
      }
      catch(NumberFormatException e) {
        ps.println("Node id is not a number.");
        printUsage(ps);
        return;
      }
      ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
      if (dev == null) {
        ps.println("No device with id: " + nodeid);
        printUsage(ps);
        return;
      }
      // A null class means the device does not offer fan state at endpoint 0; the user gets a
      // message and the usage text.
      CCThermostatFanState tfs = (CCThermostatFanState)self.getZWaveCommandClass(dev, CCThermostatFanState.COMMAND_CLASS_THERMOSTAT_FAN_STATE, 0);
      if (tfs == null) {
        ps.println("Device with id: " + nodeid + " does not support Thermostat Fan State class.");
        printUsage(ps);
        return;
      }
  
      try{
        // The state is printed exactly as getState returns it, without further formatting.
        ps.println("thermostat fan state: " + tfs.getState());
      }catch(IOException ioe){
        ps.println("Unable to get opearting state of thermostat fan: " + nodeid + ". Error: " + ioe.getMessage());
      }
    }catch(Throwable t)
    {
      // Any other failure is printed as a stack trace on the same stream, so the caller never sees
      // an exception.
      t.printStackTrace(ps);
    }
  }

  public CommandInfo getCommandInfo() {
    return new CommandInfo(
            new String[] {"thermostatfanstate", "tfs"},
            "Gets thermostat fan state.",
            new String[]{"nodeId", "The thermostat node which fan state we need to know."}
            );
  }
  
  private void printUsage(PrintStream ps)
  {
    ps.println("USAGE:\r\n\tthermostatfanstate nodeId");
  }
}

/*
 * Handles the "thermostatfanmode" console command, which has three subcommands: get, set and
 * support. Its arguments are "<sub> <nodeId> [value]". It validates the node id, the device and
 * the device's fan-mode command class, in that order, and each failure prints a message followed
 * by the usage text. It then dispatches on the subcommand and the exact argument count. Output
 * goes only to the given PrintStream, and any uncaught Throwable is printed there as a stack
 * trace.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatFanMode;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
* Provides ability to get/set the fan mode of a zwave thermostat, as well as to print supported fan modes.
*/
@LogSource
public class CommandExTHERMOSTATFANMODE implements CommandEx
{
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExTHERMOSTATFANMODE.class);
  /**
   * Single shared instance returned by getInstance; the class keeps no per-call state.
   */
  private static CommandEx instance = new CommandExTHERMOSTATFANMODE();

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
      // At least a subcommand and a node id are needed before the device can be looked up; the
      // exact count for each subcommand is checked later.
      if (params.length < 2) {
        printUsage(ps);
        return;
      }
      
      int nodeid = 0;
      try {
        // params[0] is the subcommand, so the node id is always the second argument.
        nodeid = Integer.parseInt(params[1]);
      }
      catch(NumberFormatException e) {
        ps.println("Node id is not a number");
        printUsage(ps);
        return;
      }
      ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
      if (dev == null) {
        ps.println("No device with id: " + nodeid);
        printUsage(ps);
        return;
      }
      // A null result means the device has no fan-mode class at endpoint 0, and nothing is sent to
      // it.
      CCThermostatFanMode tfm = (CCThermostatFanMode)self.getZWaveCommandClass(dev, CCThermostatFanMode.COMMAND_CLASS_THERMOSTAT_FAN_MODE, 0);
      if (tfm == null) {
        ps.println("Device with id: " + nodeid + " does not support Thermostat Fan Mode class");
        printUsage(ps);
        return;
      }
  
      // The subcommand and the argument count must both match: "get 5 1" has three arguments and
      // falls through to the usage text instead of running get.
      if (params[0].equals("get") && params.length == 2) {
        try{
          ps.println("mode: " + tfm.getMode());
        }catch(IOException ioe){
          ps.println("Unable to get mode of thermostat node: " + nodeid + ". Error: " + ioe.getMessage());
        }
      } else if (params[0].equals("set") && params.length == 3) {
        execSet(params, ps, nodeid, tfm);
      } else if(params[0].equals("support") && params.length == 2){
        try{
          ps.println("supported modes: " + printBits(tfm.getSupportedModes()));
        }catch(IOException ioe){
          ps.println("Unable to get supported modes of thermostat node " + nodeid + ". Error: " + ioe.getMessage());
        }
      } else {
        printUsage(ps);
      }
    }catch(Throwable t)
    {
      // The Throwable catch keeps any runtime error inside the command, with the trace written to
      // the console stream instead of being thrown to the caller.
      t.printStackTrace(ps);
    }
  }

  /**
   * Renders each byte as eight digits, most significant bit first, each followed by a space; for
   * example the byte 5 becomes "00000101 ". The initial capacity of 8 is only a hint, and the
   * buffer grows as needed.
   */
  private StringBuffer printBits(byte[] params)
  {
    StringBuffer buff = new StringBuffer(8);
    for(int i=0; i<params.length; i++){
      for (int j = 7; 0 <= j; j--) {
        int currentBit = (params[i] & (1 << j)) != 0 ? 1 : 0;
        buff.append(currentBit);
      }
      buff.append(" ");
    }
    return buff;
  }

  public CommandInfo getCommandInfo() {
    return new CommandInfo(
            new String[] {"thermostatfanmode", "tfm"},
            "Operate on thermostat fan mode class.",
            new String[]{
             "get", "Gets the current fan mode." ,
             "set", "Sets the specified fan mode." ,
              "support", "Shows the supported fan modes." ,
              "nodeId", "The thermostat zwave node whose fan mode is our target",
              "value", "The actual fan mode value"
                        });
  }
  
  private void printUsage(PrintStream ps)
  {
    ps.println("USAGE:\r\n\tthermostatfanmode get nodeId \r\n\tthermostatfanmode set nodeId value \r\n\tthermostatfanmode support nodeId");
  }

  /**
   * params[2] must parse as an int; a bad number or a failed send prints a message and returns
   * without any other output.
   */
  private void execSet(String[] params, PrintStream pStream, int nodeid, CCThermostatFanMode tfm)
  {
    try {
      int value = Integer.parseInt(params[2]);
      tfm.setMode(value);
    }
    catch(NumberFormatException e) {
      pStream.println("You have to specify a valid mode value.");
    }
    catch(IOException ioe){
      pStream.println("Unable to set mode to thermostat node: " + nodeid + ". Error: " + ioe.getMessage());
    }
  }
}

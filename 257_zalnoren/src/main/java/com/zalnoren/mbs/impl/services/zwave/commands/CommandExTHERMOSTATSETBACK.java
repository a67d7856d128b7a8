/*
 * Handles the "thermostatsetback" console command. "get nodeId" reads the setback and prints it as
 * an Override built from the first two reply bytes. "set nodeId type state" sends two byte values.
 * The argument count is checked before the node id is parsed, the setback class is resolved
 * through getSecureCommandClassIfAvailable, and each failure prints a message and often the usage
 * text. Any uncaught Throwable is written as a stack trace to the same stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetback;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
* Provides ability to get the current setback state and to set thermostat setback.
*/
@LogSource
public class CommandExTHERMOSTATSETBACK implements CommandEx
{
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExTHERMOSTATSETBACK.class);
  private static CommandEx instance = new CommandExTHERMOSTATSETBACK();
  /**
   * Subcommand keywords compared with equals, so they are case-sensitive: "GET" is rejected.
   */
  private static final String COMMAND_GET = "get";
  private static final String COMMAND_SET = "set";

  /**
   * Return single instance of this class.
   * @return The single instance of this class 
   */
  public static CommandEx getInstance() {
    return instance;
  }

  /**
   * The arguments are expected as "<sub> <nodeId> [type state]"; output goes only to ps.
   */
  public void execute(ZWavePluggableCommands self, String[] params, final PrintStream ps) {
    try{
      //tsb get nodeId
      //tsb set nodeId type state
      if ((params != null) && ((params.length == 0) || (params.length == 1) || (params.length == 3) || (params.length > 4)))
      {
        // For a non-null array, only lengths 2 and 4 get past this check; the pairing of length
        // with subcommand is checked at the dispatch below.
        printUsage(ps);
        return;
      }
      
      int nodeid = 0;
      try{
        // The node id is always the second argument, after the subcommand.
        nodeid = Integer.parseInt(params[1]);
      }catch(NumberFormatException e){
        ps.println("Node id is not a number.");
        printUsage(ps);
        return;
      }
      ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
      if(dev == null){
        ps.println("No device with id: " + nodeid);
        printUsage(ps);
        return;
      }
      // 71 = Thermostat Setback command class
      CCThermostatSetback tsb = (CCThermostatSetback)self.getSecureCommandClassIfAvailable(dev, 71, 0);
      // A null class means the device does not expose setback at endpoint 0; the user gets a
      // message and the usage text.
      if(tsb == null){
        ps.println("Device with id: " + nodeid + " does not support 'Thermostat Setback' class.");
        printUsage(ps);
        return;
      }
  
      if(params[0].equals(COMMAND_GET) && params.length == 2){
        try{
          byte[] sbParams = tsb.getSetback();
          // Only sbParams[0] and sbParams[1] are used, as the two arguments of the Override whose
          // string form is printed.
          ps.println("Setback: " + new com.zalnoren.mbs.services.zwave.commandclasses.Override(sbParams[0], sbParams[1]));
        }catch(IOException ioe){
          ps.println("Unable to get setback state of thermostat node: " + nodeid + ". Error: " + ioe.getMessage());
        }
      }
      else if(params[0].equals(COMMAND_SET) && params.length == 4){
        try{
          // Byte.parseByte accepts only -128..127, so a state such as "200" throws
          // NumberFormatException and ends up at the message below.
          byte type = Byte.parseByte(params[2]);
          byte state = Byte.parseByte(params[3]);
          tsb.setSetback(type,state);
        }catch(NumberFormatException e){
          ps.println("Incorrect input parameters. Have a look at help for more information.");
        }catch(IOException ioe){
          ps.println("Unable to set setback of thermostat node: " + nodeid + ". Error: " + ioe.getMessage());
        }
      }
      else{
        // Reached for a wrong subcommand or a mismatched count, such as "get 5 1 2" or "set 5".
        ps.println("Incorrect parameters. Have a look at help for more information.");
      }
    }catch(Throwable t)
    {
      t.printStackTrace(ps);
    }
  }

  public CommandInfo getCommandInfo() {
    return new CommandInfo(
            new String[]{"thermostatsetback", "tsb"},
            "Operates on setback state of a non-schedule setback thermostat.",
            new String[]{"get", "Gets thermostat setback.",
             "set", "Sets new thermostat setback.",
             "nodeId", "The thermostat node which setback state we need.",
             "type", "Type of the setback. The correct values are: 0('No override'), 1('Temporary override') and 2('Permanent override').",
             "state", "The state of the setback in 1/10 Kelvin degrees. The correct state values are: 0(0 Kelvin degrees setback), from -1 to -128 (from 0.1 to 12.8 Kelvin degrees is subtracted from the setpoint), from 1 to 120 (From 0.1 to 12.0 Kelvin degrees is added to the setpoint), 121(Frost Protection), 122(Energy Saving Mode), 127(Unused State). The values 123-126 are reserved."
            });
   }
 
  private void printUsage(PrintStream ps)
  {
    // Builds both usage lines into one string so they are printed in a single println.
    StringBuffer sb = new StringBuffer();
    sb.append("USAGE:\r\n\tthermostatsetback get nodeId");
    sb.append("\r\n\tthermostatsetback set nodeId type state");
    ps.println(sb.toString());
  }
}

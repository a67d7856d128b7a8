/*
 * Handles the "thermostatmode" console command, with the subcommands get, set and support, each
 * followed by a node id. The set subcommand also takes a numeric mode. It resolves the device and
 * its thermostat-mode class at endpoint 0 before looking at the subcommand, so an unknown node is
 * reported even for a bad subcommand. Each branch catches its own IOException, and the outer
 * Throwable catch prints anything else as a stack trace on the console stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatMode;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
* Provides ability to get/set the mode of a zwave thermostat, as well as to print supported modes.
*/
@LogSource
public class CommandExTHERMOSTATMODE implements CommandEx
{
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExTHERMOSTATMODE.class);
  /**
   * Shared singleton handed out by getInstance; it has no fields that change between calls.
   */
  private static CommandEx instance = new CommandExTHERMOSTATMODE();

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
      // Fewer than two arguments cannot name a node, so the usage text is shown before any device
      // access.
      if(params.length < 2){
        printUsage(ps);
        return;
      }
      
      int nodeid = 0;
      try{
        // The second argument is the node id because the first is the subcommand.
        nodeid = Integer.parseInt(params[1]);
      }catch(NumberFormatException e){
        ps.println("Node id is not a number");
        printUsage(ps);
        return;
      }
      ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
      if(dev == null){
        ps.println("No device with id: " + nodeid);
        printUsage(ps);
        return;
      }
      // A null result means the device has no thermostat-mode class at endpoint 0; nothing is sent
      // in that case.
      CCThermostatMode tm = (CCThermostatMode)self.getZWaveCommandClass(dev, CCThermostatMode.COMMAND_CLASS_THERMOSTAT_MODE, 0);
      if(tm == null){
        ps.println("Device with id: " + nodeid + " does not support Thermostat Mode class");
        printUsage(ps);
        return;
      }
  
      // Argument counts are exact: get and support need 2, set needs 3, and any other combination
      // prints the usage text.
      if(params[0].equals("get") && params.length == 2){
        try{
          ps.println("mode: " + tm.getMode());
        }catch(IOException ioe){
          ps.println("Unable to get mode of thermostat node: " + nodeid + ". Error: " + ioe.getMessage());
        }
      }
      else if(params[0].equals("set") && params.length == 3){
        execSet(params, ps, nodeid, tm);
      }
      else if(params[0].equals("support") && params.length == 2){
        try{
          // The supported-modes reply is shown as a bit pattern, eight digits per byte, rather
          // than as decoded mode names.
          ps.println("supported modes: " + printBits(tm.getSupportedModes()));
        }catch(IOException ioe){
          ps.println("Unable to get supported modes of thermostat node " + nodeid + ". Error: " + ioe.getMessage());
        }
      }
      else{
        printUsage(ps);
      }
    }catch(Throwable t)
    {
      // Catches every remaining error and writes its stack trace to the console stream rather than
      // throwing it.
      t.printStackTrace(ps);
    }

  }
  
  public CommandInfo getCommandInfo() {
    return new CommandInfo(
            new String[] {"thermostatmode", "tm"},
            "Operate on thermostat mode class.",
            new String[] {
            "get", "Gets the current mode.",
            "set", "Sets the specified mode. NOTE: A device supporting the Thermostat Mode Command Class cannot support 'Auto' and 'Auto Changeover' mode simultaneously.",
            "support", "Shows the supported modes.",
            "nodeId", "The thermostat zwave node whose mode is our target.",
            "value", "The actual mode value."});
  }
  
  private void printUsage(PrintStream ps)
  {
    ps.println("USAGE:\r\n\tthermostatmode get nodeId \r\n\tthermostatmode set nodeId value \r\n\tthermostatmode support nodeId");
  }
  
  /**
   * Parses params[2] as an int and sends it unchanged, with no range check here; a non-numeric
   * value or a send failure prints one message.
   */
  private void execSet(String[] params, PrintStream pStream, int nodeid, CCThermostatMode tm)
  {
    try {
      int value = Integer.parseInt(params[2]);
      tm.setMode(value);
    }
    catch(NumberFormatException e) {
      pStream.println("You have to specify a valid mode value.");
    }
    catch(IOException ioe){
      pStream.println("Unable to set mode to thermostat node: " + nodeid + ". Error: " + ioe.getMessage());
    }
  }

  /**
   * Each byte becomes eight 0/1 digits, high bit first, then a space; for example the bytes {1,
   * 128} give "00000001 10000000 ".
   */
  private StringBuffer printBits(byte[] params)
  {
    StringBuffer buff = new StringBuffer(8);
    for (int i = 0; i < params.length; i++) {
      for (int j = 7; 0 <= j; j--) {
        int currentBit = (params[i] & (1 << j)) != 0 ? 1 : 0;
        buff.append(currentBit);
      }
      buff.append(" ");
    }
    return buff;
  }
}

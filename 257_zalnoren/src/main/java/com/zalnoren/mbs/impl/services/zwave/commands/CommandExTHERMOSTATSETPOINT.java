/*
 * Handles the "thermostatsetpoint" console command, with the subcommands get, set and list. The
 * command resolves the node and its setpoint class first, then hands off to a subcommand method
 * that checks its own argument count. execGet turns the reply's value and precision into a
 * decimal. execSet picks a precision from the size of the number and sends the value as a scaled
 * integer. execList prints the type numbers from parseSupportedTypes. Results and errors are
 * printed to the given PrintStream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetPoint;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
* Provides ability to the user to get and set the setpoints of a zwave thermostat.<br>
* The supported commands are: get, set and list.
*/
@LogSource
public class CommandExTHERMOSTATSETPOINT implements CommandEx
{
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExTHERMOSTATSETPOINT.class);
  private static CommandEx instance = new CommandExTHERMOSTATSETPOINT();
  /**
   * Subcommand keywords, matched case-sensitively against params[0].
   */
  private static final String COMMAND_GET = "get";
  private static final String COMMAND_SET = "set";
  private static final String COMMAND_LIST = "list";

  /**
   * Return single instance of this class.
   * @return The single instance of this class 
   */
  public static CommandEx getInstance() {
    return instance;
  }

  public void execute(ZWavePluggableCommands self, final String[] params, PrintStream ps) {
    // Two arguments are the minimum for any subcommand; the exact counts are enforced inside
    // execGet and execSet.
    if (params.length < 2) {
      printUsage(ps);
      return;
    }
    
    int nodeid = 0;
    try {
      nodeid = Integer.parseInt(params[1]);
    }
    catch(NumberFormatException e) {
      ps.println("Incorrect input number value for 'NodeId' parameter.");
      printUsage(ps);
      return;
    }
    ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
    if (dev == null) {
      ps.println("No device with id: " + nodeid);
      printUsage(ps);
      return;
    }
    // 67 = Thermostat Setpoint command class
    CCThermostatSetPoint tsp = (CCThermostatSetPoint)self.getZWaveCommandClass(dev, 67, 0);
    if (tsp == null) {
      ps.println("Device with id: " + nodeid + " does not support Thermostat Setpoint class");
      printUsage(ps);
      return;
    }

    // No count check here: each exec method validates its own argument count, and list ignores any
    // extra arguments.
    if (params[0].equals(COMMAND_GET)) {
      execGet(params, ps, nodeid, tsp);
    } else if (params[0].equals(COMMAND_SET)) {
      execSet(params, ps, nodeid, tsp);
    } else if (params[0].equals(COMMAND_LIST)) {
      execList(ps, nodeid, tsp);
    } else {
      printUsage(ps);
    }
  }
  
  public CommandInfo getCommandInfo() {
    return new CommandInfo(
            new String[] {"thermostatsetpoint", "tsp"},
            "Operate on thermostat setpoint class.",
            new String[] {
            "get", "Execute get command",
            "set", "Execute set command",
            "list", "List the supported setpoints",
            "nodeId", "ZWave node to send the command to",
            "type", "Type of set point",
            "scale", "C or F",
            "value", "The actual value"
            });
  }

  private void execGet(String[] params, PrintStream ps, int nodeid, CCThermostatSetPoint tsp)
  {
    // get expects exactly "get nodeId type".
    if(params.length != 3)
    {
      printUsage(ps);
      return;
    }

    try{
      int type = Integer.parseInt(params[2], 10);
      CCThermostatSetPoint.SetPoint sp = tsp.getSetPoint(type);
      double val = sp.value;
      // The device reports an integer plus a number of decimal places; for example, value 215 with
      // precision 1 gives 215 / 10^1 = 21.5.
      if(sp.precision > 0){
        val = (double)sp.value / Math.pow(10, sp.precision);
      }
      // A scale of 0 is labelled C, and any other scale F.
      ps.println("type: " + sp.setPointType + ", value: " + val + ((sp.scale == 0)? "C" : "F"));
    }catch(NumberFormatException e){
      ps.println("Incorrect or not suppored setpoint type.");
    }catch(IOException ioe){
      ps.println("Unable to send command to node: " + nodeid + ". Error: " + ioe.getMessage());
    }
  }
  
  private void execSet(String[] params, PrintStream ps, int nodeid, CCThermostatSetPoint tsp)
  {
    // set expects exactly "set nodeId type scale value".
    if(params.length != 5)
    {
      printUsage(ps);
      return;
    }

    try{
      int type = Integer.parseInt(params[2]);
      // Only the first character counts: "C" or "c" selects scale 0, and anything else, such as
      // "F" or "X", selects 1.
      char scale = params[3].charAt(0);// F, f , C, c
      double value = Double.parseDouble(params[4]);
      int val = (int) value;
      // The precision shrinks as the whole part grows: below 100, two decimals (21.5 becomes 2150,
      // p = 2); below 10000, one (150.3 becomes 1503, p = 1); otherwise none (12345 becomes 12345,
      // p = 0).
      int z = val < 100 ? 100 : (val < 10000 ? 10 : 1);
      int p = val < 100 ? 2 : (val < 10000 ? 1 : 0);
      // Math.round on the scaled double avoids truncation errors; 21.57 × 100 could otherwise come
      // out as 2156.
      val = (int)Math.round(value * z);
      tsp.setSetPoint(type, p, scale != 'C' && scale != 'c' ? 1 : 0, 2, val);
    }catch(NumberFormatException e){
      ps.println("Incorrect input parameter. Have a look at help for more information.");
    }catch(IOException ioe){
      ps.println("Unable to send command to node: " + nodeid + ". Error: " + ioe.getMessage());
    }
  }
  
  private void execList(PrintStream ps, int nodeid, CCThermostatSetPoint tsp)
  {
    try{
      byte[] mask = tsp.getSupportedTypes();
      // getSupportedTypes returns the raw mask from the device, and parseSupportedTypes turns it
      // into the list of type numbers printed below.
      int[] types = tsp.parseSupportedTypes(mask);
      ps.print("Supported Types: ");
      // Types are printed comma-separated on one line, with no separator after the last; an empty
      // list prints only the label.
      for(int i=0; i<types.length; i++){
        ps.print(types[i]);
        if(i != types.length - 1){
          ps.print(", ");
        }
      }
      ps.println();
    }catch(IOException ioe){
      ps.println("Unable to send command to node: " + nodeid + ". Error: " + ioe.getMessage());
    }
  }
  
  private void printUsage(PrintStream ps)
  {
    // The three usage lines are built into one string and printed together.
    StringBuffer sb = new StringBuffer();
    sb.append("USAGE:\r\n\tthermostatsetpoint get nodeId type");
    sb.append("\r\n\tthermostatsetpoint set nodeId type scale value");
    sb.append("\r\n\tthermostatsetpoint list nodeId");
    ps.println(sb.toString());
  }
}

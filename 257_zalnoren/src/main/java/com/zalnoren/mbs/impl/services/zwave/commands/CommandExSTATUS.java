/*
 * Handles the "status" console command: it parses one node id, looks the device up through the
 * controller and prints the device's basic value. If the device has no basic class at endpoint 0,
 * it lists the endpoints its multi-channel class reports and prints the basic value of each one.
 * Usage errors, unknown nodes, non-numeric ids and IOExceptions are reported as text on the given
 * PrintStream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.BasicInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
* Provides ability to the user to request a ZWave device's status to be send. 
*/
@LogSource
public class CommandExSTATUS implements CommandEx
{
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExSTATUS.class);
  /**
   * Created eagerly when the class loads; getInstance hands out this same object, so the command
   * keeps no per-call state and works only on its arguments.
   */
  private static CommandEx instance = new CommandExSTATUS();

  /**
   * Return single instance of this class.
   * @return The single instance of this class 
   */
  public static CommandEx getInstance() {
    return instance;
  }

  public CommandInfo getCommandInfo()
  {
    return new CommandInfo(new String[] {"status", "stat"}, "Requests a ZWave device's status.", new String[]{"nodeId","ZWave node to send the command to."});
  }
  
  public void execute(ZWavePluggableCommands self, final String[] params, PrintStream pStream)
  {
    if (params.length != 1) {
      pStream.println("USAGE:\tstatus nodeId");
      return;
    }
    
    // Declared outside the try so the IOException handler can still name the node in its message.
    int nodeid = 0;
    try {
      nodeid = Integer.parseInt(params[0]);
      ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
      if(dev != null){
        // Endpoint 0 is checked first, straight on the device; only when that yields null do the
        // fallbacks below go through self.getZWaveCommandClass.
        BasicInfo bi = (BasicInfo)dev.getZWaveCommandClass(BasicInfo.COMMAND_CLASS_BASIC, 0);
        if(bi != null){
          pStream.println("Status of node " + nodeid + ": " + bi.get());
        } else {
          CCMultiChannel mc = (CCMultiChannel)self.getZWaveCommandClass(dev, CCMultiChannel.COMMAND_CLASS_MULTICHANNEL, 0);
          if (mc != null) {
            // Each returned endpoint number is queried in turn; an empty array prints nothing at
            // all.
            int[] endpoints = mc.getCachedClassEndpoints(32);
            for (int i = 0; i < endpoints.length; i++) {
              bi = (BasicInfo)self.getZWaveCommandClass(dev, BasicInfo.COMMAND_CLASS_BASIC, endpoints[i]);
              // A missing basic class on one endpoint prints " Unknown" for it, and the loop still
              // goes on to the remaining endpoints.
              pStream.println("Status of Endpoint(" + endpoints[i] + "): " + ((bi != null)?("" + bi.get()): " Unknown"));
            }
          }
          else {
            pStream.println("The command is not supported by the device.");
          }
        }
      } else {
        pStream.println("No device with node id " + nodeid + ".");
      }
    }
    catch(NumberFormatException e) {
      pStream.println("You have to specify a valid node.");
    }
    catch(IOException ioe){
      pStream.println("Unable to get status of node: " + nodeid + ". Error: " + ioe.getMessage());
    }
  }
}

/*
 * Console command "batterylevel" (alias "bl") that takes exactly one node id and resolves the
 * device through self.ctrl. It fetches command class 0x80, instance 0, as a BatteryInfo and reads
 * its level. The level is printed as a percentage, except that 255 is reported as low battery.
 * Missing devices, a missing command class, bad numbers and IOException each get their own
 * message.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.BatteryInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Retrieves the battery level from a given node.
 * 
 */
@LogSource
public class CommandExBATTERY implements CommandEx {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExBATTERY.class);
    
    /**
     * Single shared instance, created at class initialisation and returned by getInstance.
     */
    private static CommandEx in;

    static {
        CommandExBATTERY classEx = new CommandExBATTERY();
        in = classEx;
    }

    public static CommandEx getInstance() {
        return in;
    }

    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        int nodeid = 0;

        try {
            // Exactly one parameter is accepted; extra parameters also get the "missing nodeId"
            // message.
            if (params.length != 1) {
                pStream.println("USAGE:\tmissing nodeId");
                return;
            }

            nodeid = Integer.parseInt(params[0]);
            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            if (dev != null) {
                BatteryInfo bi = (BatteryInfo) self.getZWaveCommandClass(dev,
                        0x80, 0);
                if (bi != null) {
                    int level = bi.get();
                    // 255 is treated as a flag, not a percentage: level 40 prints "battery level
                    // is 40%", while 255 prints the low-battery message.
                    if (level == 255) {
                        pStream.println("Node " + nodeid + " has battery low.");
                    } else {
                        pStream.println("Node " + nodeid + " battery level is " + level + '%');
                    }
                } else {
                    pStream.println("The device does not support get battery level command.");
                }
            } else {
                pStream.println("No device with node id " + nodeid + ".");
            }
        } catch (NumberFormatException e) {
            pStream.println("You have to specify a valid node.");
        } catch (IOException ioe) {
            pStream.println("Communication error: " + ioe.getMessage());
        }
    }

    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] { "batterylevel", "bl" },
                "Gets battery level for a given node.", new String[] { "nodeId", "ZWave node." });
    }
}

/*
 * Implements the "on" console command, the counterpart of the off command. It parses a single node
 * id, resolves the device through self.ctrl, obtains its Basic command class object and sends
 * level 255. Every outcome, from a bad argument count to an I/O failure, is reported as one line
 * on the given stream instead of being thrown.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.BasicInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * System command implementation to send ON command. 
 * 
 */
@LogSource
public class CommandExON implements CommandEx {

    /** Logger */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExON.class);

    /**
     * Single shared instance returned by getInstance. No per-call state is stored, so reuse across
     * calls is harmless.
     */
    private static CommandEx in = new CommandExON();

    /**
     * Returns instance of this class
     * 
     * @return the single instance of the this class
     */
    public static CommandEx getInstance() {
        return in;
    }

    /**
     * Executes the command
     * 
     * @param self - the zwave service implementation instance
     * @param params - command parameters
     * @param pStream the stream to print result to
     */
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        // Any count other than one prints the usage line. For example, "on" alone or "on 3 4"
        // sends nothing.
        if (params.length != 1) {
            pStream.println("USAGE:\ton nodeId");
            return;
        }
        // Kept outside the try so the IOException message can include it. Any I/O error can only
        // follow a successful parse, so the value shown is the real id.
        int nodeid = 0;
        try {
            nodeid = Integer.parseInt(params[0]);
            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            if (dev != null) {
                BasicInfo bi = (BasicInfo) self.getZWaveCommandClass(dev, BasicInfo.COMMAND_CLASS_BASIC, 0);
                if (bi != null) {
                    // Level 255 is sent through the Basic command class, where the off command
                    // sends 0.
                    bi.set(255);
                    pStream.println("The command ON is sent successfully!");
                } else {
                    pStream.println("This device does not support Basic Command Class.");
                }
            } else {
                pStream.println("No device with node id " + nodeid + ".");
            }
        } catch (NumberFormatException e) {
            // Triggered by an argument that is not a decimal int, for example "x" or an empty
            // string.
            pStream.println("You have to specify a valid node.");
        } catch (IOException ioe) {
            pStream.println("Unable to send ON command to node: " + nodeid + ". Error: " + ioe.getMessage());
        }
    }

    /**
     * @see CommandEx#getCommandInfo()
     */
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] { "on" },
                "Switch ON a ZWave device.",
                new String[] {
                    "nodeId", "ZWave node to send the command to."
                });
    }

}

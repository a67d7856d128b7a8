package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * System command implementation to remove a ZWave node. 
 * The nodeId is specified by the first parameter. 
 * The node is assumed to be failed. You may check if a node is failed
 * by the 'isfailed' command.
 * 
 * 
 */
@LogSource
public class CommandExREMOVEFAILEDNODE implements CommandEx {

    /** Logger */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExREMOVEFAILEDNODE.class);

    /**
     * One shared instance is created at class load and handed out by getInstance.
     */
    private static CommandEx in = new CommandExREMOVEFAILEDNODE();

    /**
     * Returns instance of this class
     * 
     * @return the single instance of the this class
     */
    public static CommandEx getInstance() {
        return in;
    }

    /**
     * Executes a System Commands implementation
     * 
     * @param self - the zwave service implementation instance
     * @param params - command parameters
     * @param pStream the stream to print result to
     */
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        // Exactly one argument, the node id, is accepted; anything else prints usage only.
        if (params.length != 1) {
            pStream.println("USAGE:\tremovefailednode nodeId");
            return;
        }
        int nodeid = 0;
        try {
            nodeid = Integer.parseInt(params[0]);
            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            // The node must be known to ctrl before removal is requested; the removal call itself
            // goes through the separate controller field.
            if (dev != null) {
                // No failed-node check is made here; the help text leaves that to the user via
                // isfailed.
                self.controller.removeFailedNode(nodeid);
                // "done." is printed whenever removeFailedNode returns without an IOException.
                pStream.println("done.");
            } else {
                pStream.println("No device with node id " + nodeid + ".");
            }
        } catch (NumberFormatException e) {
            pStream.println("You have to specify a valid node.");
        } catch (IOException ioe) {
            pStream.println("Communication error: " + ioe.getMessage());
        }
    }

    /**
     * @see CommandEx#getCommandInfo()
     */
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] {"removefailednode", "rfn"},
                "Remove failed node. You MUST check if the node is failed with isfailed command.",
                new String[] {
                    "nodeId", "ZWave node to remove."
                });
    }


}

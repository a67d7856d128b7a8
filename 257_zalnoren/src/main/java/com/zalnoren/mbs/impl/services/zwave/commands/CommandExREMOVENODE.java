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
 * 
 * You may specify -f option to make an attempt to remove a 
 * Sleeping node. However there is no guarantee the node will be 
 * be removed as a sleeping node could be awaken and commands switched.
 * 
 * 
 * 
 */

@LogSource
public class CommandExREMOVENODE implements CommandEx {

    /** Logger */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExREMOVENODE.class);
    
    private static final String USAGE_INFO = "USAGE:\tremovenode [-f] nodeId" ;

    /**
     * One shared instance is created at class load and handed out by getInstance.
     */
    private static CommandEx in = new CommandExREMOVENODE();

    /**
     * Returns instance of this class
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
        // One or two arguments are accepted: the node id, optionally with -f, in either order.
        if (params.length > 0 && params.length < 3) {
            boolean forceSleepingRemove = false;
            String nodeString = null;
            // Any argument other than -f becomes the node id; if two non-flag values are given the
            // later one wins, and "-f -f" leaves nodeString null.
            for (int i = 0; i < params.length; i++) {
                if (params[i].equals("-f")) {
                    forceSleepingRemove = true;
                } else {
                    nodeString = params[i];
                }
            }
            try {
                // A null nodeString, from "-f" alone or "-f -f", makes parseInt throw
                // NumberFormatException, reported below as "null" not being a valid node id.
                int nodeId = Integer.parseInt(nodeString);
                ZWaveDevice dev = self.ctrl.getDeviceById(nodeId);
                if (dev != null) {
                    // The boolean from removeNode selects the message; -f asks it to try even a
                    // sleeping node.
                    pStream.println((self.controller.removeNode(nodeId, forceSleepingRemove) ? "Node removed" : "Unable to remove node"));
                } else {
                    pStream.println("No device with node id " + nodeId + "!\r\n");
                    pStream.println(USAGE_INFO);
                }
            }catch (NumberFormatException e) {
                pStream.println("\"" + nodeString + "\" is not a valid node id!");
            } catch (IOException e) {
                pStream.println("Communication error: " + e.getMessage());
            }
        } else {
            pStream.println("Invalid options specified!");
            pStream.println(USAGE_INFO);
        }
    }

    /**
     * @see CommandEx#getCommandInfo()
     */
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] {"removenode", "rn"},
                "Tries to remove a node.\r\n" +
                "Internally 'isfailed' command is invoked to check if the node is failde. And" +
                " if the node has failed then 'removefailednode' command is executed.\r\n" +
                "By default this command will refuse to remove sleeping nodes since they may" +
                " appear as failed while in sleeping state. But you can pass -f option to make an" +
                " attpempt to remove the sleeping node." +
                "However if the device is awake at the moment the command will fail to remove it",
                new String[] {
                    "nodeId", "ZWave node to remove.", "[-f]", "If an attpempt to remove a sleeping device should be made."
                });
    }
}

/*
 * Implements the "powerlevel" console command. Its first argument picks one of four operations
 * (get, set, gettn, settn) and its second is the target node id. execute validates in a fixed
 * order: argument count, node id parse, device lookup, then the PowerLevel command class object.
 * Only after all four checks pass is the subcommand matched, each with an exact argument count.
 * Reports and errors go to the given stream, and getCommandInfo and printUsage describe the same
 * keywords that execute dispatches on.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCPowerLevel;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The System Command implementation for the functionality of
 * Powerlevel Command Class
 *
 */
@LogSource
public class CommandExPOWERLEVEL implements CommandEx {

    /** Logger */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExPOWERLEVEL.class);

    /**
     * Subcommand keywords compared against params[0]. getCommandInfo reuses these constants, so
     * the help text lists the same words execute accepts.
     */
    private static final String GET = "get";

    private static final String SET = "set";

    private static final String TEST_NODE_GET = "gettn";

    private static final String TEST_NODE_SET = "settn";

    /**
     * Single shared instance returned by getInstance.
     */
    private static CommandEx in = new CommandExPOWERLEVEL();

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
     * @param self the zwave service implementation instance
     * @param params command parameters
     * @param pStream the stream to print result to
     */
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        try {
            // A subcommand and a node id are needed before anything is looked up. The exact count
            // for each subcommand is checked later, per branch.
            if (params.length < 2) {
                printUsage(pStream);
                return;
            }
            int nodeid = 0;
            try {
                nodeid = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                pStream.println("Specified nodeID is not a correct number.");
                printUsage(pStream);
                return;
            }
            // The node is resolved before the subcommand is inspected. So "foo 3" with no node 3
            // reports the missing device, not an unknown subcommand.
            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            if (dev == null) {
                pStream.println("No device with id: " + nodeid);
                printUsage(pStream);
                return;
            }
            CCPowerLevel ccPwLvl = (CCPowerLevel) self.getZWaveCommandClass(dev, CCPowerLevel.COMMAND_CLASS_POWERLEVEL, 0);
            if (ccPwLvl == null) {
                pStream.println("Device with id: " + nodeid + " does not support PowerLevel Command class.");
                printUsage(pStream);
                return;
            }

            // Each branch requires both its keyword and an exact length. For example, "get 3 1"
            // has three arguments, matches no branch and falls through to printUsage.
            if (params[0].equals(GET) && params.length == 2) {
                try {
                    CCPowerLevel.PowerLevelReport report = ccPwLvl.getPowerLevel();
                    pStream.println(report.toString());
                } catch (IOException ioe) {
                    pStream.println("Unable to get power level of node " + nodeid + ". Error: " + ioe.getMessage());
                }
            }
            else if (params[0].equals(SET) && params.length == 4) {
                try {
                    // Example: "set 3 2 10" gives powerLevel 2 and timeout 10. Nothing is printed
                    // on success, only on a parse or I/O failure.
                    int powerLevel = Integer.parseInt(params[2]);
                    int timeout = Integer.parseInt(params[3]);
                    ccPwLvl.setPowerLevel(powerLevel, timeout);
                } catch (NumberFormatException e) {
                    pStream.println("Some incorrect input number argument(s) when set PowerLevel Command.");
                }
                catch (IOException ioe) {
                    pStream.println("Unable to set power level to node " + nodeid + ". Error: " + ioe.getMessage());
                }
            }
            else if (params[0].equals(TEST_NODE_GET) && params.length == 2) {
                try {
                    CCPowerLevel.TestNodePowerLevelReport report = ccPwLvl.getTestNodePowerLevel();
                    pStream.println(report.toString());
                } catch (IOException ioe) {
                    pStream.println("Unable to get test node power level of " + nodeid + ". Error: " + ioe.getMessage());
                }
            }
            else if (params[0].equals(TEST_NODE_SET) && params.length == 5) {
                try {
                    // Arguments after the node id are read in order. "settn 3 7 1 20" asks node 3
                    // to send 20 test frames to node 7 at power level 1.
                    int testNodeId = Integer.parseInt(params[2]);
                    int powerLevel = Integer.parseInt(params[3]);
                    int frameCount = Integer.parseInt(params[4]);
                    ccPwLvl.setTestNodePowerLevel(testNodeId, powerLevel, frameCount);
                } catch (NumberFormatException nfe) {
                    pStream.println("Some incorrect input number argument(s) when set TestNode PowerLevel Command. Error: " + nfe.getMessage());
                } catch (IOException ioe) {
                    pStream.println("Unable to set power level to node " + nodeid + ". Error: " + ioe.getMessage());
                }
            }
            else {
                printUsage(pStream);
            }
        } catch (Throwable t) {
            // Any other throwable is printed as a stack trace to the command's stream instead of
            // reaching the caller. This includes a ClassCastException from the casts above.
            t.printStackTrace(pStream);
        }
    }

    /**
     * @see CommandEx#getCommandInfo()
     */
    public CommandInfo getCommandInfo() {
        // The first array holds the names "powerlevel" and "pl". The last array alternates
        // parameter names with their descriptions, two strings per entry.
        return new CommandInfo(new String[] {"powerlevel", "pl"},
                "Defines RF transmit power control that is useful when installing or testing a network.",
                new String[] {
            "nodeId", "ZWave node to send the command to. Decimal format is used.",
            GET, "Gets the current power level in use by the node.",
            SET, "Sets a power level and timeout for this power level before returning the power level defined by the application.",
            "powerlevelVal", "The power level indicator value to set. Decimal format is used.",
            "timeout", "The time in seconds the node should keep the Power level before resetting to normal Power level." +
                "Valid values: from 1 to 255 seconds.Decimal format is used.",
            TEST_NODE_GET, "Rsequest for the result of the latest PowerLevel Test Node Set Command effectuated.",
            TEST_NODE_SET, "Instructs the destination node to transmit a number of test frames to the specified nodeID with the RF power level specified.",
                "testNodeId", "The test nodeID that receives the transmitted test frames. Decimal format is used.",
                "testFrameCount", "The number of test frames to transmit to test nodeID. Decimal format is used."
        });
    }


    /**
     * Prints to a stream the correct useage sequence of parameters to call the command.
     *
     * @param ps stream
     */
    private void printUsage(PrintStream ps) {
        // Lines are joined with \r\n, and the final println adds the line separator after the last
        // one.
        StringBuffer buff = new StringBuffer();
        buff.append("USAGE:\r\n");
        buff.append("\tpowerlevel get nodeId ").append("\r\n");
        buff.append("\tpowerlevel set nodeId powerLevelVal timeout ").append("\r\n");
        buff.append("\tpowerlevel gettn nodeId ").append("\r\n");
        buff.append("\tpowerlevel settn nodeId " + "testNodeId powerLevelVal testFrameCount");
        ps.println(buff.toString());
    }

}

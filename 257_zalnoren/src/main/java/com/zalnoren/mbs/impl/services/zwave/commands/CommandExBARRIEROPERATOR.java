/*
 * Console command "barrieroperator" (alias "bo") that reads a subcommand and a node id and
 * resolves the device through self.ctrl. It fetches the barrier operator command class, preferring
 * the secure variant, then dispatches to one of five actions. Dispatch needs both the subcommand
 * word and an exact parameter count to match. Each action helper parses its own extra parameters
 * and prints either the result or an error that includes the node id. The whole of execute is
 * wrapped in a Throwable catch that prints the stack trace to the command's output stream, so
 * failures are reported there and are not thrown to the caller. One shared instance comes from the
 * static block through getInstance.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBarrierOperator;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExBARRIEROPERATOR implements CommandEx {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExBARRIEROPERATOR.class);

    /**
     * Single shared instance, created at class initialisation and returned by getInstance.
     */
    private static CommandEx in;
    static {
        CommandExBARRIEROPERATOR classEx = new CommandExBARRIEROPERATOR();
        in = classEx;
    }
    public static CommandEx getInstance() {
        return in;
    }
    /**
     * params[0] is the subcommand and params[1] the node id; later positions depend on the
     * subcommand.
     */
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        try {

            // Only the count is checked here, before the subcommand is validated. An unknown word
            // with a valid node id therefore still goes through device lookup and the command
            // class fetch before usage is printed.
            if (params.length < 2) {
                printUsage(pStream);
                return;
            }

            // The node id is parsed in its own try block so a bad id gets a specific message
            // before usage.
            int nodeid = 0;
            try {
                nodeid = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                pStream.println("Node id is not a number");
                printUsage(pStream);
                return;
            }
            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            if (dev == null) {
                pStream.println("No device with id: " + nodeid);
                printUsage(pStream);
                return;
            }

            // The Barrier Operator command class is fetched through the secure variant when that
            // is available. A null result means the device lacks the class, and no subcommand runs.
            CCBarrierOperator ccBarrierOperator = (CCBarrierOperator) self
                    .getSecureCommandClassIfAvailable(dev, CCBarrierOperator.COMMAND_CLASS_BARRIER_OPERATOR, 0);
            if (ccBarrierOperator == null) {
                pStream.println("Device with id: " + nodeid
                        + " does not support BarrierOperator command class.");
                printUsage(pStream);
                return;
            }

            // Each subcommand requires an exact length. For example, "bo set 4" has length 2 and
            // "bo get 4 x" has length 3, and both end in printUsage.
            if (params[0].equals("get") && params.length == 2) {
                try {
                    pStream.println("Barrier State: " + ccBarrierOperator.getState());
                } catch (IOException ioe) {
                    pStream.println("Unable to get state of barrier node: " + nodeid
                            + ". Error: " + ioe.getMessage());
                }
            } else if (params[0].equals("set") && params.length == 3) {
               execSet(params, pStream, nodeid, ccBarrierOperator);
            } else if (params[0].equals("suppsignaltypes") && params.length == 2) {
                execGetSupportedSignalingSubsystemTypes(params, pStream, nodeid, ccBarrierOperator);
            } else if (params[0].equals("getsignalstate") && params.length == 3) {
                execGetSignalingSubsystemState(params, pStream, nodeid, ccBarrierOperator);
            } else if (params[0].equals("setsignalstate") && params.length == 4) {
                execSetSignalingSubsystemState(params, pStream, nodeid, ccBarrierOperator);
            } else {
                printUsage(pStream);
            }
        } catch (Throwable t) {
            t.printStackTrace(pStream);            
        }
    }


    /**
     * The third array alternates a subcommand or parameter name with its description; the names
     * must match the words tested in execute.
     */
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] { "barrieroperator", "bo" },
                "Operate on BarrierOperator command class.", new String[] { "get",
                        "Requests the current state of the barrier. The returned state could be one of "
                                + "the following values: Closed(0), Closing(252), Stopped(253), Opening(254), Opened(255). "
                                + "A value between 1 - 99 is also allowed. The values between 1-99 show at what exactly position "
                                + "the barrier is STOPPED. The unit of the values between 1-99 is %. The meaning of the values between "
                                + "1-99 is the following: 1% (Near Closed), 99% (Near Open).", "set",
                        "Sets the state of the barrier. Allowed target state values are: OPENED(255) and CLOSED(0).",
                        "suppsignaltypes",
                        "Returns a bit mask of signaling subsystems supported by the barrier device.",
                        "getsignalstate",
                        "Returns the state of the signaling subsystem for the specified type.",
                        "setsignalstate",
                        "Turns ON/OFF the signaling subsystem for the specified type.", "nodeId",
                        "The target barrier operator node from the Z-Wave network.",
                        "targetState",
                        "The target state of the barrier. The allowed values are: OFF(0)and ON(255).",
                        "signalingSubsystemType",
                        "The type of the signaling subsystem. The allowed values are: AUDIBLE(1) and VISUAL(2).",
                        "signalingSubsystemState",
                        "The state of the signaling subsystem. The allowed values are: OFF(0)and ON(255)." });
    }

    /**
     * Lines are joined with "\r\n" and printed in a single println call.
     */
    private void printUsage(PrintStream ps) {
        StringBuffer sb = new StringBuffer();
        sb.append("USAGE:");
        sb.append("\r\n\tbo get              nodeId");
        sb.append("\r\n\tbo set              nodeId targetState");
        sb.append("\r\n\tbo suppsignaltypes  nodeId");
        sb.append("\r\n\tbo getsignalstate   nodeId signalingSubsystemType");
        sb.append("\r\n\tbo setsignalstate   nodeId signalingSubsystemType signalingSubsystemState");
        ps.println(sb.toString());
    }   

    /**
     * The parsed state goes to setState unchanged; no range check is made here, and nothing is
     * printed on success.
     */
    private void execSet(String[] params, PrintStream pStream, int nodeid, CCBarrierOperator ccBarrierOperator) {
        int state;
        try {
            state = Integer.parseInt(params[2]);
            ccBarrierOperator.setState(state);
        } catch (NumberFormatException e) {
            pStream.println("You have to specify a valid state value.");
        } catch (IOException ioe) {
            pStream.println("Unable to set state to barrier node: " + nodeid + ". Error: "
                            + ioe.getMessage());
        }
    }

    /**
     * The returned bytes are shown as bit groups by printBits rather than as numbers.
     */
    private void execGetSupportedSignalingSubsystemTypes(String[] params, PrintStream pStream,
            int nodeid, CCBarrierOperator ccBarrierOperator) {
        try {
            byte[] supportedTypes = ccBarrierOperator.getSupportedSignalingSubsystemTypes();
            pStream.println("Supported Signaling Subsystem Types: " + printBits(supportedTypes));
        } catch (IOException ioe) {
            pStream.println("Unable to get supported signaling subsystem types of node " + nodeid
                    + ". Error: " + ioe.getMessage());
        }
    }

    /**
     * params[2] is the subsystem type and params[3] the state. Both are parsed before
     * setSignalingSubsystemState is called, so a bad state value means no request is sent at all.
     */
    private void execSetSignalingSubsystemState(String[] params, PrintStream pStream, int nodeid, CCBarrierOperator ccBarrierOperator) {
        int signalingSubsystemType;
        int signalingSubsystemState;
        try {
            signalingSubsystemType = Integer.parseInt(params[2]);
            signalingSubsystemState = Integer.parseInt(params[3]);
            ccBarrierOperator.setSignalingSubsystemState(signalingSubsystemType,
                    signalingSubsystemState);
        } catch (NumberFormatException e) {
            pStream.println("You have to specify valid 'type' and 'state' values.");
        } catch (IOException ioe) {
            pStream.println("Unable to set state of the specified signaling subsystem for barrier node: " 
                            + nodeid + ". Error: " + ioe.getMessage());
        }
    }

    /**
     * params[2] is the subsystem type; the state returned by the device is printed as an int.
     */
    private void execGetSignalingSubsystemState(String[] params, PrintStream pStream, int nodeid, CCBarrierOperator ccBarrierOperator) {
        int type;
        try {
            type = Integer.parseInt(params[2]);
            int signalingSubsystemState = ccBarrierOperator.getSignalingSubsystemState(type);
            pStream.println("Signaling Subsystem State: " + signalingSubsystemState + ".");
        } catch (NumberFormatException e) {
            pStream.println("You have to specify a valid type value.");
        } catch (IOException ioe) {
            pStream.println("Unable to turn ON/OFF the specified signaling subsystem of barrier node: " 
                                + nodeid + ". Error: " + ioe.getMessage());
        }
    }


    /**
     * Writes each byte as eight binary digits, most significant bit first, followed by a space.
     * For example, {0x03, 0x10} gives "00000011 00010000 ". An empty array yields an empty buffer;
     * the initial capacity of 8 grows as needed.
     */
    private StringBuffer printBits(byte[] params) {
        StringBuffer buff = new StringBuffer(8);

        int currentBit;
        for (int i = 0; i < params.length; i++) {
            for (int j = 7; 0 <= j; j--) {
                // Masking with 1 << j for j up to 7 reads the right bit even for negative bytes:
                // (byte)0x80 is -128, and -128 & 128 is 128, so the top digit is 1.
                currentBit = ((params[i] & (1 << j)) != 0) ? 1 : 0;
                buff.append(currentBit);
            }
            buff.append(" ");
        }

        return buff;
    }
}

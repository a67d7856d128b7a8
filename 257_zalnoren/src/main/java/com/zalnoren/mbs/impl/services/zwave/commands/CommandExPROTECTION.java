/*
 * Implements the "protection" console command. params[0] selects one of seven operations (get,
 * set, getsupp, getec, setec, gett, sett) and params[1] is the node id. execute first checks the
 * argument count, parses the id, looks up the device and its Protection command class object, and
 * reads the class version the device reports. That version gates the exclusive-control and timeout
 * operations, and execSet uses it to choose between the one-state and two-state set. An unknown
 * operation prints usage, and all results and errors are printed to the given stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCProtection;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The System Command implementation for the functionality of the command class 'Protection'.
 *
 */
@LogSource
public class CommandExPROTECTION implements CommandEx {

    /** Logger */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExPROTECTION.class);

    /**
     * Single shared instance returned by getInstance. Nothing is kept between calls.
     */
    private static CommandEx in = new CommandExPROTECTION();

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
     * @param self the ZWavePluggableCommands instance
     * @param params command parameters
     * @param pStream the stream to print result to
     */
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        try {
            // A subcommand and a node id are the minimum. Each branch below then checks its own
            // exact length.
            if (params.length < 2) {
                printUsage(pStream);
                return;
            }
            int nodeid = 0;
            try {
                // On a non-numeric id, e.g. "get x", the message and usage are printed and nothing
                // is sent.
                nodeid = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                pStream.println("Node id is not a number.");
                printUsage(pStream);
                return;
            }
            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            if (dev == null) {
                pStream.println("No device with id: " + nodeid);
                printUsage(pStream);
                return;
            }
            // Unlike the other early exits here, a device without the Protection class gets a
            // message but no usage text.
            CCProtection ccProtection = (CCProtection) self.getZWaveCommandClass(dev, CCProtection.COMMAND_CLASS_PROTECTION, 0);
            if (ccProtection == null) {
                pStream.println("Device with id: " + nodeid + " does not support 'Protection' command class.");
                return;
            }
            // The version comes from the device record, with the service's isSecure flag passed
            // along.
            int version = dev.getVersion(CCProtection.COMMAND_CLASS_PROTECTION, self.isSecure);
            // A result of -1 becomes 1, so in that case the version-gated operations below are
            // refused. For example, -1 becomes 1 and getec prints the failure text.
            version = (version == -1) ? 1 : version;
            
            if (params[0].equals("get") && params.length == 2) { // get
                try {
                    CCProtection.ProtectionReportV1 rep = ccProtection.getState();
                    pStream.println(rep.toString());
                } catch (IOException ioe) {
                    pStream.println("Unable to get protection state(s) of node: " + nodeid + ". Error: " + ioe.getMessage());
                }
            } else if (params[0].equals("set") && (params.length == 3 || params.length == 4)) { // set
                execSet(params, pStream, ccProtection, version);
            } else if (params[0].equals("getsupp") && params.length == 2) { // getsupp
                try {
                    CCProtection.SupportedProtectionReport suppReport = ccProtection.getSupportedProtection();
                    pStream.println(suppReport.toString());
                } catch (IOException ioe) {
                    pStream.println("Unable to get supported protection of node: " + nodeid + ". Error: " + ioe.getMessage());
                }
            } else if (params[0].equals("getec") && params.length == 2) { // getec
                // this feature can be used only in version 2 of the CC
                if (version == 1) {
                    // Only version 1 is refused here, so any other reported version, 2 or above,
                    // proceeds. The return ends execute without printing usage.
                    pStream.println("Failed. This feature is supported only by Version 2 of CC 'Protection'. Check the supported version."); 
                    return;
                }
                try {
                    // The node id holding exclusive control is printed as a plain decimal number.
                    int exclControl = ccProtection.getExclusiveControl();
                    pStream.println("The node ID that has Exclusive Control: " + exclControl);
                } catch (IOException ioe) {
                    pStream.println("Unable to get the node ID that has Exclusive Control over the device: " + 
                            nodeid + ". Error: " + ioe.getMessage());
                }
            } else if (params[0].equals("setec") && params.length == 3) { // setec
                // this feature can be used only in version 2 of the CC
                if (version == 1) {
                    pStream.println("Failed. This feature is supported only by Version 2 of CC 'Protection'. Check the supported version."); 
                    return;
                }
                try {
                    // Example: "setec 5 12" names node 12 as the node with exclusive control over
                    // node 5. Nothing is printed on success.
                    int ecNodeId = Integer.parseInt(params[2]);
                    ccProtection.setExclusiveControl(ecNodeId);
                } catch (NumberFormatException nfe) {
                    pStream.println("Incorrect input number argument. Error: " + nfe.getMessage());
                } catch (IOException ioe) {
                    pStream.println("Unable to set the node ID that has Exclusive Control over the device: " + nodeid + 
                            ". Error: " + ioe.getMessage());
                }
            } else if (params[0].equals("gett") && params.length == 2) { // gett
                // this feature can be used only in version 2 of the CC
                if (version == 1) {
                    pStream.println("Failed. This feature is supported only by Version 2 of CC 'Protection'. Check the supported version."); 
                    return;
                }
                try {
                    int timeout = ccProtection.getTimeout();
                    // The remaining time is printed through Util.toHexString, not as a decimal
                    // value.
                    pStream.println("The remaining time in protection mode: " + Util.toHexString(timeout));
                } catch (IOException ioe) {
                    pStream.println("Unable to get the node ID that has Exclusive Control over the device: " + nodeid + 
                            ". Error: " + ioe.getMessage());
                }
            } else if (params[0].equals("sett") && params.length == 3) { // sett
                // this feature can be used only in version 2 of the CC
                if (version == 1) {
                    pStream.println("Failed. This feature is supported only by Version 2 of CC 'Protection'. Check the supported version."); 
                    return;
                }
                try {
                    // Parsed as decimal, e.g. "sett 5 30" passes 30 to setTimeout. Success prints
                    // nothing, only parse or I/O failures produce output.
                    int timeout = Integer.parseInt(params[2]);
                    ccProtection.setTimeout(timeout);
                } catch (NumberFormatException nfe) {
                    pStream.println("Incorrect input number argument. Error: " + nfe.getMessage());
                } catch (IOException ioe) {
                    pStream.println("Unable to set the timeout for protection mode in the node: " + nodeid + 
                            ". Error: " + ioe.getMessage());
                }
            } else {
                printUsage(pStream);
            }
            
        } catch (Throwable t) {
            // Any unexpected throwable ends as a stack trace on the command's stream rather than
            // propagating. This includes a ClassCastException from the cast above.
            t.printStackTrace(pStream);
        }
    }

    /**
     * @see CommandEx#getCommandInfo()
     */
    public CommandInfo getCommandInfo() {
        // The names "protection" and "prot" come first, then a description, then parameter names
        // and descriptions in alternating pairs.
        return new CommandInfo(new String[] {"protection", "prot"},
                "Used to protect a device against unintentionally control by e.g. a child. Version 2 is extended to specify whether a device can be controlled via RF Commands.",
                new String[] {
            "get", "Gets the protection state(s) from a device.",
            "set", "Sets the protection state in a device." +
                    " This operation has 2 versions. The simple version(v1) sets only the local protection state," +
                    " whereas the advanced version(v2) sets both local and RF protection states.",
            "getsupp", "Gets the supported protection features" +
                    "(exclusive control, timeout, supported local and RF protection states) from a device." +
                    " This operation is supported only for version 2 of 'Protection' command class.",
            "getec", "Gets the node ID of a Z-Wave device that has" +
                    " exclusive control over this device in protection mode." +
                    " This operation is supported only for version 2 of 'Protection' command class" +
                    " and also if the device supports 'exclusive control' feature.",
            "setec", "Sets the node ID of a Z-Wave device that" +
                    " can override the protection state in the current protected device." +
                    " This operation is supported only for version 2 of 'Protection' command class" +
                    " and also if the device supports 'exclusive control' feature.",
            "gett", "Gets the remaining time that this device" +
                    " will remain in protection mode." +
                    " This operation is supported only for version 2 of 'Protection' command class" +
                    " and also if the device supports 'timeout' feature.",
            "sett", "Sets the timeout for protection mode" +
                    " in this device." +
                    " This operation is supported only for version 2 of 'Protection' command class" +
                    " and also if the device supports 'timeout' feature.",
            "nodeId", "ZWave node to send the command to.",
            "protectionState/localProtectionState", 
            		"The protection state of the device.",
            "rfProtectionState", "The RF protection state of the device." +
                    " This field is used only in version 2 of 'Protection' command class.", 
            "exclusiveControlNodeId", "The node ID that has exclusive control over this device." +
                    " This node can override the RF protection state of the device and can control it" +
                    " regardless of the protection state." +
                    " This field is supported only for version 2 of 'Protection' command class" +
                    " and also if the device supports 'exclusive control' feature.",
            "timeout", "The time a device will remain in RF Protection mode." +
                    " This field is supported only for version 2 of 'Protection' command class" +
                    " and also if the device supports 'timeout' feature."
        });
    }

    /**
     * Prints to a stream the correct useage sequence of parameters to call the command.
     *
     * @param ps
     */
    private void printUsage(PrintStream ps) {
        // Each usage form is prefixed with \r\n\t, so the text starts with "USAGE:" and lists one
        // form per line. set appears twice, once for its one-state form and once for its two-state
        // form.
        StringBuffer sb = new StringBuffer();
        sb.append("USAGE:");
        sb.append("\r\n\tprotection get nodeId");
        sb.append("\r\n\tprotection set nodeId protectionState");
        sb.append("\r\n\tprotection set nodeId localProtectionState rfProtectionState");
        sb.append("\r\n\tprotection getsupp nodeId");
        sb.append("\r\n\tprotection getec nodeId");
        sb.append("\r\n\tprotection setec nodeId exclusiveControlNodeId");
        sb.append("\r\n\tprotection gett nodeId");
        sb.append("\r\n\tprotection sett nodeId timeout");
        ps.println(sb.toString());
    }

    /**
     * Sends the Protection set for a command that execute has already limited to three or four
     * arguments. version is the value execute computed after mapping -1 to 1.
     */
    private void execSet(String[] params, PrintStream pStream, CCProtection ccProtection, int version) {
        int nodeId = 0;
        try {
            // The id was already validated by execute. It is parsed again only so the I/O error
            // message can name the node.
            nodeId = Integer.parseInt(params[1]);
            int localProtState = Integer.parseInt(params[2]);
            // Three arguments always use the single-state form, whatever the reported version.
            if (params.length == 3) { // version 1 set
                ccProtection.setState(localProtState);
            }
            else if (params.length == 4 && version == 2) { // version 2 set
                int rfProtState = Integer.parseInt(params[3]);
                ccProtection.setState(localProtState, rfProtState);
            }
            else {
                // Reached only with four arguments and a version other than 2. The explanation is
                // followed by the usage text.
                pStream.println("Incompatibility between the version of 'Protection' command class and the input arguments. Check the supported version of 'Protection' CC.");
                printUsage(pStream);
            }
        } catch (NumberFormatException nfe) {
            // Covers a non-numeric state value, e.g. "set 5 x". Every parse comes before the send,
            // so no request has gone out at this point.
            pStream.println("Incorrect input number arguments. Error: " + nfe.getMessage());
        } catch (IOException ioe) {
            pStream.println("Unable to set protections state(s) of node: " + nodeId + ". Error: " + ioe.getMessage());
        }
    }
}

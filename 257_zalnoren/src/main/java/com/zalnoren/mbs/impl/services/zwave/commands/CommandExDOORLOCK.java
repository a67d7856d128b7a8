/*
 * Runs the "doorlock"/"dl" console command for a Z-Wave door lock, with four subcommands: geto,
 * seto, getc and setc. params[0] picks the subcommand and params[1] is the node id. The device is
 * looked up through self.ctrl and the class is taken from getSecureCommandClassIfAvailable.
 * Dispatch requires both the right subcommand and an exact argument count, and setc is handed to
 * execSetc for its extra validation. Any Throwable escaping these steps is printed as a stack
 * trace to pStream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCDoorLock;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Command for test access to Door Lock command class.
 * It is registered as command with name 'doorlock', but
 * it could be accessed by its short alias 'dl'.
 */
@LogSource
public class CommandExDOORLOCK implements CommandEx {
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExDOORLOCK.class);
    private static CommandEx in = new CommandExDOORLOCK();
    
    public static CommandEx getInstance() {
        return in;
    }

    // doorlock [geto | getc | seto | setc] nodeId [mode | operationType | outsideDoorHandlesState | insideDoorHandlesState]
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        // Catching Throwable keeps runtime failures, such as a failed cast below, from leaving the
        // console command. They are printed to pStream instead.
        try{
            // Every subcommand needs at least the subcommand name and the node id.
            if (params.length < 2) {
                printUsage(pStream);
                return;
            }
            
            // 1. Getting the device.
            int nodeid = 0;
            try {
                nodeid = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                pStream.println("Node id is not a number.");
                printUsage(pStream);
                return;
            }

            // A missing device prints usage as well as the error.
            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            if (dev == null) {
                pStream.println("No device with id: " + nodeid);
                printUsage(pStream);
                return;
            }

            // 2. Getting command class for the device (98 = 0x62, Door Lock).
            CCDoorLock ccDoorLock = (CCDoorLock) self.getSecureCommandClassIfAvailable(
                    dev, 98, 0);
            if (ccDoorLock == null) {
                pStream.println("Device with id: " + nodeid + " does not support Door Lock command class.");
                return;
            }
            
            // 3. Execution of the command stated through the parameters, printing any result
            //    to the command line.
            if (params[0].equals("geto") && params.length == 2) {
                try {
                    CCDoorLock.StateReport operRep = ccDoorLock.getState();
                    pStream.println(operRep.toString());
                    return;
                } catch (IOException ioe) {
                    pStream.println("Unable to get operation state of node: " + nodeid + ". Error: " + ioe.getMessage());
                    return;
                }                
            } else if (params[0].equals("seto") && params.length == 3) {
                try {
                    int mode = Integer.parseInt(params[2]);
                    ccDoorLock.setState(mode);
                    return;
                } catch (NumberFormatException nfe) {
                    pStream.println("Incorrect 'mode' argument. It must be a number.");
                    printUsage(pStream);
                } catch (IOException ioe) {
                    pStream.println("Unable to set operation mode of node: " + nodeid + ". Error: " + ioe.getMessage());
                    return;
                }
            } else if (params[0].equals("getc") && params.length == 2) {
                try {
                    CCDoorLock.ConfigurationReport configRep = ccDoorLock.getConfiguration();
                    pStream.println(configRep.toString());
                    return;
                } catch (IOException ioe) {
                    pStream.println("Unable to get door lock configuration of node: " + nodeid + ". Error: " + ioe.getMessage());
                    return;
                } 
            } else if (params[0].equals("setc") && (params.length == 5 || params.length == 7)) {
                execSetc(params, pStream, ccDoorLock);
                return;
            } else {
                printUsage(pStream);
                return;
            }
            
        } catch (Throwable t) {
            t.printStackTrace(pStream);
        }
    }

    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] { "doorlock", "dl" },
                "Secures/unsecures a lock type device, sets door lock configuration.",
                new String[] { 
                        "geto/getc", "Gets the operation mode/configuration of the door lock device.",
                        "seto/setc", "Sets the operation mode/configuration of the door lock device.",
                        "nodeId", "ZWave node to send the command to.",
                        "mode", "The new door lock mode that will be set to device. For 'seto' operation only.",
                        "operationType", "To set either Constant(1) or Timed(2) operation to device. For 'setc' operation only.", 
              "outsideDoorHandlesState", "To enable or disable the Outside Door Handlers that are implemented in the device. For 'setc' operation only.",
              "insideDoorHandlesState", "To enable or disable the Inside Door Handlers that are implemented in the device. For 'setc' operation only.",
              "lockTimeoutMinutes", "Number of minutes the lock stays unsecured. If Timed Operation(0x02) "
             + "is set to 'setc', this field must be set to the valid values 1-254 decimal. If Constant Operation(0x01) "
             + "is set to 'setc', this field is skipped. For 'setc' operation only.",
              "lockTimeoutSeconds", "Number of seconds the lock stays unsecured. If Timed Operation(0x02) "
             + "is set to 'setc', this field must be set to the valid values 1-59 decimal. If Constant Operation(0x01) "
             + "is set to'setc', this field is skipped. For 'setc' operation only."
                }
        );        
    }
    
    private void printUsage(PrintStream ps) {
        StringBuffer sb = new StringBuffer();
        sb.append("USAGE:");
        sb.append("\r\n\tdoorlock geto nodeId");
        sb.append("\r\n\tdoorlock seto nodeId mode");
        sb.append("\r\n\tdoorlock getc nodeId");
        sb.append("\r\n\tdoorlock setc nodeId operationType outsideDoorHandlesState insideDoorHandlesState [lockTimeoutMinutes] [lockTimeoutSeconds]");
        ps.println(sb.toString());
    }
    
    /**
     * Validates and sends a door lock configuration taken from params[2..6]. operationType 1
     * (Constant) requires exactly 5 arguments; operationType 2 (Timed) requires exactly 7.
     * Example: "setc 7 2 1 0 5 30" sends a timed configuration with 5 minutes and 30 seconds.
     * "setc 7 1 1 0 5 30" is rejected with the arguments-count message.
     */
    private void execSetc(String[] params, PrintStream pStream, CCDoorLock ccDoorLock) {
        try {
            // operationType is parsed and checked before the handle states. A value like 3 is
            // therefore reported even when later arguments are not numbers.
            int operationType = Integer.parseInt(params[2]);
            // 1 = Constant operation, 2 = Timed operation
            if (operationType != 1 && 
                    operationType != 2) {
                pStream.println("Incorrect 'operationType' argument. The only allowed values are 1(Constant) and 2(Timed).");
                return;
            }
    
            // The handle states are passed on as parsed; this method does not check their range.
            int outsideState = Integer.parseInt(params[3]);
            int insideState = Integer.parseInt(params[4]);
                        
            if (operationType == 1 
                    && params.length == 5) {
                // constant operation: the lock timeout fields are sent as 254
                ccDoorLock.setConfiguration(operationType, outsideState, insideState,
                        254, 254);
                return;
            } else if (operationType == 1 
                    && params.length != 5) {
                pStream.println("Incorrect arguments count. For more information look at the help.");
                return;
            } else if (operationType == 2 
                    && params.length == 7) {
                // The timeout values go to setConfiguration as parsed. The 1-254 and 1-59 ranges
                // in the help text are not checked here.
                int lockTimeoutMinutes = Integer.parseInt(params[5]);
                int lockTimeoutSeconds = Integer.parseInt(params[6]);
                ccDoorLock.setConfiguration(operationType, outsideState, insideState, lockTimeoutMinutes, lockTimeoutSeconds);
                return;
            } else {                
                pStream.println("Incorrect arguments count. For more information look at the help.");
                return;
            }
        } catch (NumberFormatException nfe) {
            // The parser's own message is appended, so the output shows which input text failed.
            pStream.println("Some incorrect number argument. Error message: " + nfe.getMessage());
            printUsage(pStream);
            return;
        } catch (IOException ioe) {
            pStream.println("Unable to set door lock configuration. Error: " + ioe.getMessage());
            return;
        }
    }

}

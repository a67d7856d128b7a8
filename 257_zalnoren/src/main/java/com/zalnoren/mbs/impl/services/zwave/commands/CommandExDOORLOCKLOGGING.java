/*
 * Runs the "doorlocklogging"/"dll" console command for a door lock's log records. getrn prints how
 * many records the lock supports, and getr fetches one record by id. Both need the node id in
 * params[1]. The device is looked up through self.ctrl, and the logging class is taken from
 * getSecureCommandClassIfAvailable. The result, or an error line, is printed to pStream, and any
 * Throwable escaping is printed as a stack trace.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCDoorLockLogging;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Command for test access to Door Lock Logging command class.
 * It is registered as command with name 'doorlocklogging', but
 * it could be accessed by its short alias 'dll'.
 */
@LogSource
public class CommandExDOORLOCKLOGGING implements CommandEx {
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExDOORLOCKLOGGING.class);
    private static CommandEx in = new CommandExDOORLOCKLOGGING();
    
    
    public static CommandEx getInstance() {
        return in;
    }

    // doorlocklogging [getrn | getr] nodeId [recordId]
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        // Catching Throwable sends unexpected runtime failures, such as a failed cast, to pStream
        // as a stack trace rather than out of execute.
        try{   
            // Both subcommands need at least the subcommand name and the node id.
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

            // A missing device prints the error and then usage.
            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            if (dev == null) {
                pStream.println("No device with id: " + nodeid);
                printUsage(pStream);
                return;
            }
            
            // 2. Getting command class for the device (76 = 0x4C, Door Lock Logging).
            CCDoorLockLogging ccDoorLockLog = (CCDoorLockLogging) self.getSecureCommandClassIfAvailable(
                    dev, 76, 0);
            if (ccDoorLockLog == null) {
                pStream.println("Device with id: " + nodeid + " does not support Door Lock Logging command class.");
                printUsage(pStream);
                return;
            }
            
            // 3. Execution of the command stated through the parameters, printing any result
            //    to the command line.
            if (params[0].equals("getrn") && params.length == 2) {
                try {
                    int recordCount = ccDoorLockLog.getSupportedRecordsNumber();
                    pStream.println("Records Number: " + recordCount);
                    return;
                } catch (IOException ioe) {
                    pStream.println("Unable to get log records number of node: " + nodeid + ". Error: " + ioe.getMessage());
                    return;
                }
            } else if (params[0].equals("getr") && params.length == 3) {
                try {
                    // The record id is parsed as decimal and passed as given; it is not checked
                    // against the records number.
                    int recordId = Integer.parseInt(params[2]); 
                    CCDoorLockLogging.LoggingRecord report = ccDoorLockLog.getLoggingRecord(recordId);
                    // The record id is repeated in the header so the output shows which record was
                    // requested.
                    pStream.println("DoorLock LogRecord " + recordId + ":\n" + report.toString());
                    return;
                } catch (NumberFormatException nfe) {
                    pStream.println("Record id is not a valid number.");
                    printUsage(pStream);
                } catch (IOException ioe) {
                    pStream.println("Unable to get the log record from node: " + nodeid + ". Error: " + ioe.getMessage());
                    return;
                }
            } else {
                printUsage(pStream);
                return;
            }
            
        } catch (Throwable t) {
            t.printStackTrace(pStream);
        }
    }

    public CommandInfo getCommandInfo() {
        return new CommandInfo(
                new String[] { "doorlocklogging", "dll" },
                "Used to request door lock log records.",
                new String[] { 
                        "getrn", "Gets the number of records that the door lock device supports.",
                        "getr", "Gets the record with the the specified id.",
                        "nodeId", "ZWave node to send the command to.",
                        "recordId", "The number of record that is requested. "
                                  + "A value '0\u2013 Records Number' is acceptable with a value of 0 being the most recent entry. "
                                  + "For 'getr' operation only."
                }
        );        
    }
    
    /**
     * Lists only the two accepted forms, each with its argument order.
     */
    private void printUsage(PrintStream ps) {
        StringBuffer sb = new StringBuffer();
        sb.append("USAGE:");
        sb.append("\r\n\tdoorlocklogging getrn nodeId");
        sb.append("\r\n\tdoorlocklogging getr nodeId recordId");
        ps.println(sb.toString());
    }

}

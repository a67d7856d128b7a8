/*
 * Implements a command with two subcommands for a node's climate control schedule: "get" prints
 * the switch points of one day and "cc" prints the schedule change counter. execute dispatches on
 * the first parameter. Both handlers parse their numeric arguments, then call getCCSI, which finds
 * the device and its schedule class object. When either is missing, a message is printed and the
 * handler stops. Errors are written to the given stream instead of being thrown.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.ClimateControlScheduleInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExCLIMATESCHEDULE implements CommandEx {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExCLIMATESCHEDULE.class);

    /**
     * Created once when the class is initialised and returned by every getInstance call.
     */
    private static CommandEx in = new CommandExCLIMATESCHEDULE();

    /**
     * Returns an instance of a CommandEx object .
     *
     * @return           - CommandEx object to get command information and execute command.
     */
    public static CommandEx getInstance() {
        return in;
    }

    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        // The subcommand name in params[0] is needed before dispatch, so an empty array gets the
        // usage text for both forms.
        if (params.length < 1) {
            pStream.println("USAGE:\tclimateshedule get node dayOfWeek\r\n\tclimateShedule cc nodeId");
            return;
        }
        try {
            // The match is exact and case-sensitive, so "Get" falls through to the usage branch.
            if (params[0].equals("get")) {
                executeGet(self,
                           params,
                           pStream);
            } else if (params[0].equals("cc")) {
                executeCCCommand(self,
                                 params,
                                 pStream);
            } else {
                pStream.println("USAGE:\tclimateshedule get node dayOfWeek\r\n\tclimateShedule cc nodeId");
            }
        } catch (Throwable t) {
            // Catches anything the handlers did not handle themselves, such as a runtime exception
            // from the device layer; it is printed with its stack trace and also sent to the
            // logger.
            pStream.println("An exception was thrown while getting command");
            t.printStackTrace(pStream);
            logger.trace_error_new("CommandExCLIMATESCHEDULE.java", 65, 1, t,
                                   "An exception was thrown while getting command",
                                   new Object[0]);
        }
    }

    private void executeCCCommand(ZWavePluggableCommands self,
                                  String[] params,
                                  PrintStream pStream) {
        // Exactly two parameters are accepted, "cc" and the node id; extra arguments are rejected
        // and not ignored.
        if (params.length != 2) {
            pStream.println("USAGE:\ttclimateshedule cc nodeId");
            return;
        }
        int nodeid = -1;
        try {
            nodeid = Integer.parseInt(params[1]);
        } catch (NumberFormatException nfe) {
            pStream.println("You have to specify a valid node id.");
            return;
        }
        // A null result means either no device or no schedule class object; getCCSI has already
        // printed a message for the missing device, so that case prints two lines.
        ClimateControlScheduleInfo ccsi = getCCSI(self,
                                                  pStream,
                                                  nodeid);

        if (ccsi == null) {
            pStream.println("Device with id: "
                    + nodeid + " doesn't support Climate Control Schedule class");
            return;
        }
        try {
            // getChangeCounter can throw IOException, which is handled here so it is printed and
            // logged and not passed up to execute.
            pStream.println("Change counter is at: "
                    + ccsi.getChangeCounter());
        } catch (IOException ioe) {
            pStream.println("An IOException was thrown when getting the schedule change counter");
            ioe.printStackTrace(pStream);
            logger.trace_error_new("CommandExCLIMATESCHEDULE.java", 103, 2, ioe,
                                   "An IOException was thrown when getting the schedule change counter",
                                   new Object[0]);
        }
    }

    private void executeGet(ZWavePluggableCommands self,
                            String[] params, PrintStream pStream) {
        // Exactly three parameters are required: "get", the node id and the day number; for
        // example {"get", "4", "2"} asks node 4 for day 2.
        if (params.length != 3) {
            pStream.println("USAGE:\tclimateshedule get nodeId dayOfWeek");
            return;
        }
        int nodeid = -1;
        int day = -1;
        try {
            nodeid = Integer.parseInt(params[1]);
            // Both numbers are parsed in one try block, so a bad node id or a bad day gives the
            // same message.
            day = Integer.parseInt(params[2]);
        } catch (NumberFormatException nfe) {
            pStream.println("You have to specify a valid node and day of week");
            return;
        }
        ClimateControlScheduleInfo ccsi = getCCSI(self,
                                                  pStream,
                                                  nodeid);

        if (ccsi != null) {
            try {
                // The day number is passed on unchecked; any range check is left to
                // getDaySchedule.
                SwitchPoint[] points = ccsi.getDaySchedule(day);
                for (int i = 0; i < points.length; i++) {
                    // Each switch point is printed as hour:minute -> setBack with no zero padding,
                    // so 6:05 with setBack 20 prints "6:5 -> 20".
                    pStream.println(String.valueOf(points[i].hour)
                            + ":"
                            + String.valueOf(points[i].minute)
                            + " -> "
                            + String.valueOf(points[i].setBack));
                }
            } catch (IOException ioe) {
                // An IOException from the device is reduced to its message here, without a stack
                // trace and without logging, unlike the cc path.
                pStream.println("Unable to send command Error: "
                        + ioe.getMessage());
            }
        } else {
            pStream.println("Device with id: "
                    + nodeid + " doesn't support Climate Control Schedule class");
        }
    }

    private ClimateControlScheduleInfo getCCSI(ZWavePluggableCommands self, PrintStream pStream, int nodeid) {
        // Shared lookup for both subcommands, which returns null so that callers can print their
        // own "doesn't support" message.
        ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
        if (dev == null) {
            pStream.println("No device with node id: "
                    + nodeid);
            return null;
        }
        // Asks the pluggable commands object for class id 70 on channel 0 and casts the result, so
        // the object found for that id must be a ClimateControlScheduleInfo.
        ClimateControlScheduleInfo ccsi = (ClimateControlScheduleInfo)self.getZWaveCommandClass(dev,
                                                                                                70,
                                                                                                0);
        return ccsi;
    }

    //  @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#getCommandInfo()
    public CommandInfo getCommandInfo() {
        // Registers "climateschedule" and "clsch" as names; the last array pairs each parameter
        // name with its help text.
        return new CommandInfo(new String[]
        {"climateschedule", "clsch"},
                               "Operate on climate control schedule class.",
                               new String[]
        {"get", "Execute schedule get command", "cc",
                    "Execute schedule cc command", "nodeId",
                    "ZWave node to send the command to"});
    }
}

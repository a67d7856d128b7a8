/*
 * Implements the clock command, which reads or writes a node's clock through its clock class
 * object. execute accepts exactly two parameters for get or five for set. It parses the node id
 * and looks up the device and class object before it checks which subcommand was given, so a bad
 * node is reported before a bad subcommand. execSet parses the weekday, hour and minute and sends
 * them.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCClock;
import com.zalnoren.mbs.services.zwave.commandclasses.ClockReport;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExCLOCK implements CommandEx {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExCLOCK.class);
    /** Instance of a CommandEx object, there must be only one instance. */
    private static CommandEx in = new CommandExCLOCK();

    /**
     * Returns an instance of a CommandEx object.
     *
     * @return           - CommandEx object to get command information and execute command.
     */
    public static CommandEx getInstance() {
        return in;
    }

    //  @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#execute(com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands, java.lang.String[], java.io.PrintStream)
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        try {
            // Only the two valid shapes pass, {"get", nodeId} or {"set", nodeId, weekday, hour,
            // minute}; the subcommand is matched against the count further down.
            if ((params.length != 2)
                    && (params.length != 5)) {
                printUsage(pStream);
                return;
            }

            int nodeid = 0;
            try {
                nodeid = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                pStream.println("Node id is not a number.");
                printUsage(pStream);
                return;
            }

            ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
            if (dev == null) {
                pStream.println("No device with id: "
                        + nodeid);
                printUsage(pStream);
                return;
            }

            // Class id 129 is looked up on channel 0 and cast to CCClock, so the object found for
            // that id must be a CCClock.
            CCClock ccClock = (CCClock)self.getZWaveCommandClass(dev,
                                                                 129,
                                                                 0);
            if (ccClock == null) {
                pStream.println("Device with id: "
                        + nodeid + " does not support Command Class ClockReport.");
                printUsage(pStream);
                return;
            }

            // The count is checked again with the name, so {"get", "5", "1", "2", "3"} passes the
            // first check but still ends in the usage text.
            if ((params[0].equals("get"))
                    && (params.length == 2)) {
                try {
                    // The report fields are printed in weekday, hour, minute order, matching the
                    // heading printed before them.
                    ClockReport cr = ccClock.get();
                    pStream.println("weekDay"
                            + ":"
                            + "hour"
                            + ":"
                            + "minute"
                            + "= "
                            + cr.weekday
                            + ",  "
                            + cr.hour
                            + ", "
                            + cr.minute);
                } catch (IOException ioe) {
                    pStream.println("Unable to get clock of zwave node: "
                            + nodeid
                            + ". Error: "
                            + ioe.getMessage());
                }
            } else if ((params[0].equals("set"))
                    && (params.length == 5)) {
                execSet(params,
                        pStream,
                        nodeid,
                        ccClock);
            } else {
                printUsage(pStream);
            }
        } catch (Throwable t) {
            // Any exception not handled in the branches is printed as a stack trace only, with no
            // message of its own.
            t.printStackTrace(pStream);
        }
    }

    private void execSet(String[] params,
                         PrintStream pStream,
                         int nodeid,
                         CCClock ccClock) {
        try {
            // For {"set", "5", "1", "13", "30"} this sends weekday 1, hour 13 and minute 30 to
            // node 5.
            int weekday = Integer.parseInt(params[2]);
            int hour = Integer.parseInt(params[3]);
            int minute = Integer.parseInt(params[4]);
            // Range checking is left to CCClock.set; an IllegalArgumentException from it is shown
            // to the user by its message alone.
            ccClock.set(weekday,
                        hour,
                        minute);
        } catch (NumberFormatException e) {
            // This catch must stay ahead of the IllegalArgumentException catch because
            // NumberFormatException is a subclass of it; in the other order the code would not
            // compile.
            pStream.println("You have to specify a valid input value.");
        } catch (IOException ioe) {
            pStream.println("Unable to set clock value to zwave node: "
                    + nodeid
                    + ". Error: "
                    + ioe.getMessage());
        } catch (IllegalArgumentException iae) {
            pStream.println(iae.getMessage());
        }
    }

    //  @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#getCommandInfo()
    public CommandInfo getCommandInfo() {
        // The last array pairs each parameter name with its help text, which gives the accepted
        // weekday, hour and minute ranges.
        return new CommandInfo(new String[]
        {"clock", "cl"},
                               "Operates on the ClockReport command class. The execution of the set/get operation manipulates the ClockReport value.",
                               new String[]
        {"get", "Gets the clock value.", "set", "Sets the specified clock value.", "nodeId",
                    "ZWave node to send the clock command to.",
                    "weekday",
                    "The weekday field can take the following values 0 = Unused (24 hour clock), 1=Monday, 2=Tuesday, 3=Wednesday, 4=Thursday, 5=Friday, 6=Saturday and 7=Sunday.",
                    "hour", "The hour field can take values from 0 to 23.", "minute",
                    "The minute field can take values from 0 to 59.",});
    }

    private void printUsage(PrintStream ps) {
        // Printed after each input error and after any subcommand or count that does not match.
        ps.println("USAGE:\r\n\tclock get nodeId \r\n\tclock set nodeId weekday hour minute");
    }
}

/*
 * Runs driver lifecycle operations (install, uninstall, update, start and stop) on the driver of a
 * peripheral descriptor that is looked up by uid through PeripheralAdmin, and prints each outcome
 * to a given stream. executeCommand maps a command name or alias to an operation code and passes
 * it to driverOperationCommand, which validates the input, invokes the matching DriverInfo method
 * and reports success or failure. fillCommandInfo separately publishes names, descriptions and
 * parameter help for listing the commands.
 */
package com.zalnoren.mbs.impl.services.peripheral.commands;

import com.zalnoren.mbs.services.peripheral.DriverException;
import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.util.List;

public class DriverCommands {
    /**
     * The first entry in each array is the full name and the rest are aliases; these arrays feed
     * only fillCommandInfo, while executeCommand matches against its own literals.
     */
    private static final String[] INSTALL_COMMAND_NAMES = {"install", "i"};
    private static final String[] UNINSTALL_COMMAND_NAMES = {"uninstall", "un"};
    private static final String[] UPDATE_COMMAND_NAMES = {"update", "up"};
    private static final String[] START_COMMAND_NAMES = {"start"};
    private static final String[] STOP_COMMAND_NAMES = {"stop"};

    /**
     * A parameter name followed by its description, shared by all five commands because each one
     * takes only a uid.
     */
    private static final String[] DRIVER_OPER_PARAMS_DESCRIPTION = {"uid", "The uid of the peripheral descriptor."};

    private static final String COMMAND_DESCRIPTION = " the driver associated with a peripheral descriptor.";

    private static final String INSTALL_COMMAND_DESCRIPTION = "Install" + COMMAND_DESCRIPTION;
    private static final String UNINSTALL_COMMAND_DESCRIPTION = "Uninstall" + COMMAND_DESCRIPTION;
    private static final String UPDATE_COMMAND_DESCRIPTION = "Update" + COMMAND_DESCRIPTION;
    private static final String START_COMMAND_DESCRIPTION = "Start" + COMMAND_DESCRIPTION;
    private static final String STOP_COMMAND_DESCRIPTION = "Stop" + COMMAND_DESCRIPTION;

    /**
     * Operation codes that select a branch of the switch in driverOperationCommand; they only need
     * to be distinct.
     */
    private static final int DRIVER_INSTALL = 0;
    private static final int DRIVER_UNINSTALL = 1;
    private static final int DRIVER_UPDATE = 2;
    private static final int DRIVER_START = 3;
    private static final int DRIVER_STOP = 4;

    private final PeripheralAdmin perAdmin;

    public DriverCommands(PeripheralAdmin perAdmin) {
        this.perAdmin = perAdmin;
    }

    /**
     * Returns true whenever the name is recognised, even if parameters are missing or the
     * operation fails, and false when no name matches. For example, "up" with params {"abc"} runs
     * DRIVER_UPDATE on descriptor "abc".
     */
    public boolean executeCommand(String command, String[] params, PrintStream out) {
        if ("install".equals(command) || "i".equals(command)) {
            driverOperationCommand(params, DRIVER_INSTALL, out);
            return true;
        } else if ("uninstall".equals(command) || "un".equals(command)) {
            driverOperationCommand(params, DRIVER_UNINSTALL, out);
            return true;
        } else if ("update".equals(command) || "up".equals(command)) {
            driverOperationCommand(params, DRIVER_UPDATE, out);
            return true;
        } else if ("start".equals(command) || "st".equals(command)) {
            driverOperationCommand(params, DRIVER_START, out);
            return true;
        } else if ("stop".equals(command) || "sp".equals(command)) {
            driverOperationCommand(params, DRIVER_STOP, out);
            return true;
        }
        return false;
    }

    /**
     * Checks the input in this order: a uid is present, a descriptor exists for it, and the
     * descriptor has driver info. Each failed check prints a message and returns without throwing.
     * Only params[0] is used; any further parameters are ignored.
     */
    private void driverOperationCommand(String[] params, int driverOperation, PrintStream out) {
        if (params.length == 0) {
            out.println("No peripheral descriptor uid!");
            return;
        }
        PeripheralDescriptor perDescriptor = perAdmin.getDescriptor(params[0]);
        if (perDescriptor == null) {
            out.println("No peripheral descriptor with uid : " + params[0]);
            return;
        }
        DriverInfo driverInfo = perDescriptor.getDriverInfo();
        if (driverInfo == null) {
            out.println("No driver info !");
            return;
        }
        // Each case sets this before it makes the driver call, so the catch block can name the
        // operation that failed. For example, if update throws a DriverException with message "x",
        // the output is "Driver update failed! x".
        String infoMessage = null;
        try {
            switch (driverOperation) {
                case DRIVER_INSTALL:
                    infoMessage = "Driver installation ";
                    driverInfo.install();
                    break;
                case DRIVER_UNINSTALL:
                    infoMessage = "Driver uninstallation ";
                    driverInfo.uninstall();
                    break;
                case DRIVER_UPDATE:
                    infoMessage = "Driver update ";
                    driverInfo.update();
                    break;
                case DRIVER_START:
                    infoMessage = "Driver start ";
                    driverInfo.start();
                    break;
                case DRIVER_STOP:
                    infoMessage = "Driver stop ";
                    driverInfo.stop();
                    break;
            }
        } catch (DriverException exc) {
            out.println(infoMessage + "failed! " + exc.getMessage());
            return;
        }
        // Reached only when the driver call did not throw a DriverException; any other exception
        // propagates to the caller.
        out.println(infoMessage + "successful!");
    }

    /**
     * Appends five entries to the caller's list, one per operation, in the order install,
     * uninstall, update, start, stop.
     */
    public static void fillCommandInfo(List<CommandInfo> list) {
        list.add(new CommandInfo(INSTALL_COMMAND_NAMES, INSTALL_COMMAND_DESCRIPTION, DRIVER_OPER_PARAMS_DESCRIPTION));
        list.add(new CommandInfo(UNINSTALL_COMMAND_NAMES, UNINSTALL_COMMAND_DESCRIPTION, DRIVER_OPER_PARAMS_DESCRIPTION));
        list.add(new CommandInfo(UPDATE_COMMAND_NAMES, UPDATE_COMMAND_DESCRIPTION, DRIVER_OPER_PARAMS_DESCRIPTION));
        list.add(new CommandInfo(START_COMMAND_NAMES, START_COMMAND_DESCRIPTION, DRIVER_OPER_PARAMS_DESCRIPTION));
        list.add(new CommandInfo(STOP_COMMAND_NAMES, STOP_COMMAND_DESCRIPTION, DRIVER_OPER_PARAMS_DESCRIPTION));

    }
}

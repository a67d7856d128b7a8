/*
 * Console command "cancelremovenode" (alias "crn") that reads the controller state and either
 * refuses or calls cancelRemoveNode. It refuses when the state is 1 (adding), pointing to
 * "zw.can", or 20 (learn). In every other state it cancels and tells the user to poll with
 * "zw.gs". Parameters are ignored.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * Instructs the controller to cancel the active remove operation.
 * 
 */
@LogSource
public class CommandExCANCELREMOVENODE implements CommandEx {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
            CommandExCANCELREMOVENODE.class);
    
    /**
     * Single shared instance, created at class initialisation and returned by getInstance.
     */
    private static CommandEx in;

    static {
        CommandExCANCELREMOVENODE classEx = new CommandExCANCELREMOVENODE();
        in = classEx;

    }

    public static CommandEx getInstance() {
        return in;
    }

    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        // Only states 1 and 20 block the request; every other value, including removing, falls to
        // the default branch.
        int state = self.controller.getControllerState();
        switch (state) {
            case 1: // adding
                pStream
                        .println("Irrelevant "
                                + "\"cancelremovenode\" operation. Controler state is: "
                                + "Adding.\r\nType \"zw.can\" command to switch to \"normal\" controller state.");
                break;
            // In learn state no cancel request is sent; only the message is printed.
            case 20: // learn
                pStream.println("Canceled \"cancelremovenode\" operation. " +
                        "Controler state is: Learn");
                break;
            // The printed text does not confirm the cancel; the new state has to be read with
            // "zw.gs".
            default:
                self.controller.cancelRemoveNode();
                pStream
                        .println("State change pending. Type "
                                + "\"zw.gs\" command periodically to check the controller state.");
                break;
        }
    }

    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] {
                "cancelremovenode", "crn"
        }, "Instructs the controller to cancel the active remove operation.", new String[] {});
    }
}

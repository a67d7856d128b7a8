/*
 * Console command "canceladdnode" (alias "can") that reads the controller state and either refuses
 * or calls cancelAddNode. It refuses when the state is 2 (removing) or 20 (learn), and otherwise
 * cancels and tells the user to poll with "zw.gs". Parameters are ignored.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * Cancel active add node operation.
 * 
 */
@LogSource
public class CommandExCANCELADDNODE implements CommandEx {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExCANCELADDNODE.class);

    /**
     * Single shared instance, created at class initialisation and returned by getInstance.
     */
    private static CommandEx in;
    static {
        CommandExCANCELADDNODE classEx = new CommandExCANCELADDNODE();
        in = classEx;

    }

    public static CommandEx getInstance() {
        return in;
    }

    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        // Any state other than 2 or 20, including the adding state itself, leads to cancelAddNode.
        int state = self.controller.getControllerState();
        switch (state) {
            case 2: // removing
                pStream
                        .println("Irrelevant "
                                + "\"canceladdnode\" operation. Controler state is: "
                                + "Removing.\r\nType \"zw.crn\" command to switch to \"normal\" controller state.");
                break;
            // In learn state no cancel request is sent; only the message is printed.
            case 20: // learn
                pStream.println("Canceled \"canceladdnode\" operation. " +
                        "Controler state is: Learn");
                break;
            // Success is not confirmed here; the user must check the state afterwards with
            // "zw.gs".
            default:
                self.controller.cancelAddNode();
                pStream
                        .println("State change pending. Type "
                                + "\"zw.gs\" command periodically to check the controller state.");
                break;
        }
    }

    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] {
                "canceladdnode", "can"
        }, "Instructs the controller to cancel the adding of node to the network.", new String[] {});
    }
}

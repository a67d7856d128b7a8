/*
 * Console command "cancelreplacenode" (alias "crpfn") that reads the controller state and either
 * refuses or calls cancelReplaceNode. It refuses in state 1 (adding) with a pointer to "zw.can",
 * in state 2 (removing) with a pointer to "zw.crn", and in state 20 (learn). Any other state
 * triggers the cancel, followed by a hint to poll "zw.gs". Parameters are ignored.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * Instructs the controller to cancel the active replace operation.
 * 
 */
@LogSource
public class CommandExCANCELREPLACENODE implements CommandEx {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
            CommandExCANCELREPLACENODE.class);
    
    /**
     * Single shared instance, created at class initialisation and returned by getInstance.
     */
    private static CommandEx in;
    static {

        CommandExCANCELREPLACENODE classEx = new CommandExCANCELREPLACENODE();
        in = classEx;

    }

    public static CommandEx getInstance() {
        return in;
    }

    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        // Three states block the request here, one more than in the other cancel commands, since
        // the removing state (2) is also refused.
        int state = self.controller.getControllerState();
        switch (state) {
            case 1: // adding
                pStream
                        .println("Irrelevant "
                                + "\"cancelreplacenode\" operation. Controler state is: "
                                + "Adding.\r\nType \"zw.can\" command to switch to \"normal\" controller state.");
                break;
            // In removing state nothing is sent; the text directs the user to cancel the remove
            // first.
            case 2: // removing
                pStream
                        .println("Canceled "
                                + "\"cancelreplacenode\" operation. Controler state is: "
                                + "Removing.\r\nType \"zw.crn\" command to switch to \"normal\" controller state.");
                break;
            case 20: // learn
                pStream.println("Canceled \"cancelreplacenode\" operation. " +
                        "Controler state is: Learn");
                break;

            // Every state not listed above, including a replace in progress, reaches
            // cancelReplaceNode.
            default:
                self.controller.cancelReplaceNode();
                pStream
                        .println("State change pending. Type "
                                + "\"zw.gs\" command periodically to check the controller state.");
                break;
        }
    }

    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] {
                "cancelreplacenode", "crpfn"
        }, "Instructs the controller to cancel the active replace operation.", new String[] {});
    }
}

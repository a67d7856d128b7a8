/*
 * Exposes ApplicationAdmin operations as console commands in a pluggable command group. The
 * console calls executeCommand with a lowerCamel name. Command.execute converts that name to
 * UPPER_UNDERSCORE, resolves the matching enum constant and runs it against the ApplicationAdmin
 * bound through setService, printing to the supplied stream. getCommandsInfo advertises each
 * command under its lowerCamel name, so the enum constant names and the console names must stay
 * convertible in both directions.
 */
package com.hg.osgi.fwk.services.applicationadministration.impl;

import com.google.common.base.CaseFormat;
import com.hg.osgi.fwk.services.applicationcapability.Application;
import com.hg.osgi.fwk.services.applicationcapability.ApplicationAdmin;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a PluggableCommands service, which is how the console finds the group; immediate
 * activation makes the instance exist as soon as its reference is bound.
 */
@Component(service = PluggableCommands.class, immediate = true)
public class ApplicationadministrationCommands implements PluggableCommands {



    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationadministrationCommands.class);

    /**
     * Definition of the functionalities offered by the actual commands
     */
    private interface ExecutableCommand<U> {

        void execute(U service, String[] params, PrintStream writer);

        CommandInfo getCommandInfo();
    }

    /**
     * Commands list for the ApplicationAdmin service
     */
    enum Command implements ExecutableCommand<ApplicationAdmin>{

        LIST_ALL {

            @Override
            public void execute(ApplicationAdmin service, String[] params, PrintStream writer) {
                // The result can be null; printResponseList then prints nothing.
                final List<Application> applications = service.get(null);
                printResponseList(applications, writer);
            }

            @Override
            public CommandInfo getCommandInfo() {
                // name() is "LIST_ALL", which buildCommandInfo turns into the console name
                // "listAll".
                return buildCommandInfo(name(), "List all applications");
            }
        };

        private static CommandInfo buildCommandInfo(String name, String description, String...params) {
            // Converts the constant name to the console spelling: for example, "LIST_ALL" becomes
            // "listAll", the exact inverse of the lookup in execute.
            return new CommandInfo(new String[]{CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name)}, description, params);
        }

        public static void execute(ApplicationAdmin service, String command, String[] params, PrintStream writer) {

            try{
                // "listAll" becomes "LIST_ALL" and resolves to LIST_ALL. A name with no matching
                // constant makes valueOf throw IllegalArgumentException.
                final Command commandEnum = Command.valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, command));
                commandEnum.execute(service, params, writer);
            }catch (IllegalArgumentException e) {
                // Unknown names are logged and reported on the console stream instead of being
                // propagated to the caller.
                LOGGER.warn("Unknown ApplicationAdmin command [" + command + "]", e);
                writer.println("Unrecognized command: " + command);
            }
        }
    }

    private ApplicationAdmin service;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroupName() {
        return "applicationadminCommands";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroupHelpMessage() {
        return "This commands group exposes some commands to interact with application administration";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeCommand(String command, String[] params, PrintStream writer) {
        // Delegates to the enum using whichever ApplicationAdmin the runtime last bound.
        Command.execute(this.service, command, params, writer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CommandInfo[] getCommandsInfo() {
        List<CommandInfo> commandsInfo = new ArrayList<CommandInfo>();
        // Each new Command constant has to be added here by hand, or it runs but is never
        // advertised.
        commandsInfo.add(Command.LIST_ALL.getCommandInfo());

        return commandsInfo.toArray(new CommandInfo[]{});
    }

    /**
     * Auxiliary method to work with the response of several methods from {@link ApplicationAdmin} service
     */
    private static void printResponseList(List<Application> list, PrintStream writer) {
        if (list != null) {
            for (Object obj : list) {
                // Prints one line per application, using its toString.
                writer.println(obj.toString());
            }
        }
    }

    @Reference
    private void setService(ApplicationAdmin applicationAdmin){
        // Called by the component runtime to bind the ApplicationAdmin service that every command
        // uses.
        this.service = applicationAdmin;
    }
}

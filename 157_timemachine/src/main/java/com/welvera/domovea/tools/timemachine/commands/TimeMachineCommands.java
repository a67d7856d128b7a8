/*
 * Shell commands in the "timemachine" group read the clock or move it through a TimeMachine
 * service. The -s option on each setting command chooses the service's system variant over its
 * framework variant. Failures are printed and logged as warnings rather than rethrown. Every
 * setting command then runs the same output as "now", so the user sees the resulting date even
 * when the change failed. The service implementation builds this object, passing itself in, and
 * registers it.
 */
package com.welvera.domovea.tools.timemachine.commands;

import com.welvera.domovea.tools.timemachine.service.TimeMachine;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeMachineCommands extends AnnotatedCommands {

    protected Logger logger = LoggerFactory.getLogger(getClass());
    private static final String GROUP_NAME = "timemachine";
    private static final String GROUP_DESCRIPTION = "Commands for managing time.";
    /**
     * Prints the month name in full, a two-digit day, a four-digit year and a 24-hour time, in the
     * default locale.
     */
    private static final String FORMAT_PATTERN = "MMMM dd yyyy HH:mm:ss";


    /**
     * Set once in the constructor and shared by all three commands.
     */
    private TimeMachine timeMachine;


    public TimeMachineCommands(BundleContext bc, TimeMachine timeMachine) {
        // Hands the bundle context and the group name and description to the command base class.
        super(bc, GROUP_NAME, GROUP_DESCRIPTION);
        this.timeMachine = timeMachine;
    }

    @Command(name = "now",
            description = "Get current date.",
            aliases = {"ls"})

    public void getCurrentDateTime() {
        DateTime currentDateTime = timeMachine.getCurrentDate();
        // The date comes from the service, so whatever zone it returns is the zone shown.
        println(String.format("It is the : %s", getFormattedDateTime(currentDateTime)));
    }


    @Command(name = "goto",
            description = "Go to a date.",
            aliases = {"go"})

    public void setDate(
            @Option(name = "s", description = "Direct set date with system command.", def = "false") boolean useSystem,
            @Argument(description = "Date to set, according to ISO format : YYYY-MM-dd'T'HH:mm:ssZZ", required = true) String goTo
    ) {
        try {
            // -s defaults to false, so a plain goto takes the framework path.
            if (useSystem) {
                timeMachine.setSystemDate(goTo);
            } else {
                timeMachine.setDate(goTo);
            }
        } catch (DateTimeException | IllegalStateException | IllegalArgumentException e) {
            String message = String.format("Error occurs on time machine for date : %s", goTo);
            println(message);
            logger.warn(message, e);
        }
        // Runs after a failure too, so the output then shows the unchanged clock.
        getCurrentDateTime();
    }


    @Command(name = "backtopresent",
            description = "Back to present.",
            aliases = {"back", "present", "btp"})

    public void setDateToPresent(
            @Option(name = "s", description = "Direct back to present with system command.", def = "false") boolean useSystem
    ) {
        try {
            if (useSystem) {
                timeMachine.setSystemDateToPresent();
            } else {
                timeMachine.setDateToPresent();
            }
        } catch (DateTimeException | IllegalStateException e) {
            String message = "Error occurs on time machine when trying to back to present.";
            println(message);
            logger.warn(message, e);
        }
        getCurrentDateTime();
    }


    private String getFormattedDateTime(DateTime date) {
        return date.toString(DateTimeFormat.forPattern(FORMAT_PATTERN));
    }


}

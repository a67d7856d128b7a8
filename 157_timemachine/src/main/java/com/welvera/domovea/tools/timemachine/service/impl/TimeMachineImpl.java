/*
 * OSGi component backing the time machine. On activation it builds and registers the shell
 * commands with itself as their service, and it closes them on deactivation. String inputs are
 * parsed with one pattern and passed to the DateTime overloads. The framework path hands a
 * DateConfiguration to the injected DateTimeManager. The system path runs an external process and
 * waits for it to finish. Both variants of returning to the present run the ntpdate resync.
 */
package com.welvera.domovea.tools.timemachine.service.impl;

import com.welvera.domovea.tools.timemachine.commands.TimeMachineCommands;
import com.welvera.domovea.tools.timemachine.service.TimeMachine;
import com.hg.osgi.fwk.services.datetime.DateConfiguration;
import com.hg.osgi.fwk.services.datetime.DateTimeManager;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component(service = TimeMachine.class, immediate = true)
public class TimeMachineImpl implements TimeMachine {

    private static final String ISO_LOCAL_DATE_TIME = "YYYY-MM-dd'T'HH:mm:ssZZ";
    /**
     * %d takes whole seconds since the epoch, which "date -s" reads after the @.
     */
    private static final String COMMAND_SET_DATE_LONG = "date -s @%d";
    /**
     * Formatted with the pool host into "ntpdate -u pool.ntp.org".
     */
    private static final String COMMAND_RESET_DATE = "ntpdate -u";
    private static final String URL_GET_DATE = "pool.ntp.org";

    /**
     * Injected by Declarative Services before activate runs.
     */
    @Reference
    DateTimeManager dateTimeManager;

    private TimeMachineCommands timeMachineCommands;

    @Activate
    public void activate(ComponentContext cc) {
        timeMachineCommands = new TimeMachineCommands(cc.getBundleContext(), this);
        // Registered only after the commands hold this instance, so every command has a backend.
        timeMachineCommands.register();
    }

    @Deactivate
    public void deactivate() {
        // Relies on activate having run; the field is cleared afterwards.
        timeMachineCommands.close();
        timeMachineCommands = null;
    }

    @Override
    public DateTime setDate(String dateToForward) throws DateTimeException {
        DateTime dateTime = convertStringToDateTime(dateToForward);
        return setDate(dateTime);
    }

    @Override
    public DateTime getCurrentDate() {
        // Reads the JVM clock in the default zone on each call.
        return new DateTime();
    }

    @Override
    public DateTime setDateToPresent() {
        // Delegates to the ntpdate resync, so it can throw IllegalStateException, which
        // backtopresent catches.
        return setSystemDateToPresent();
    }

    @Override
    public DateTime setSystemDate(String dateToForward) throws IllegalStateException {
        DateTime dateTime = convertStringToDateTime(dateToForward);
        return setSystemDate(dateTime);
    }

    @Override
    public DateTime setSystemDateToPresent() throws IllegalStateException {
        try {
            // exec splits the command string on whitespace into the program and its arguments.
            Process p = Runtime.getRuntime().exec(String.format("%s %s", COMMAND_RESET_DATE, URL_GET_DATE));
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            // Wraps both checked failures in the one unchecked type that callers catch.
            throw new IllegalStateException(e);
        }
        return getCurrentDate();
    }

    private DateTime convertStringToDateTime(String date) {
        // ZZ expects an offset with a colon, such as +01:00, at the end of the input.
        final DateTimeFormatter formatter = DateTimeFormat.forPattern(ISO_LOCAL_DATE_TIME);
        // Throws IllegalArgumentException on input that doesn't match; the goto command reports it.
        return formatter.parseDateTime(date);
    }

    @Override
    public DateTime setDate(DateTime goTo) throws DateTimeException {
        // The zone is the given date's own; a parsed goto date is in the default zone, so goto keeps
        // the current zone and only moves the clock.
        DateConfiguration dateConfig = new DateConfiguration(goTo, goTo.getZone());
        // May throw DateTimeException, which goto reports.
        dateTimeManager.setDateConfiguration(dateConfig);
        return getCurrentDate();
    }

    @Override
    public DateTime setSystemDate(DateTime goTo) throws IllegalStateException {
        // Integer division drops milliseconds, so 2500 ms becomes 2 s, and abs turns a negative
        // result positive.
        Long start = Math.abs(goTo.getMillis() / 1000L);
        try {
            Process p = Runtime.getRuntime().exec(String.format(COMMAND_SET_DATE_LONG, start));
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Read after the process exits, so the returned value reflects the clock at that point.
        return getCurrentDate();
    }
}

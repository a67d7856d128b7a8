/*
 * Watches the system clock and, when it jumps, removes measure samples dated after the new time. A
 * timer registered through the Timer service calls timer(int) periodically. Each call compares the
 * current time with the time of the previous call, and if they differ in either direction by more
 * than timerDiff seconds, it sends the same removal filter to every bound MeasureService.
 * Activation and configuration changes read the three properties, register or unregister the timer
 * and reset the baseline time.
 */
package com.hg.osgi.fwk.database.datetime;

import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.measure.services.MeasureService;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component is responsible for detecting a change date/time and act
 * accordingly.
 */
@Component(immediate = true, metatype = true)
@Properties({
        // Declares the three configurable properties with their default values; metatype exposes
        // them for configuration, and readProperties reads them back by the same names.
        @Property(name = DateTimeMonitor.PROP_TIMER_DELAY_NAME,
                label = DateTimeMonitor.PROP_TIMER_DELAY_NAME,
                description = DateTimeMonitor.PROP_TIMER_DELAY_DESCRIPTION,
                intValue = DateTimeMonitor.PROP_TIMER_DELAY_DEFAULTVALUE),
        @Property(name = DateTimeMonitor.PROP_TIMER_DIFF_NAME,
                label = DateTimeMonitor.PROP_TIMER_DIFF_NAME,
                description = DateTimeMonitor.PROP_TIMER_DIFF_DESCRIPTION,
                intValue = DateTimeMonitor.PROP_TIMER_DIFF_DEFAULTVALUE),
        @Property(name = DateTimeMonitor.PROP_TIMER_ENABLED_NAME,
                label = DateTimeMonitor.PROP_TIMER_ENABLED_NAME,
                description = DateTimeMonitor.PROP_TIMER_ENABLED_DESCRIPTION,
                boolValue = DateTimeMonitor.PROP_TIMER_ENABLED_DEFAULTVALUE)

})
public class DateTimeMonitor implements TimerListener {
    Logger logger = LoggerFactory.getLogger(this.getClass());

    public final static String PROP_TIMER_ENABLED_NAME = "timerenabled";
    public final static String PROP_TIMER_ENABLED_DESCRIPTION = "True the date/time monitoring is enabled, False otherwise.";
    public final static boolean PROP_TIMER_ENABLED_DEFAULTVALUE = true;
    public final static String PROP_TIMER_DELAY_NAME = "timerdelay";
    public final static String PROP_TIMER_DELAY_DESCRIPTION = "The delay in seconds between two checks of the date.";
    // Passed unchanged to the timer as the delay argument of addNotifyListener.
    public final static int PROP_TIMER_DELAY_DEFAULTVALUE = 5 * 60 * 1000;
    public final static String PROP_TIMER_DIFF_NAME = "timerdiff";
    public final static String PROP_TIMER_DIFF_DESCRIPTION = "The difference in seconds between the two dates to detect a modification.";
    public final static int PROP_TIMER_DIFF_DEFAULTVALUE = 360;

    @Reference
    Timer timer;

    // Services can come and go at any time through the bind and unbind methods, so the set is
    // synchronized.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
            bind = "bindMeasureService",
            unbind = "unbindMeasureService",
            referenceInterface = MeasureService.class,
            policy = ReferencePolicy.DYNAMIC)
    private Set<MeasureService> measureServices = Collections
            .synchronizedSet(new HashSet<MeasureService>());

    private boolean timerEnabled = PROP_TIMER_ENABLED_DEFAULTVALUE;
    private int timerDelay = PROP_TIMER_DELAY_DEFAULTVALUE;
    private Seconds timerDiff = Seconds.seconds(PROP_TIMER_DIFF_DEFAULTVALUE);
    // Time of the previous check, reset by activate, modified and every timer call.
    private DateTime lastDateTime;

    /**************************************************
     * SCR methods
     **************************************************/

    @Activate
    public void activate(ComponentContext context, Map<String, Object> properties) {
        logger.debug("DateTimeMonitor component is activated.");

        // Read properties.
        readProperties(properties);

        // Register a timer.
        if (timerEnabled) {
            registerTimer();
        }

        // Get the current date/time.
        lastDateTime = DateTime.now();
    }

    @Modified
    public void modified(ComponentContext context, Map<String, Object> properties) {
        logger.debug("DateTimeMonitor component is modified.");

        // Kept so that disabling unregisters the timer only if it had been registered before.
        boolean timerEnabledOldValue = timerEnabled;

        // Read properties.
        readProperties(properties);

        // Modify timer.
        if (timerEnabled) {
            // Registration happens on every modification while enabled, not just when the setting
            // turns from disabled to enabled.
            registerTimer();
        } else if (!timerEnabled && timerEnabledOldValue) {
            // No more enabled therefore unregister timer.
            unregisterTimer();
        }

        // Get the current date/time.
        lastDateTime = DateTime.now();
    }

    @Deactivate
    public void deactivate(ComponentContext context) {
        logger.debug("DateTimeMonitor component is deactivated.");

        // Only unregisters when the current configuration has the timer enabled.
        if (timerEnabled) {
            unregisterTimer();
        }
    }

    /**
     * Read properties.
     */
    private void readProperties(Map<String, Object> properties) {
        // A null map or a missing key keeps the current value, whether the default or one read
        // earlier; present values must be a Boolean or an Integer, or the cast throws
        // ClassCastException.
        if (properties != null) {
            Object property = null;
            // PROP_TIMER_ENABLED_NAME
            if ((property = properties.get(PROP_TIMER_ENABLED_NAME)) != null) {
                timerEnabled = (boolean) property;
            }
            // PROP_TIMER_DELAY_NAME
            if ((property = properties.get(PROP_TIMER_DELAY_NAME)) != null) {
                timerDelay = (int) property;
            }
            // PROP_TIMER_DIFF_NAME
            if ((property = properties.get(PROP_TIMER_DIFF_NAME)) != null) {
                // Example: 360 gives a threshold of six minutes.
                timerDiff = Seconds.seconds((int) property);
            }
        }

        logger.debug("DateTimeMonitor properties: timerDelay:{0}, timerDiff:{1}, timerEnabled:{2}.", timerDelay, timerDiff, timerEnabled);
    }

    /**
     * Register a timer.
     */
    private void registerTimer() {
        // Makes timer(int) below the callback this registration drives.
        timer.addNotifyListener(this, 5, 1, timerDelay, 0);
    }

    /**
     * Unregister the timer.
     */
    private void unregisterTimer() {
        timer.removeListener(this, 0);
    }

    // Example with timerDiff of 360: if the clock is set back one hour between checks, the
    // difference is -3600 seconds, its absolute value 3600 exceeds 360, and samples after the new
    // current time are removed.
    @Override
    public void timer(int timerId) {
        // Get the current date/time.
        DateTime currentDate = DateTime.now();

        logger.debug("DateTimeMonitor Timer method called, currentDate:{0}, lastDateTime:{1}.", currentDate, lastDateTime);

        // Determine if there is a date difference.
        Seconds seconds = Seconds.secondsBetween(lastDateTime, currentDate);
        // A clock set back gives a negative difference, hence its absolute value.
        if (Math.abs(seconds.getSeconds()) > timerDiff.getSeconds()) {
            logger.debug("A date/time modification has been detected, will delete all samples newer than the new date.");

            // Date has been modified: delete all measure samples newer than the current date.

            // Create a filter.
            Map<String, Object> filters = new HashMap<String, Object>();
            // Each service gets this one filter holding the new current time; how the key is
            // matched is up to the service.
            filters.put("AfterBeginDate", currentDate);

            for (MeasureService measureService : measureServices) {
                // A failure in one service is logged and the loop goes on to the next.
                try {
                    measureService.removeMeasureItem(filters);
                } catch (MeasureException e) {
                    logger.error("An error failed while trying to remove measure samples because of a date modification.", e);
                }
            }
        }
        // Updated on every call, whether or not a jump was found, so each check compares only with
        // the one before it.
        lastDateTime = currentDate;

    }

    /**
     * Return true if daylight saving time is enabled, false otherwise.
     */
    public boolean isDaylightSavingEnabled(DateTime dateTime) {
        // Uses the JVM default time zone, not any zone carried by dateTime; returns true when the
        // offset at that instant differs from the zone's standard offset.
        DateTimeZone dTZ = DateTimeZone.getDefault();
        return !dTZ.isStandardOffset(dateTime.getMillis());
    }

    /**************************************************
     * SCR methods
     **************************************************/

    protected void bindMeasureService(MeasureService measureService) {
        // Called by the component runtime whenever a MeasureService appears; the set ignores
        // duplicates.
        logger.debug("A new measure service has been bound with target: {0}.", measureService.getTarget());
        measureServices.add(measureService);
    }

    protected void unbindMeasureService(MeasureService measureService) {
        logger.debug("A measure service has been unbound: {0}.", measureService.getTarget());
        measureServices.remove(measureService);
    }

    protected void bindTimer(Timer timer) {
        this.timer = timer;
    }

    protected void unbindTimer(Timer timer) {
        // Clears the field only when the unbound instance is the one held, so a replacement bound
        // before this call is kept.
        if (this.timer == timer) {
            this.timer = null;
        }
    }

}

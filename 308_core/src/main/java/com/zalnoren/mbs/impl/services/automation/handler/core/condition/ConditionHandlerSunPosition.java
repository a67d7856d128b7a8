/*
 * Decides whether a timestamp lies in a window bounded by a sunrise or sunset, optionally shifted
 * by a signed offset, at a configured location. Configuration arrives through activate and
 * modified, which hand the map to the inherited SunPosition code that supplies the latitude,
 * longitude and validity flag read here. isSatisfied rejects an invalid configuration, reads the
 * operation, event and offset inputs, and derives the local date of the timestamp. It then
 * dispatches to checkSunrise or checkSunset. Each check builds a prev and next bound in epoch
 * milliseconds from the inherited getSunTime and aggregatingOffset helpers and tests that the
 * timestamp lies between them, both ends included.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.condition;

import com.zalnoren.mbs.impl.services.automation.handler.core.SunPosition;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.ConditionHandler;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * The configuration PID ties this component to the location settings that activate and modified
 * receive.
 */
@Component(
        immediate = true,
        service = ConditionHandler.class,
        configurationPid = "SunPositionLocation")
public class ConditionHandlerSunPosition
        extends SunPosition implements ConditionHandler {

    public ConditionHandlerSunPosition() {
        this.uid = "condition.SunPosition";
        this.name = "Sun Position Condition";
        this.description = "Satisfied between current and opposite "
                + "sun event, including time offset.";

        this.inputs.add(ParameterMetadata.enumeration("operation", "before", "after")
                .name("Operation")
                .description("Defines when condition is satisfied - before or after sunrise or sunset.")
                .required(true));
        this.inputs = Collections.unmodifiableList(this.inputs);
    }

    /**
     * The annotation makes the runtime call this with the configuration map on activation; the
     * inherited method does the work.
     */
    @Activate
    @Override
    protected void activate(Map<String, Object> config) {
        super.activate(config);
    }

    /**
     * The runtime calls this when the configuration changes, so new coordinates apply without
     * reactivating the component.
     */
    @Modified
    @Override
    protected void modified(Map<String, Object> config) {
        super.modified(config);
    }

    public boolean isSatisfied(Map<String, Object> inputValues, Map<String, Object> outputValues) {
        // Fails before any computation, and the exception message quotes the offending
        // coordinates.
        if (!this.configurationIsValid) {
            throw invalidConfigurationException();
        }

        String operation = (String) inputValues.get("operation");
        // Only "before" and "after" are accepted and anything else throws; a null operation makes
        // the switch throw NullPointerException.
        String operator = getOperator(operation);
        String positionProp = (String)inputValues.get("event");
        String position = getSunPosition(positionProp);
        String offsetProperty = (String)inputValues.get("offset");
        long offset = 0;
        char offsetSign = '+';
        // The first character decides the sign. With a leading '-' or '+', the rest is parsed;
        // otherwise the sign is '+' and the whole string is parsed. An empty offset string makes
        // charAt throw.
        if (!Objects.isNull(offsetProperty)) {
            offsetSign = offsetProperty.charAt(0);
            if (offsetSign == '-' || offsetSign == '+') {
                offset = parseOffsetTime(offsetProperty.substring(1), offsetProperty);
            } else {
                offsetSign = '+';
                // no sign given, the whole value is the offset
                offset = parseOffsetTime(offsetProperty, offsetProperty);
            }
        }
        // Must be epoch milliseconds as a Long; the date is taken in the system default zone, so
        // sun times refer to that local day.
        long now = (Long) inputValues.get("timestamp");
        LocalDate date = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();
        // Any position other than "sunrise" is treated as sunset.
        switch (position) {
            case "sunrise":
                return checkSunrise(now, date, operator, offset, offsetSign);
            default:
                return checkSunset(now, date, operator, offset, offsetSign);
        }
    }

    /**
     * Built here and thrown by the caller; the message lists the current coordinates and the
     * accepted ranges.
     */
    private IllegalStateException invalidConfigurationException() {
        return new IllegalStateException(new StringBuilder()
                .append("Invalid Sun Position Location configuration values (")
                .append(this.latitude).append(", ")
                .append(this.longitude).append("). Expected latitude in range [")
                .append(-90.0).append(", ")
                .append(90.0).append("] and longitude in range [")
                .append(-180.0).append(", ")
                .append(180.0).append("]").toString());
    }

    /**
     * For "before", the window runs from the latest sunset not after the shifted sunrise up to
     * that sunrise. For "after", it runs from the shifted sunrise to the sunset of the current
     * clock date. The offset moves only the sunrise bound.
     */
    private boolean checkSunrise(long now, LocalDate date, String operator, long offset, char offsetSign) {
        switch (operator) {
            case "before":
                // get the calculated sunrise time
                long next = aggregatingOffset(getSunTime(date, "sunrise", this.latitude, this.longitude), offset, offsetSign).toEpochMilli();

                // get the last sunset that is not after the sunrise
                long prev = calcCorrectPreviosSunset(next, 1);

                // Both bounds are inclusive, so a timestamp exactly on the shifted sunrise
                // satisfies the condition.
                return (prev <= now && now <= next);

            default:
                // get the calculated sunrise time
                prev = aggregatingOffset(getSunTime(date, "sunrise", this.latitude, this.longitude), offset, offsetSign).toEpochMilli();

                // get next sunset
                next = getSunTime(LocalDate.now(), "sunset", this.latitude, this.longitude).toEpochMilli();

                return (prev <= now && now <= next);
        }
    }

    /**
     * For "before", the window starts at the sunrise of the day before the current clock date and
     * ends at the shifted sunset of the timestamp's date. For "after", it starts at that shifted
     * sunset and ends at the sunrise of the day after the current clock date.
     */
    private boolean checkSunset(long now, LocalDate date, String operator, long offset, char offsetSign) {
        long prev;
        long next;
        switch (operator) {
            case "before":
                // get previous sunrise
                prev = getSunTime(LocalDate.now().minusDays(1), "sunrise", this.latitude, this.longitude).toEpochMilli();

                // get next sunset
                next = aggregatingOffset(getSunTime(date, "sunset", this.latitude, this.longitude), offset, offsetSign).toEpochMilli();

                break;

            default:
                // get the sunset
                prev = aggregatingOffset(getSunTime(date, "sunset", this.latitude, this.longitude), offset, offsetSign).toEpochMilli();

                // get next sunrise
                next = getSunTime(LocalDate.now().plusDays(1), "sunrise", this.latitude, this.longitude).toEpochMilli();
        }

        return (prev <= now && now <= next);
    }

    /**
     * Returns the input unchanged when valid; otherwise the message names the input and the bad
     * value, for example "Input 'operation' has invalid value 'during'".
     */
    private static String getOperator(String operation) {
        switch (operation) {
            case "before":
            case "after":
                return operation;
            default:
                throw new IllegalArgumentException(String.format("Input '%s' has invalid value '%s'", "operation", operation));
        }
    }

    /**
     * Starts from the sunset a given number of days before the current date and steps one more day
     * back while that sunset is later than the given sunrise. For example, with days 1, if
     * yesterday's sunset falls after the sunrise passed in, it tries two days back. It returns the
     * first sunset at or before the sunrise.
     */
    private long calcCorrectPreviosSunset(long sunrise, int days){
        long prevSunset = getSunTime(LocalDate.now().minusDays(days), "sunset", this.latitude, this.longitude).toEpochMilli();
        if(prevSunset > sunrise){
            days++;
            return calcCorrectPreviosSunset(sunrise, days);
        }
        return prevSunset;
    }
}

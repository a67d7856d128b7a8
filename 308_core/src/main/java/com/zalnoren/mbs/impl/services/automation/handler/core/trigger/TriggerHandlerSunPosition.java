/*
 * Fires a trigger at the time of a sun event, chosen by the "event" input, for a latitude and
 * longitude, shifted by an optional signed offset. The constructor parses the offset and then
 * calls updateTriggerState, which checks the coordinates, reports the result to the callback,
 * stores them and restarts the timer. startTimer works out the event time for the base date; if
 * that time has already passed, it uses the date from calculateNextBase instead. close tells the
 * factory so that it stops pushing coordinate changes to this handler.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger;

import com.zalnoren.mbs.impl.services.automation.handler.core.SunPosition;
import com.zalnoren.mbs.impl.services.automation.handler.core.trigger.factory.TriggerHandlerSunPositionFactory;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;
import com.zalnoren.util.timer.Timer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;

import org.osgi.framework.BundleContext;

public class TriggerHandlerSunPosition extends SystemTimeDependent {

    private TriggerHandlerSunPositionFactory factory;
    /**
     * Starts true, so a handler with no callback still schedules its timer.
     */
    private boolean configurationIsValid = true;

    private double latitude;
    private double longitude;

    private long offset;
    /**
     * Stays at the default char when no offset is given; offset is 0 then.
     */
    private char offsetSign;

    protected String position;

    public TriggerHandlerSunPosition(BundleContext context, Timer timer, TriggerHandlerCallback callback,
                                     Map<String, Object> inputValues, double latitude, double longitude, TriggerHandlerSunPositionFactory factory) {
        super(context, timer, callback);
        this.factory = factory;

        String positionProp = (String) inputValues.get("event");
        this.position = SunPosition.getSunPosition(positionProp);

        String offsetProperty = (String) inputValues.get("offset");
        if (Objects.isNull(offsetProperty)) {
            offset = 0;
        } else {
            // The first character is read as a sign, so an empty offset string makes charAt throw.
            offsetSign = offsetProperty.charAt(0);
            if (offsetSign == '-' || offsetSign == '+') {
                offset = SunPosition.parseOffsetTime(offsetProperty.substring(1), offsetProperty);
            } else {
                // A value with no leading sign is parsed whole and treated as positive.
                offsetSign = '+';
                offset = SunPosition.parseOffsetTime(offsetProperty, offsetProperty);
            }
        }
        // Runs the coordinate check and starts the first timer before the constructor returns.
        updateTriggerState(latitude, longitude);
    }

    private void updateTimer() {
        stopTimer();
        if (configurationIsValid)
            startTimer(LocalDateTime.now());
    }

    public void updateTriggerState(double latitude, double longitude) {
        // Without a callback, validation is skipped and configurationIsValid keeps its previous
        // value.
        if (null != callback) {
            boolean latitudeIsInBounds = SunPosition.coordinateIsInBounds(latitude, -90d, 90d);
            boolean longitudeIsInBounds = SunPosition.coordinateIsInBounds(longitude, -180d, 180d);

            String description = "The value '%f' of the %s coordinate is out of bounds";

            // Latitude is checked first, so when both are out of range only the latitude is
            // reported. For example, latitude 95.0 produces "The value '95.000000' of the latitude
            // coordinate is out of bounds".
            if (latitudeIsInBounds) {
                if (!longitudeIsInBounds) {
                    callback.unresolved(String.format(description, longitude, "longitude"));
                    configurationIsValid = false;
                } else {
                    callback.resolved();
                    configurationIsValid = true;
                }
            } else {
                callback.unresolved(String.format(description, latitude, "latitude"));
                configurationIsValid = false;
            }
        }
        // The coordinates are stored even when invalid; updateTimer then only stops the timer.
        this.latitude = latitude;
        this.longitude = longitude;
        updateTimer();
    }

    @Override
    protected void startTimer(LocalDateTime base) {
        calculateNextTriggerTime(base);

        // A negative gap means the event time has already passed. For example, a sunset computed
        // as 18:00 when it is now 19:00 gives a negative value, so the time is recomputed from the
        // next base.
        if (LocalDateTime.now().until(nextTriggerTime, ChronoUnit.MILLIS) < 0) {
            calculateNextTriggerTime(calculateNextBase(base));
        }
        // nextTriggerTime is already set at this point; the superclass schedules from the current
        // time.
        super.startTimer(LocalDateTime.now());
    }

    private void calculateNextTriggerTime(LocalDateTime base) {
        LocalDate localDate = base.toLocalDate();
        Instant nextTriggerTimeInstant = SunPosition.getSunTime(localDate, position, latitude, longitude);
        Instant nextTriggerTimeInstantWithOffset =
                SunPosition.aggregatingOffset(nextTriggerTimeInstant, offset, offsetSign);

        // The UTC instant is converted using the JVM's default zone.
        nextTriggerTime = LocalDateTime.ofInstant(nextTriggerTimeInstantWithOffset, ZoneId.systemDefault());
    }

    @Override
    public void close() {
        super.close();
        // The factory is cleared after the first notification, so a repeated close does not notify
        // again.
        if (factory != null) {
            factory.handlerClosed(this);
            factory = null;
        }
    }
}

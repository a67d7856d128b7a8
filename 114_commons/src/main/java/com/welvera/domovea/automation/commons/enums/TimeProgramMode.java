package com.welvera.domovea.automation.commons.enums;

/**
 * Time program mode.
 * <ul>
 * <li>TIME : Trigger for time slot.</li>
 * <li>EPHEMERIS : Trigger for ephemeris, sunrise an sunset.</li>
 * </ul>
 */
public enum TimeProgramMode {

    /**
     * TIME schedules fixed time slots; EPHEMERIS schedules relative to sunrise or sunset.
     */
    TIME, EPHEMERIS;

}

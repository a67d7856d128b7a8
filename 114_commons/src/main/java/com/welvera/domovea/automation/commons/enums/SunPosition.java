package com.welvera.domovea.automation.commons.enums;

/**
 * Sun position :
 * <ul>
 * <li>BEFORE_SUNRISE : 'before sunrise'.</li>
 * <li>AFTER_SUNRISE : 'after sunrise', or at sunrise at +00:00 (0 second).</li>
 * <li>BEFORE_SUNSET : 'before sunset'.</li>
 * <li>AFTER_SUNSET : 'after sunset', or at sunset at +00:00 (0 second).</li>
 * </ul>
 */
public enum SunPosition {

    /**
     * An offset of zero counts as AFTER_SUNRISE or AFTER_SUNSET, so "at sunrise" uses the AFTER
     * value, never BEFORE.
     */
    BEFORE_SUNRISE, AFTER_SUNRISE, BEFORE_SUNSET, AFTER_SUNSET;

}

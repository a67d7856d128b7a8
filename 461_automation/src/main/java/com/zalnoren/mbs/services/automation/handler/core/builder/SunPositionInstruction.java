package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.services.automation.handler.core.SunPositionConstants;

/**
 * Base class for sun position instruction builders.
 */
abstract class SunPositionInstruction<T extends SunPositionInstruction<T>> extends AbstractInstruction<T> {

    protected SunPositionInstruction(String id, String handlerUID, String... requiredIDs) {
        super(id, handlerUID, requiredIDs);
    }

    /**
     * Configures the sun position event.
     * 
     * @param event one of the specified event constants
     * @return this builder
     */
    public T event(String event) {
        // Null is rejected, not treated as a request to clear the event.
        if (event == null) {
            throw new IllegalArgumentException("Illegal sun position value 'null'");
        }

        // Only "sunrise" and "sunset" are accepted.
        if (!event.equals(SunPositionConstants.EVENT_SUNRISE) && !event.equals(SunPositionConstants.EVENT_SUNSET)) {
            throw new IllegalArgumentException("Unsupported sun position provided '" + event + "'");
        }

        return constant(SunPositionConstants.SUN_POSITION_EVENT, event);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the sun position.
     * 
     * @param variableId variable identifier
     * @return this builder
     */
    public T eventAsVariable(String variableId) {
        return variable(SunPositionConstants.SUN_POSITION_EVENT, variableId);
    }

    /**
     * Configures the optional parameter which sets the period before
     * or after the event that is determined by the event parameter.
     * 
     * @param offset period of time in ISO-8601 format.
     * @see <a href="http://en.wikipedia.org/wiki/ISO_8601#Durations">ISO 8601
     *          Durations</a>
     * 
     * @return this builder
     */
    public T offset(String offset) {
        // The offset is not validated here; a null offset removes the binding because the input is
        // optional.
        return constant(SunPositionConstants.SUN_POSITION_OFFSET, offset);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the period of time
     * in ISO-8601 format.
     * 
     * @param variableId variable identifier
     * @return this builder
     * @see <a href="http://en.wikipedia.org/wiki/ISO_8601#Durations">ISO 8601
     *      Durations</a>
     */
    public T offsetAsVariable(String variableId) {
        return variable(SunPositionConstants.SUN_POSITION_OFFSET, variableId);
    }
}

package com.zalnoren.mbs.impl.services.da.internal;

/**
 * Extension of {@link LogInternal}.
 */
public interface Log
{

    /**
     * Creates sub-layers and objects.
     */
    void initLogObjects();

    /**
     * Sets individual log object data according to the corresponding log object property in the configuration registry.
     * @param propertyID ID of the log object to check if there was old property value
     * @param properties updated configuration properties
     * @param hasDebug true if debug mode is set
     */
    void setLogData(String propertyID, String properties, boolean hasDebug);

    /**
     * Resets individual log objects debug property to false.
     */
    void clearPropertiesDebugState();

}

/*
 * Translates each v1 leakage alert threshold into a number of seconds, which
 * evaluateTimeForWaterLeak returns unchanged; for example ALERT0015MINUTES gives 15 × 60 = 900.
 */
package com.welvera.domovea.mapping.v1.enums;

/**
 * Maps each <code>v1</code> leakage alert threshold to its time before detection, in seconds.
 */
public enum AlertThresholdLeakageMappingV1 {

    /**
     * ALERTNOTUSED is the only constant with 0 seconds; every other value is its minute count
     * times 60, so ALERT1440MINUTES gives 86400.
     */
    ALERTNOTUSED(0),
    ALERT0001MINUTE(60),
    ALERT0002MINUTES(120),
    ALERT0003MINUTES(180),
    ALERT0005MINUTES(300),
    ALERT0010MINUTES(600),
    ALERT0015MINUTES(900),
    ALERT0030MINUTES(1800),
    ALERT0045MINUTES(2700),
    ALERT0060MINUTES(3600),
    ALERT0120MINUTES(7200),
    ALERT0180MINUTES(10800),
    ALERT0300MINUTES(18000),
    ALERT0720MINUTES(43200),
    ALERT1440MINUTES(86400);

    /**
     * Time before detection
     */
    int timeForWaterLeakV2;

    AlertThresholdLeakageMappingV1(int timeForWaterLeakV2) {
        this.timeForWaterLeakV2 = timeForWaterLeakV2;
    }

    public int evaluateTimeForWaterLeak() {
        return timeForWaterLeakV2;
    }


}

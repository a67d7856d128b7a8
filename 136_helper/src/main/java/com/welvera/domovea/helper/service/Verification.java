package com.welvera.domovea.helper.service;

/**
 * Checks a value read from a KNX address or a measure. The percent and precision tolerances are
 * separate settings, and debounce gives a retry count for when no result arrives.
 */
public interface Verification {

    /**
     * @return Address into which the value will be read
     */
    String getKnxAddress();

    /**
     * @return Name of the measure the value is monitored from
     */
    String getName();

    /**
     * @return Type of the value
     */
    String getType();

    /**
     * @return Size of the value
     */
    String getSize();

    /**
     * @return Expected value
     */
    String getValue();

    /**
     * @return Previous value
     */
    String getOldValue();

    /**
     * @return Precision as a percentage of the value
     */
    Float getPercent();

    /**
     * @return Precision (value +/- precision)
     */
    Float getPrecision();

    /**
     * @return Expected exception
     */
    String getException();

    /**
     * @return Number of time the verification should be played, if no results
     */
    Integer getDebounce();
}

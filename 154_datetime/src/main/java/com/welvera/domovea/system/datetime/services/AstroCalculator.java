package com.welvera.domovea.system.datetime.services;

/**
 * Both results are decimal hours in UTC. Month is 1-based here, unlike java.util.Calendar.
 */
public interface AstroCalculator {

    /**
     * Get the sunrise time for the given day.
     *
     * @param year  YYYY
     * @param month 1=Jan, 12=Dec
     * @param day   1 - 31
     * @return sunrise UTC time
     */
    double getSunriseUTCTime(int year, int month, int day, double lon, double lat);

    /**
     * Get the sunset time for the given day.
     *
     * @param year  YYYY
     * @param month 1=Jan, 12=Dec
     * @param day   1 - 31
     * @return sunset UTC time
     */
    double getSunsetUTCTime(int year, int month, int day, double lon, double lat);

}

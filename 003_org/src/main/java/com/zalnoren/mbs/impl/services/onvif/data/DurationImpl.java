/*
 * A javax.xml.datatype.Duration that stores only a seconds amount given at construction, leaving
 * the minute, hour, day, month and year fields null. getField returns the stored value for the
 * matching field. Comparison, equality and hashing use only the seconds. The static toSeconds
 * flattens any Duration's seconds, minutes, hours and days into one int.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

public class DurationImpl extends Duration {
    private BigDecimal seconds; 
    private BigDecimal minutes; 
    private BigDecimal hours; 
    private BigDecimal days;
    private BigDecimal months;
    private BigDecimal years; 
    
    public DurationImpl(BigDecimal seconds) {
        this.seconds = seconds;
    }

    @Override
    public int getSign() {
        // The reported sign is zero whatever seconds value is stored.
        return 0;
    }

    @Override
    public Number getField(DatatypeConstants.Field field) {
        if ((field == DatatypeConstants.SECONDS)) {
        	return seconds;
        } else if ((field == DatatypeConstants.MINUTES)) {
        	return minutes;
        } else if ((field == DatatypeConstants.HOURS)) {
            return hours;
        } else if ((field == DatatypeConstants.DAYS)) {
            return days;
        } else if ((field == DatatypeConstants.MONTHS)) {
        	return months;
        } else if ((field == DatatypeConstants.YEARS)) {
        	return years;
        } 
        return null;
    }

    @Override
    public boolean isSet(DatatypeConstants.Field field){
        return true;
    }

    @Override
    public Duration add(Duration rhs) {
        return null;
    }

    @Override
    public void addTo(Calendar calendar) {
    }

    @Override
    public Duration multiply(BigDecimal factor) {
        return null;
    }

    @Override
    public Duration negate() {
        return null;
    }

    @Override
    public Duration normalizeWith(Calendar startTimeInstant) {
        return null;
    }

    @Override
    public int compare(Duration duration) {
    	// Only the other duration's seconds field is used, converted to BigDecimal; its minutes,
    	// hours and days play no part.
    	return seconds.compareTo(new BigDecimal(duration.getSeconds()));
    }
    
    @Override
    public int hashCode() {
        return seconds.hashCode();
    }
    
    @Override
    public boolean equals(Object duration) {
    	// Any Duration whose seconds field matches counts as equal, which agrees with hashCode
    	// using only seconds.
    	if (duration instanceof Duration) {
    		return compare((Duration)duration) == 0;
    	}
    	return false;
    }
    
    public static int toSeconds(Duration soapDuration) {
    	// Months and years are not counted. For example, 1 day 2 hours 3 minutes 4 seconds gives 4
    	// + 180 + 7200 + 86400 = 93784. Totals above Integer.MAX_VALUE wrap.
    	int seconds = soapDuration.getSeconds() + 60 * soapDuration.getMinutes() + 3600 * soapDuration.getHours() + 86400 * soapDuration.getDays(); 
    	
    	return seconds;
    }
}

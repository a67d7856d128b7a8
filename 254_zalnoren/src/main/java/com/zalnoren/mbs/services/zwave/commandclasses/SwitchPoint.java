package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;

import java.io.IOException;

/**
 * This class is a helper for used in schedule CC where switch points are used
 * to create schedules
 */
public final class SwitchPoint implements Comparable {
    /** Hour when switch activates between 0 and 23 */
    public byte hour;

    /** Minute when switch activates between 0 and 59 */
    public byte minute;
    
    /** Set back value in kelvin degrees 0.1 precision. */
    public byte setBack;
    
    /** Switch point is active in frost protection mode */
    public static final int FROST_PROTECTION = 0x79;
    
    /** Switch point is active in energy save mode */
    public static final int ENERGY_SAVE_MODE = 0x7A;
    
    /** Switch point is unused */
    public static final int UNUSED = 0x7F;
    
    /**
     * Initiates a new switch point object with the specified attributes.
     * 
     * @param hour
     * @param minute
     * @param setBack
     * @throws IllegalArgumentException In case one or more of values are incorrect
     */
    public SwitchPoint (byte hour, byte minute, byte setBack) 
    	throws IllegalArgumentException {
    	// Set back values 123 to 126 are rejected; 121, 122 and 127 are the special states above,
    	// while every negative byte is accepted.
    	if (hour >= 24 || hour <  0 ||
    		minute <  0 || minute >= 60 ||
    		!((setBack >= -128 && setBack < 123) || setBack > 126)) {
    		throw new IllegalArgumentException ("One or more values are not in the correct range");
    	}
    	this.hour = hour;
    	this.minute = minute;
    	this.setBack = setBack;
    }
    
    /**
     * Compares the hours and minutes between this switch point and 
     * the compared object. Returns 1000 * difference in hours + difference
     * in minutes. 
     * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@java.lang.Override
	public int compareTo(Object cmp)	{
		SwitchPoint o = (SwitchPoint)cmp;
		// Hours are weighted by 1000 so that any hour difference outweighs the at most 59 minute
		// difference; e.g. 10:05 against 9:50 gives 1000 - 45 = 955. The set back is ignored here,
		// so points equal in time compare as 0 even when equals is false.
		return 1000 * (this.hour - o.hour) + this.minute - o.minute;
	}
	
	/** {@inheritDoc} */
	@java.lang.Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.hour;
		result = prime * result + this.minute;
		result = prime * result + this.setBack;
		return result;
	}
	
	@java.lang.Override
	public boolean equals(Object cmp) {
		if (cmp != null && cmp instanceof SwitchPoint) {
			SwitchPoint o = (SwitchPoint)cmp;
			return	this.hour == o.hour &&
					this.minute == o.minute &&
					this.setBack == o.setBack; 
		}
		return false;
	}
	
	/**
     * Parses a report message payload and extracts all information as switch point
     * if any is present
     * 
     * @param report The report message
     * @return The parsed switch points in an array
     * @throws IOException When there is a parsing problem
     */
    public static SwitchPoint [] parseReportPayload (ZWaveMessage report)
        throws IOException {
    	byte [] msg = report.getParameters();
    	// hour, minute and set back per switch point
    	if ((msg.length - 1) % 3 != 0) {
    		throw new IOException ("Invalid SCHEDULE_REPORT message received: switch point information is invalid");
    	}    
    	SwitchPoint [] result = new SwitchPoint [(msg.length - 1)/3];
	    for (int i = 1, j = 0; i < msg.length; i+=3, j++) {
	        // An out of range value throws IllegalArgumentException, not the declared IOException.
	        result[j] = new SwitchPoint (msg[i], msg[i + 1], msg[i + 2]);
	    }
	    return result;
    }
	
}

package com.zalnoren.mbs.services.hdm.deviceclasses;

import java.util.Map;

/**
 * The HSBTransition data type represents color transition details of color actuators.
 */
@Deprecated
public class HSBTransition implements Comparable {
	
	/**
	 * The status of an active transition, i.e. one of the colors of the transition has not been set yet.
	 */
	public static final int STATUS_RUNNING = 1;
	
	/**
	 * The status of a completed transition, i.e. the transition has been properly performed and all intermediate colors has been reached.
	 */
	public static final int STATUS_COMPLETED = 2;
	
	/**
	 * The status of a cancelled transition, i.e. the {@link HSBColorTransition#OPERATION_CANCEL} operation has been executed. 
	 * The last intermediate color might not be equal to the specified target color.
	 */
	public static final int STATUS_CANCELED = 3;
	
	
	private HSB targetHsb;
	private long transitionTime;
	private int status;
	
	
	/**
	 * Default constructor for internal use only.
	 */
	protected HSBTransition() {
		
	}
	
	
	/**
	 * Creates an HSBTransition instance with the specified parameters.
	 * 
	 * @param targetHsb the target color in HSB format.
	 * @param transitionTime the time span in milliseconds during which the color of the light MUST change in gradual manner from the current one to the specified target color.
	 * @param status the status of the transition as one of {@link #STATUS_CANCELED}, {@link #STATUS_COMPLETED} and {@link #STATUS_RUNNING}.
	 */
	public HSBTransition(HSB targetHsb, long transitionTime, int status) {
		this.targetHsb = targetHsb;
		this.transitionTime = transitionTime;
		this.status = status;
	}
	
	
	/**
	 * Getter for the target HSB color.
	 * 
	 * @return the target HSB color.
	 */
	public HSB getTargetHsb() {
		return targetHsb;
	}
	
	
	/**
	 * Getter for the transition time.
	 * 
	 * @return the time span in milliseconds during which the color of the light MUST change in gradual manner from the current one to the specified target color.
	 */
	public long getTransitionTime() {
		return transitionTime;
	}
	
	
	/**
	 * Getter for the transition status.
	 * 
	 * @return the status of the transition as one of {@link #STATUS_CANCELED}, {@link #STATUS_COMPLETED} and {@link #STATUS_RUNNING}.
	 */
	public int getStatus() {
		return status;
	}
	
	
	/**
	 * An Integer is compared with status, a Long with transitionTime, an HSB with targetHsb,
	 * another HSBTransition by all fields and a Map by its keys. A null argument throws and any
	 * other type gives -1.
	 */
	public int compareTo(Object object) {
		if (object == null)
			throw new NullPointerException();
		
		if (object instanceof Integer) {
			int statusCompared = ((Integer)object).intValue();
			return compareStatus(statusCompared);
		}
		
		if (object instanceof Long) {
			long timeCompared = ((Long)object).longValue();
			return compareTransitionTime(timeCompared);
		}

        if (object instanceof HSB)
            return compareHSB(object);
		
		if (object instanceof HSBTransition) {
			return compareHSBTransition((HSBTransition)object);
		}
		
		if (object instanceof Map)
            return compareMap((Map)object);
		
		return -1;
	}


	private int compareStatus(int compared) {
		return status < compared ? -1 : (status > compared ? 1 : 0);
	}


	private int compareTransitionTime(long compared) {
		return transitionTime < compared ? -1 : (transitionTime > compared ? 1 : 0);
	}
	
	
	private int compareHSB(Object compared) {
		// Delegates to HSB.compareTo, so it throws NullPointerException when targetHsb is null,
		// for example after the protected no-argument constructor.
		return targetHsb.compareTo(compared);
	}


	/**
	 * Fields are compared in the order target color, then transition time, then status.
	 */
	private int compareHSBTransition(HSBTransition transitionCompared) {
		int compare = compareHSB(transitionCompared.targetHsb);
		if (compare != 0)
			return compare;
		
		compare = compareTransitionTime(transitionCompared.transitionTime);
		if (compare != 0)
			return compare;
		
		return compareStatus(transitionCompared.status);
	}


	/**
	 * targetHsb and transitionTime are skipped when absent. A status key is always required: a map
	 * without one gives -1 even when every other field matches, so such a map never equals the
	 * transition.
	 */
	private int compareMap(Map transitionCompared) {
        Object value = transitionCompared.get("targetHsb");
		if (value != null) {
			int compare = compareHSB(value);
			if (compare != 0)
				return compare;
		}
		
		value = transitionCompared.get("transitionTime");
		if (value != null) {
			Number timeCompared = decode(value);
			if (timeCompared == null)
				return -1;
			
			// decode keeps a Long as a Long, so the time is compared without narrowing.
			int compare = compareTransitionTime(timeCompared.longValue());
			if (compare != 0)
				return compare;
		}

        value = transitionCompared.get("status");
        if (value != null) {
            Number statusCompared = decode(value);
            if (statusCompared == null)
                return -1;
            
            return compareStatus(statusCompared.intValue());
        }
        
        return -1;
    }


    /**
     * The same decoding as in HSB, accepting hex and octal strings through Long.decode.
     */
    private static Number decode(Object value) {
		if (value instanceof Number)
			return (Number)value;
		
		if (value instanceof String) {
			try {
				return Long.decode(((String)value).trim());
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		
		return null;
	}


	public boolean equals(Object object) {
		if (object == null)
			return false;
		
		if (object instanceof Integer) {
            int statusCompared = ((Integer)object).intValue();
            return compareStatus(statusCompared) == 0;
        }
        
        if (object instanceof Long) {
            long timeCompared = ((Long)object).longValue();
            return compareTransitionTime(timeCompared) == 0;
        }

        if (object instanceof HSB)
            return compareHSB(object) == 0;
        
        if (object instanceof HSBTransition)
            return compareHSBTransition((HSBTransition)object) == 0;
		
		if (object instanceof Map)
            return compareMap((Map)object) == 0;
		
		return false;
	}
}

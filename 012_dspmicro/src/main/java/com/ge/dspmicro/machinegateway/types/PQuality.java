package com.ge.dspmicro.machinegateway.types;

/**
 * Holds one QualityEnum. The masks occupy the top bits of an int.
 */
public class PQuality {
	
	/**
	 * The Enum QualityEnum.
	 */
	public static enum QualityEnum {
	    	/** Quality is good. */
	    	GOOD(0x00000000),
	    	
	    	/** Quality is bad. */
	    	BAD(0x80000000),
	    	
	    	/** Quality is uncertain. */
	    	UNCERTAIN(0x40000000),
	    	
	    	/** Quality is not supported. */
	    	NOT_SUPPORTED(0x20000000);
	    	
	    	/** The mask. */
	    	private final int mask;
	    	
	    	/**
    		 * Instantiates a new quality enum.
    		 *
    		 * @param mask the mask
    		 */
    		QualityEnum(int mask) {
	    		this.mask = mask;
	    	}
	    	
	    	/* (non-Javadoc) @see java.lang.Enum#toString() */
		    @Override
		    public String toString() {
		    	String result = "";
		    	switch (this) {
		    		case GOOD:
		    			// Labels show the mask in hex and end with a space, e.g. "BAD (80000000) "
		    			// and "GOOD (0) ". getPQuality trims them, so keep the two in step.
		    			result = "GOOD ("+ Integer.toHexString(toIntegerMask()) + ") ";
		    			break;
		    		case UNCERTAIN:
		    			result = "UNCERTAIN (" + Integer.toHexString(toIntegerMask()) + ") ";
		    			break;
		    		case BAD:
		    			result = "BAD ("+ Integer.toHexString(toIntegerMask()) + ") ";
		    			break;
		    		case NOT_SUPPORTED:
		    			result = "NOT_SUPPORTED ("+ Integer.toHexString(toIntegerMask()) + ") ";
		    			break;
		    		default:
		    			// NOP
		    	}
		    	return result;
	    	}
	    	
	    	/**
	    	 * To integer mask.
	    	 *
	    	 * @return the int
	    	 */
		public int toIntegerMask() {
	    		return mask;
	    	}
		
		/**
		 * Get the value.
		 *
		 * @return the int value
		 */
		int getValue() {
			return mask;
		}
	}

	/** The quality. */
	private QualityEnum quality;

	/**
	 * Instantiates a new quality.
	 *
	 * @param status the status
	 */
	public PQuality(QualityEnum status) {
		this.quality = status;
	}

	/**
	 * Gets the quality enum.
	 *
	 * @return the quality enum
	 */
	public QualityEnum getQualityEnum() {
		return quality;
	}

	/**
	 * As integer mask.
	 *
	 * @return the int
	 */
	public int toIntegerMask() {
		return quality.toIntegerMask();
	}

	/**
	 * Creates a quality instance from an int quality mask.
	 *
	 * @param mask the mask
	 * @return the quality value
	 */
	static public PQuality getPQualityFromIntegerMask(int mask) {
		// GOOD [ uncertain | bad | badNotSupported ]
		switch (mask & 0xF0000000) {
		// Only the top four bits are examined, e.g. 0x80001234 & 0xF0000000 = 0x80000000 gives
		// BAD. Any other top-nibble value, including zero, gives GOOD.
		case 0x80000000:
			return new PQuality(QualityEnum.BAD);
		case 0x20000000:
			return new PQuality(QualityEnum.NOT_SUPPORTED);
		case 0x40000000:
			return new PQuality(QualityEnum.UNCERTAIN);
		default:
			return new PQuality(QualityEnum.GOOD);
		}
	}

	/**
	 * To string.
	 *
	 * @return the quality as a string description
	 */
	@Override
	public String toString() {
		return quality.toString();
	}
	
	/**
	 * Gets the quality from a string description.
	 *
	 * @param qualityAsString the quality as string
	 * @return the quality or null if not known
	 */
	static public PQuality getPQuality(String qualityAsString) {
		// Returns null for null, empty or unknown input, unlike PDataCategory, which falls back to
		// ALL.
		PQuality result = null;
		
		if (qualityAsString != null && qualityAsString.length() > 0) {
			String qualityString = qualityAsString.trim();
			for (QualityEnum qEnum : QualityEnum.values()) {
				// Accepts either the enum name, e.g. "bad", or the label, e.g. "BAD (80000000)",
				// ignoring case.
				if (qualityString.equalsIgnoreCase(qEnum.toString().trim()) || qualityString.equalsIgnoreCase(qEnum.name())) {
					result = new PQuality(qEnum);
					break;
				}
			}
		}
		
		return result;
	}
}

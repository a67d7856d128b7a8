package com.zalnoren.mbs.services.hdm.deviceclasses;

import java.util.Map;

/**
 * The HSB data type represents color values in HSB (hue, saturation, brightness) format.
 */
@Deprecated
public class HSB implements Comparable {
	
	
	/**
	 * The color hue in degrees(0-360).
	 */
	private int hue;
	
	
	/**
	 * The color saturation in percentage (0-100).
	 */
	private byte saturation;
	
	
	/**
	 * The color brightness in percentage (0-100).
	 */
	private byte brightness;
	
	
	/**
	 * Default constructor.
	 */
	public HSB() {
		
	}
	
	
	/**
	 * Creates a new HSB instance from the specified parameters.
	 * 
	 * @param hue the color hue in degrees (0-360).
	 * @param saturation the color saturation in percentage (0-100).
	 * @param brightness the color brightness in percentage (0-100).
	 */
	public HSB(int hue, byte saturation, byte brightness) {
		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
	}
	
	
	/**
	 * Getter for color hue.
	 * 
	 * @return the hue in degrees (0-360).
	 */
	public int getHue() {
		return hue;
	}
	
	
	/**
	 * Setter for color hue.
	 * 
	 * @param hue the hue to set in degrees (0-360).
	 */
	public void setHue(int hue) {
		this.hue = hue;
	}
	
	
	/**
	 * Getter for color saturation.
	 * 
	 * @return the saturation in percentage (0-100).
	 */
	public byte getSaturation() {
		return saturation;
	}
	
	
	/**
	 * Setter for color saturation.
	 * 
	 * @param saturation the saturation to set in percentage (0-100).
	 */
	public void setSaturation(byte saturation) {
		this.saturation = saturation;
	}
	
	
	/**
	 * Getter for color brightness.
	 * 
	 * @return the brightness in percentage (0-100).
	 */
	public byte getBrightness() {
		return brightness;
	}
	
	
	/**
	 * Setter for color brightness.
	 * 
	 * @param brightness the brightness to set in percentage (0-100).
	 */
	public void setBrightness(byte brightness) {
		this.brightness = brightness;
	}
	
	
	/**
	 * Map and HSB arguments are ordered by hue, then saturation, then brightness; a null argument
	 * throws, and any other type gives -1. The setters make HSB mutable, and equals is overridden
	 * without hashCode, so instances should not be used as hash keys.
	 */
	public int compareTo(Object object) {
		if (object == null)
			throw new NullPointerException();
		
		if (object instanceof Map)
			return compareMap((Map)object);
		
		if (object instanceof HSB) {
		    HSB hsbCompared = (HSB)object;
			return compareTo(hsbCompared.hue, hsbCompared.saturation, hsbCompared.brightness);
        }
		
		return -1;
	}


	/**
	 * All three keys are required. A missing or unparsable hue, saturation or brightness makes
	 * this HSB compare as greater (1), so the map then never counts as equal.
	 */
	private int compareMap(Map mapCompared) {
        Object value = mapCompared.get("hue");
        Number hueCompared = decode(value);
        if (hueCompared == null)
            return 1;
        
        value = mapCompared.get("saturation");
        Number saturationCompared = decode(value);
        if (saturationCompared == null)
            return 1;
        
        value = mapCompared.get("brightness");
        Number brightnessCompared = decode(value);
        if (brightnessCompared == null)
            return 1;
        
        // Saturation and brightness are narrowed with byteValue, so values such as 256 wrap to 0
        // before the comparison.
        return compareTo(hueCompared.intValue(), saturationCompared.byteValue(), brightnessCompared.byteValue());
    }


    private int compareTo(int hueCompared, byte saturationCompared, byte brightnessCompared) {
        if (hue < hueCompared)
            return -1;
        
        if (hue > hueCompared)
            return 1;
        
        if (saturation < saturationCompared)
            return -1;
        
        if (saturation > saturationCompared)
            return 1;
        
        return brightness < brightnessCompared ? -1 : (brightness > brightnessCompared ? 1 : 0);
    }
	
	
	/**
	 * Strings go through Long.decode after trimming, so "0x10" and "#10" both read as 16 and "010"
	 * reads as octal 8.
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
		
		if (object instanceof Map)
            return compareMap((Map)object) == 0;
		
		if (object instanceof HSB) {
            HSB hsbCompared = (HSB)object;
            return compareTo(hsbCompared.hue, hsbCompared.saturation, hsbCompared.brightness) == 0;
        }
		
		return false;		
	}
	
	
	
}

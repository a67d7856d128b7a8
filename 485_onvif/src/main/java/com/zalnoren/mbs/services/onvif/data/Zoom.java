package com.zalnoren.mbs.services.onvif.data;

/**
 * Data type that represents a structure containing a zoom value and if necessary,
 * the associated space.
 */
public class Zoom {
	
	private String space;
	
	private float x;
	
	/**
	 * space may be null when the value has no associated space, as the class comment says. x is
	 * stored unchecked against any range.
	 */
	public Zoom(String space, float x) {
		this.space = space;
		this.x = x;
	}
	
	/**
	 * Gets the space, if any.
	 * 
	 * @return the space of the zoom value.
	 */
	public String getSpace() {
		
		return space;
	}
	
	/**
	 * Gets the zoom value.
	 * 
	 * @return the value of the zoom.
	 */
	public float getX() {
		
		return x;
	}
}

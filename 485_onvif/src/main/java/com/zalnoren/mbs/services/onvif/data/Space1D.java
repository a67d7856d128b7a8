package com.zalnoren.mbs.services.onvif.data;

/**
 * Data type that represents a one-axis space.
 */
public class Space1D {
	
	private String uri;
	
	private float xRangeMin;
	
	private float xRangeMax;
	
	/**
	 * Bounds are stored as given. Nothing ensures xRangeMin is at most xRangeMax, so callers that
	 * clamp values should not rely on it.
	 */
	public Space1D(String uri, float xRangeMin, float xRangeMax) {
		this.uri = uri;
		this.xRangeMin = xRangeMin;
		this.xRangeMax = xRangeMax;
	}
	
	/**
	 * Gets URI of the space.
	 * 
	 * @return space URI.
	 */
	public String getSpaceUri() {
		return uri;
	}
	
	/**
	 * Gets minimum value of the x-axis range.
	 * 
	 * @return minimum value of the x-axis range.
	 */
	public float getXRangeMin() {
		
		return xRangeMin;
	}
	
	/**
	 * Gets maximum value of the x-axis range.
	 * 
	 * @return maximum value of the x-axis range.
	 */
	public float getXRangeMax() {
		
		return xRangeMax;
	}
}

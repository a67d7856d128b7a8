package com.zalnoren.mbs.services.onvif.data;

/**
 * Data type that represents a two-axis space.
 */
public class Space2D {
	
	private String uri;
	
	private float xRangeMin;
	
	private float xRangeMax;
	
	private float yRangeMin;
	
	private float yRangeMax;
	
	/**
	 * Parameter order is x min, x max, y min, y max. All four are floats, so swapped arguments
	 * compile without error. Bounds are stored unchecked, and the x and y ranges are independent.
	 */
	public Space2D(String uri, float xRangeMin, float xRangeMax, float yRangeMin,
			float yRangeMax) {
		this.uri = uri;
		this.xRangeMin = xRangeMin;
		this.xRangeMax = xRangeMax;
		this.yRangeMin = yRangeMin;
		this.yRangeMax = yRangeMax;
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
	
	/**
	 * Gets minimum value of the y-axis range.
	 * 
	 * @return minimum value of the y-axis range.
	 */
	public float getYRangeMin() {
		
		return yRangeMin;
	}
	
	/**
	 * Gets maximum value of the y-axis range.
	 * 
	 * @return maximum value of the y-axis range.
	 */
	public float getYRangeMax() {
		
		return yRangeMax;
	}
}

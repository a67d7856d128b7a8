package com.zalnoren.mbs.services.onvif.data;

/**
 * Immutable pan and tilt pair; x and y are read in the space named by space.
 */
public class PanTilt {
	private String	space;
	private float	x;
	private float	y;

	/**
	 *
	 * @param space Reference to the pan and tilt space.
	 * @param x     Parameter for the horizontal pan.
	 * @param y     Parameter for the vertical tilt.
	 */
	public PanTilt(String space, float x, float y) {
		this.space = space;
		this.x = x;
		this.y = y;
	}

	public String getSpace() {
		return space;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
